/*
 * Adapts a list of CheckinInfo day entries into grid cells inflated from grid_item, each cell
 * holding a single title view. The holder kept as the cell's tag does the work on each bind: it
 * picks a background from the day's status or its flag, greys the text for days before minDate,
 * and writes a formatted price for voucher and room-group days. minDate is public and read at
 * every bind, so a new value shows only once the grid redraws its cells.
 */
package cn.solviza.inn.adapter2;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.CheckinInfo;
import cn.solviza.inn.model.RoomGroupDay;
import cn.solviza.inn.model.Voucher;

import com.roomorama.caldroid.CalendarHelper;

import java.util.Date;
import java.util.List;

public class DateGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<CheckinInfo> days;
	/**
	 * Cells whose check-in date falls strictly before this date are drawn in the darker gray text
	 * color.
	 */
	public Date minDate;
	private static final String TAG = DateGridAdapter.class.getSimpleName();

	public DateGridAdapter(Context context, List<CheckinInfo> days, Date minDate) {
		this.context = context;
		this.days = days;
		this.inflater = LayoutInflater.from(context);
		this.minDate = minDate;
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayViewHolder holder;

		if (convertView == null) {
			holder = new DayViewHolder();
			convertView = inflater.inflate(R.layout.grid_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.titleView);
			convertView.setTag(holder);
		} else {
			holder = (DayViewHolder) convertView.getTag();
		}

		CheckinInfo info = (CheckinInfo) getItem(position);
		holder.bindDay(context, info);
		return convertView;
	}

	class DayViewHolder {
		TextView titleView;

		public void bindDay(Context context, CheckinInfo day) {
			// Fallback background, used when the status entry in room_status_color holds no
			// resource.
			int resId = R.drawable.off_shelf_bg;
			TypedArray colors = context.getResources().obtainTypedArray(R.array.room_status_color);
			// The status is cast to int and used as an index into the typed array, so status 2
			// picks the array's third drawable.
			resId = colors.getResourceId((int) day.getStatus(), resId);
			if (colors != null) {
				// A flagged day always gets the selected background, whatever its status.
				if (day.isFlagged()) {
					titleView.setBackgroundResource(R.drawable.on_shelf_bg_selected);
				} else {
					titleView.setBackgroundResource(resId);
				}
				// Releases the typed array back to the resources; it must not be read after this
				// call.
				colors.recycle();
			}
			// The check-in date is expected as year-month-day text, matching the pattern given
			// here.
			Date modelDate = AppUtils.parseDate(day.getCheckInDate(), "yyyy-MM-dd");

			// Both dates are converted through CalendarHelper before comparing; only a strictly
			// earlier date disables the cell, so a day equal to minDate keeps the normal text
			// color.
			boolean isDisabled = CalendarHelper.convertDateToDateTime(modelDate).compareTo(CalendarHelper.convertDateToDateTime(minDate)) < 0;
			if (isDisabled) {
				titleView.setTextColor(DateGridAdapter.this.context.getResources().getColor(R.color.caldroid_darker_gray));
			} else {
				titleView.setTextColor(DateGridAdapter.this.context.getResources().getColor(R.color.text_color));
			}

			// A voucher shows its money and a room-group day its price, both through the app's
			// integer format; other CheckinInfo types get no text set here.
			if (day instanceof Voucher) {
				String formatPrice = AppUtils.getIntegerFormat().format(((Voucher)day).getMoney());
				titleView.setText(formatPrice);
			} else if (day instanceof RoomGroupDay) {
				String formatPrice = AppUtils.getIntegerFormat().format(((RoomGroupDay)day).getPrice());
				titleView.setText(formatPrice);
			}

		}
	}

}
