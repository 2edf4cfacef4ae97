package cn.solviza.inn.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.Order;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * ListView adapter for orders, whose row ids are the orders' ids.
 */
public class OrderAdapter extends BaseAdapter {
    private final String TAG = OrderAdapter.class.getSimpleName();

    private Context context;
    private List<Order> orders;
    private LayoutInflater inflater;

    public OrderAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return orders.get(position).getOrderId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;

        // Views are looked up only when a row is inflated. Reused rows get their cached holder
        // back from the tag.
        if (convertView == null) {
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.order_item, null);
            holder = new OrderViewHolder();
            holder.newBadge = (TextView) convertView.findViewById(R.id.newView);
            holder.orderNoView = (TextView) convertView.findViewById(R.id.orderNo);
            holder.statusView = (TextView) convertView.findViewById(R.id.order_status);
            holder.dateView = (TextView) convertView.findViewById(R.id.orderDate);
            holder.priceView = (TextView) convertView.findViewById(R.id.totalPrice);
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        holder.bindOrder(context, (Order) getItem(position));
        return convertView;
    }

    class OrderViewHolder  {
        TextView newBadge;
        TextView orderNoView;
        TextView statusView;
        TextView dateView;
        TextView priceView;

        public void bindOrder(Context context, Order order) {
            orderNoView.setText("订单编号：" + String.valueOf(order.getOrderNo()));

            // Manual orders show a fixed label in black. Other orders take their label from the
            // order_status array indexed by status, e.g. status 1 shows the second entry, in red.
            if (order.isManual()) {
                statusView.setText(context.getResources().getString(R.string.manual_order));
                statusView.setTextColor(Color.BLACK);
            } else {
                String statuses[] = context.getResources().getStringArray(R.array.order_status);
                statusView.setText(statuses[(int)order.getStatus()]);
                if (order.getStatus() == 1) {
                    statusView.setTextColor(Color.RED);
                } else {
                    statusView.setTextColor(Color.BLACK);
                }
            }

            priceView.setText("总价：" + AppUtils.getPriceFormat().format(order.getTotalMoney()) + "元");
            // The badge shows only while isRead is 0. INVISIBLE keeps its space so the row layout
            // does not shift.
            newBadge.setVisibility(order.getIsRead() == 0 ? View.VISIBLE: View.INVISIBLE);
            // 24-hour time. Locale.US keeps digits and separators independent of the device
            // locale.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateView.setText("预定日期：" + dateFormatter.format(order.getOrderTime()));
        }
    }
}
