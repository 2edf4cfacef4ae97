/*
 * Caldroid month calendar that adds a background drawable and a small second line to chosen days.
 * Backgrounds are stored per DateTime by setBackgroundResourceForDate. The notes come from maps
 * placed in extraData under "_roomStatusForDateTimeMap" and "_availableItemCountForDateTimeMap".
 * Each DayAdapter made by getNewDatesGridAdapter reads both as it draws a cell.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.model.DateCount;
import cn.solviza.inn.model.RoomGroupDay;
import cn.solviza.inn.model.Voucher;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Month calendar of the room status, group status and batch order screens:
 * day backgrounds given as drawable resources, the selected dates,
 * and under each day number its price (room/group status) or its count of free rooms (batch order).
 */
public class CalendarFragment extends CaldroidFragment {

	/**
	 * Keyed by date4j DateTime converted from java.util.Date, the same type the grid passes to
	 * setCustomResources. A second call for the same date replaces the resource.
	 */
	private HashMap<DateTime, Integer> backgroundResourceForDateTimeMap = new HashMap<DateTime, Integer>();

	public void setBackgroundResourceForDate(int backgroundRes, Date date) {
		backgroundResourceForDateTimeMap.put(CalendarHelper.convertDateToDateTime(date), backgroundRes);
	}

	public void setSelectedDates(ArrayList<DateTime> dates) {
		// Copies the list, so later changes to the caller's list do not change the selection.
		selectedDates = new ArrayList<DateTime>(dates);
	}

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		// Caldroid asks for one adapter per month page, and extraData is handed to it here.
		return new DayAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}

	class DayAdapter extends CaldroidGridAdapter {

		public DayAdapter(Context context, int month, int year,
				Map<String, Object> caldroidData, Map<String, Object> extraData) {
			super(context, month, year, caldroidData, extraData);
		}

		@Override
		protected void setCustomResources(DateTime dateTime, View backgroundView, TextView textView) {
			// Caldroid's own cell styling runs first, so a custom background replaces it for dates
			// that have one.
			super.setCustomResources(dateTime, backgroundView, textView);
			Integer res = backgroundResourceForDateTimeMap.get(dateTime);
			if (res != null) {
				backgroundView.setBackgroundResource(res);
			}
			String note = null;
			Object status = findDayData("_roomStatusForDateTimeMap", dateTime);
			if (status instanceof Voucher) {
				note = AppUtils.getPriceFormat().format(((Voucher) status).getMoney());
			} else if (status instanceof RoomGroupDay) {
				note = AppUtils.getPriceFormat().format(((RoomGroupDay) status).getPrice());
			}
			// When both maps hold a date, the DateCount overwrites the price note.
			Object count = findDayData("_availableItemCountForDateTimeMap", dateTime);
			if (count instanceof DateCount) {
				note = String.valueOf(((DateCount) count).getCount());
			}
			if (note != null) {
				String day = String.valueOf(dateTime.getDay());
				SpannableString text = new SpannableString(day + "\n" + note);
				// Shrinks only what follows the day number to 70 percent. For day 5 with a price
				// note, the span runs from index 1 (the newline) to the end.
				text.setSpan(new RelativeSizeSpan(0.7f), day.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(text);
			}
		}

		/**
		 * Returns null when there is no extraData, when the key does not hold a Map, or when the
		 * map has no entry for the date.
		 */
		private Object findDayData(String key, DateTime dateTime) {
			if (extraData == null || !(extraData.get(key) instanceof Map)) {
				return null;
			}
			return ((Map<?, ?>) extraData.get(key)).get(dateTime);
		}
	}
}
