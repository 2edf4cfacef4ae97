/*
 * Shows a list of rooms as rows, each with a name and a right-hand check icon that shows whether
 * that room is selected. The adapter keeps the caller's list reference and reads it on each call,
 * so changes to the list show up after a data-set notification. Rows are recycled through a holder
 * kept in each view's tag. Both icons are decoded once in the constructor and shared by every row.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomInfo;

import java.util.List;

public class CheckGroupAdapter extends BaseAdapter {
    private Context context;
    private List<RoomInfo> items;
    private LayoutInflater inflater;
    Drawable checkedIcon;
    Drawable uncheckedIcon;

    public CheckGroupAdapter(Context context, List<RoomInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        // Both drawables get explicit bounds from their minimum size because setCompoundDrawables,
        // used in bind, draws a drawable only with the bounds it already has.
        checkedIcon = this.context.getResources().getDrawable(R.drawable.check_btn_s);
        uncheckedIcon = this.context.getResources().getDrawable(R.drawable.check_n);
        checkedIcon.setBounds(0, 0, checkedIcon.getMinimumWidth(), checkedIcon.getMinimumHeight());
        uncheckedIcon.setBounds(0, 0, uncheckedIcon.getMinimumWidth(), uncheckedIcon.getMinimumHeight());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is taken from the room itself rather than from its position.
        RoomInfo item = (RoomInfo) getItem(i);

        return item.getId();
    }

    class GroupHolder
    {
        TextView titleView;

        /**
         * The icon is chosen from the item's selected flag on every bind, so a recycled row never
         * keeps the check state of the room it showed before.
         */
        public void bind(Room item) {
            titleView.setText(item.getName());
            if (item.isSelected())
                titleView.setCompoundDrawables(null, null, checkedIcon, null);
            else
                titleView.setCompoundDrawables(null, null, uncheckedIcon, null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = inflater.inflate(R.layout.list_group_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder)convertView.getTag();
        }
        holder.bind((Room)getItem(position));

        return convertView;
    }
}
