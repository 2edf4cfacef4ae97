/*
 * Drives an ExpandableListView with one group per RoomAvailability and one child per RoomBase in
 * its rooms list. A group header shows the date and an "enabled/total" count. A child shows the
 * room name, the price in "元" and a checkbox mirroring isEnabled. The adapter only displays the
 * enabled flag; whatever changes it must call notifyDataSetChanged, which also expands every group
 * again.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.RoomAvailability;
import cn.solviza.inn.model.RoomBase;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Available rooms (or room groups) per date: a group per date, a child per item; checked = enabled.
 */
public class ItemListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    /**
     * Used only to expand groups after a data change; if it is null, nothing gets expanded.
     */
    private ExpandableListView listView;
    private List<RoomAvailability> dateGroups;
    /**
     * EEE appends the short weekday name in the device locale after the date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd EEE", Locale.getDefault());

    public ItemListAdapter(Context context, ExpandableListView listView, List<RoomAvailability> dateGroups) {
        this.inflater = LayoutInflater.from(context);
        this.listView = listView;
        this.dateGroups = dateGroups;
    }

    @Override
    public void notifyDataSetChanged() {
        // super runs first so the list already knows the new group count; groups added since the
        // last change are expanded as well.
        super.notifyDataSetChanged();
        // every date stays expanded
        if (listView != null) {
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return dateGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return dateGroups.get(groupPosition).rooms.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dateGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return dateGroups.get(groupPosition).rooms.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group and child ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.available_date_item, parent, false);
        }
        RoomAvailability group = dateGroups.get(groupPosition);
        TextView dateView = (TextView) convertView.findViewById(R.id.available_date);
        TextView countView = (TextView) convertView.findViewById(R.id.available_count);

        // A group with a null date shows an empty date label but still shows its count.
        dateView.setText(group.date != null ? dateFormat.format(group.date) : "");
        // For example, 3 rooms with 2 enabled show "2/3", and a date with no rooms shows "0/0".
        int selected = 0;
        for (RoomBase roomBase : group.rooms) {
            if (roomBase.isEnabled())
                selected++;
        }
        countView.setText(selected + "/" + group.rooms.size());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.available_room_item, parent, false);
        }
        RoomBase item = dateGroups.get(groupPosition).rooms.get(childPosition);
        TextView nameView = (TextView) convertView.findViewById(R.id.available_name);
        TextView priceView = (TextView) convertView.findViewById(R.id.available_price);
        CheckBox checkView = (CheckBox) convertView.findViewById(R.id.available_check);

        nameView.setText(item.getRoomName());
        priceView.setText(AppUtils.getPriceFormat().format(item.getPrice()) + "元");
        // The check state is set on every bind because the CheckBox of a recycled view still holds
        // the previous room's state.
        checkView.setChecked(item.isEnabled());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver clicks on child rows.
        return true;
    }
}
