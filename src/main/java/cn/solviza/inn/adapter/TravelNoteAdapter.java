/*
 * Shows a mixed list of BaseRecord rows. Bill records show their title and total price, and
 * withdraw records show "提现" with the account and the money amount. Every row also shows its time
 * as "yyyy-MM-dd HH:mm" and its remark, which is hidden when empty. The list is held by reference
 * and read on every bind.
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
import cn.solviza.inn.model.BaseRecord;
import cn.solviza.inn.model.BillRecord;
import cn.solviza.inn.model.WithdrawRecord;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Ledger rows: bill records (title, amount) and withdraw records (account, amount), with time and remark.
 */
public class TravelNoteAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<BaseRecord> records;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public TravelNoteAdapter(Context context, List<BaseRecord> records) {
        this.records = records;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the records, not from list positions.
        return records.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.travel_note_item, parent, false);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.note_title);
        TextView amountView = (TextView) convertView.findViewById(R.id.note_amount);
        TextView timeView = (TextView) convertView.findViewById(R.id.note_time);
        TextView remarkView = (TextView) convertView.findViewById(R.id.note_remark);

        BaseRecord record = records.get(position);
        // Checked in order; a record of any other BaseRecord type falls to the last branch and
        // shows blank title and amount.
        if (record instanceof BillRecord) {
            BillRecord bill = (BillRecord) record;
            titleView.setText(bill.getTitle());
            amountView.setText(AppUtils.getPriceFormat().format(bill.getTotalPrice()) + "元");
        } else if (record instanceof WithdrawRecord) {
            WithdrawRecord withdraw = (WithdrawRecord) record;
            titleView.setText("提现 " + withdraw.getAccount());
            amountView.setText(AppUtils.getPriceFormat().format(withdraw.getMoney()) + "元");
        } else {
            // Cleared explicitly so that a recycled row does not keep a previous record's text.
            titleView.setText("");
            amountView.setText("");
        }

        // A null time leaves the time label empty instead of failing to format.
        timeView.setText(record.getTime() != null ? timeFormat.format(record.getTime()) : "");
        // TextUtils.isEmpty covers both null and ""; visibility is set in both branches because
        // views are recycled.
        if (TextUtils.isEmpty(record.getRemark())) {
            remarkView.setVisibility(View.GONE);
        } else {
            remarkView.setVisibility(View.VISIBLE);
            remarkView.setText(record.getRemark());
        }
        return convertView;
    }
}
