/*
 * Lists rooms by name in a plain row layout, reading the caller's list directly and recycling row
 * views through a holder kept in each view's tag.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.RoomInfo;

import java.util.List;

public class RoomAdapter extends BaseAdapter {

    private Context context;
    private List<RoomInfo> items;
    private LayoutInflater inflater;

    public RoomAdapter(Context context, List<RoomInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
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
        RoomInfo item = (RoomInfo) getItem(i);

        // Row ids come from the room, not from its position in the list.
        return item.getId();
    }

    class RoomHolder
    {
        TextView titleView;

        public void bind(RoomInfo item) {
            titleView.setText(item.getName());
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomHolder holder;
        if (convertView == null) {
            holder = new RoomHolder();
            // The row is inflated with no parent, so the layout's root layout parameters are not
            // applied.
            convertView = inflater.inflate(R.layout.room_list_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (RoomHolder)convertView.getTag();
        }
        // Each bind sets the name again, since a recycled view still shows the room it held
        // before.
        holder.bind((RoomInfo)getItem(position));

        return convertView;
    }
}
