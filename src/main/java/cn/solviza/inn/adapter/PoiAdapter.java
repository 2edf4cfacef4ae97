/*
 * Lists location choices as three fixed rows (no location, photo location, current location)
 * followed by one row per inn, showing its address. The row at selectedIndex gets a check icon on
 * the right, and the other rows have none. Row views are recycled through a holder stored in each
 * view's tag, and the context must be an Activity.
 */
package cn.solviza.inn.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.model.InnInfo;

import java.util.List;

public class PoiAdapter extends BaseAdapter {
    private final String logTag = PoiAdapter.class.getSimpleName();

    private Context context;
    private List<InnInfo> items;
    private LayoutInflater inflater;
    /**
     * Position of the checked row, counting the three fixed rows. After setting it, callers need
     * the list to redraw.
     */
    public int selectedIndex = 0;
    private Drawable checkIcon;

    public PoiAdapter(Context context, List<InnInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        checkIcon = context.getResources().getDrawable(R.drawable.right);
        // Bounds must be set because setCompoundDrawables draws the icon with the bounds it
        // already has.
        checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
    }

    @Override
    public int getCount() {
        return items.size() + 3;
    }

    @Override
    public Object getItem(int i) {
        // Inns start at position 3, so position 4 maps to items.get(1). Positions 0 to 2 return
        // null.
        if (i > 2)
            return items.get(i - 3);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row, fixed or inn, reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    class PoiHolder
    {
        TextView titleView;

        public void bindItem(Context context, InnInfo item) {
            titleView.setText(item.getAddress());
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiHolder holder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.poi_item, null);
            holder = new PoiHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (PoiHolder)convertView.getTag();
        }

        switch (position) {
            case 0:
                holder.titleView.setText("不显示位置");
                break;
            case 1:
                holder.titleView.setText("照片位置");
                break;
            case 2:
                holder.titleView.setText("当前位置");
                break;
            default:
                holder.bindItem(context, (InnInfo)getItem(position));
        }

        // The drawable is set or cleared on every bind so that a recycled row does not keep a
        // check from an earlier position.
        if (selectedIndex == position) {
            holder.titleView.setCompoundDrawables(null, null, checkIcon, null);
        } else {
            holder.titleView.setCompoundDrawables(null, null, null, null);
        }

        return convertView;
    }
}
