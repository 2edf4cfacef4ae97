/*
 * Shows a given list of OrderItem rows, each with its title, its total price in the AppUtils price
 * format followed by "元", and its remark, which is hidden when empty. The list is kept by
 * reference, so callers change it in place and then call notifyDataSetChanged.
 */
package cn.solviza.inn.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.OrderItem;

import java.util.List;

public class ConsumeItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy.
     */
    private List<OrderItem> items;

    public ConsumeItemAdapter(Context context, List<OrderItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the items rather than from their positions, so an item keeps its id
        // when the list is reordered.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.consume_item, parent, false);
        }
        OrderItem item = items.get(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.consume_title);
        TextView priceView = (TextView) convertView.findViewById(R.id.consume_price);
        TextView remarkView = (TextView) convertView.findViewById(R.id.consume_remark);

        titleView.setText(item.getTitle());
        priceView.setText(AppUtils.getPriceFormat().format(item.getTotalPrice()) + "元");
        // TextUtils.isEmpty is true for both null and "". The VISIBLE branch must set visibility
        // back because a recycled row may have had its remark hidden.
        if (TextUtils.isEmpty(item.getRemark())) {
            remarkView.setVisibility(View.GONE);
        } else {
            remarkView.setVisibility(View.VISIBLE);
            remarkView.setText(item.getRemark());
        }
        return convertView;
    }
}
