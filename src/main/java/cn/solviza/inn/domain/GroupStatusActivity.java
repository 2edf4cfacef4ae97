/*
 * Shows one room group's per-day statuses on a month calendar and lets the user act on a tapped
 * day. loadMonthStatus posts a date-range query, and loadStatusHandler refills checkinInfos and
 * statusByDate, paints each day's background and sets the shelve button. The caldroid listener
 * looks up the tapped day in statusByDate. When "from" is 3 or 4, taps toggle days in
 * selectedDates and the right button sends them through saveOrder; otherwise taps open operation
 * menus or other screens. Price, only-block and shelf changes post through refreshHandler, which
 * reloads the current month. serverDate, taken from each load response, bounds the calendar and
 * decides which days count as past.
 */
package cn.solviza.inn.domain;

import static com.roomorama.caldroid.CalendarHelper.convertDateTimeToDate;
import static com.roomorama.caldroid.CalendarHelper.convertDateToDateTime;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.CheckinInfo;
import cn.solviza.inn.model.RoomGroupDay;
import cn.solviza.inn.model.RoomGroupInfo;

import com.loopj.android.http.RequestParams;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupStatusActivity extends BaseFragmentActivity {
	private static final String TAG = GroupStatusActivity.class.getSimpleName();
	/**
	 * Comes from the "from" extra; the values 3 and 4 switch the screen into order date-picking
	 * mode, both for taps and for the right button.
	 */
	private int fromPage;
	/**
	 * Used as "order_id" when saveOrder posts the chosen dates, and compared with a tapped day's
	 * order id in picking mode.
	 */
	private long orderId;
	/**
	 * Compared with roomGroup's id in onCreate to decide whether orderDates are preselected.
	 */
	private long roomId;

	/**
	 * Built once by createPriceDialog and reused for every price change; priceDateText is
	 * rewritten before each show.
	 */
	private AlertDialog priceDialog;
	private LinearLayout priceDialogView;
	private EditText priceEdit;
	private EditText earnestEdit;
	private TextView priceDateText;

	private CalendarFragment calendarFragment;

	/**
	 * Day entries of the last loaded month; its first element decides onShelf.
	 */
	private List<CheckinInfo> checkinInfos;

	/**
	 * Computed on the first getToday call from serverDate as it stood at that moment, then reused.
	 */
	protected DateTime today;

	/**
	 * Set by handleMenuAction and parsed back by openManualOrder to find the day's entry.
	 */
	String selectedDateText;
	/**
	 * Set on every tap; postPriceUpdate converts it back to a DateTime to find which shelf id to
	 * send.
	 */
	Date selectedDate;

	NavigationBar navigationBar;
	TextView titleView;
	Button onOffShelveButton;

	/**
	 * Days of the order being changed, from the "orderdates" extra; its size is how many days the
	 * user must pick before saving.
	 */
	List<Date> orderDates;

	/**
	 * All dates sent to or parsed from the server use this day-only pattern.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.US);

	private RoomGroupInfo roomGroup = null;
	/**
	 * True when the first loaded day has status 0; it picks both the button label and which shelf
	 * command the button sends.
	 */
	private boolean onShelf = false;

	/**
	 * currentMonth is zero-based like Calendar.MONTH, while the calendar fragment reports
	 * one-based months.
	 */
	private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	private int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
	/**
	 * Holds statusByDate itself under "_roomStatusForDateTimeMap", so the fragment sees later puts
	 * into that map without a new put here.
	 */
	private HashMap<String, Object> extraData = new HashMap<String, Object>();
	/**
	 * Keys are DateTimes built by convertDateToDateTime; every lookup converts its Date the same
	 * way so keys match.
	 */
	private HashMap<DateTime, Object> statusByDate = new HashMap<DateTime, Object>();

	/**
	 * Days chosen in picking mode; applyDateBackground paints members with the selected colour
	 * set.
	 */
	private ArrayList<DateTime> selectedDates = new ArrayList<DateTime>();

	/**
	 * Starts as device time and is replaced by the server's "time" on each successful load.
	 */
	private Date serverDate = new Date();

	final CaldroidListener caldroidListener = new CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view) {
			selectedDate = date;
			// status stays -1 unless an entry exists; beforeDay becomes 1 when the tapped day is
			// earlier than serverDate's day, which blocks menus and selection.
			int status = -1;
			int beforeDay = 0;

			DateTime dateTime = convertDateToDateTime(selectedDate);
			final CheckinInfo info = (CheckinInfo) statusByDate.get(dateTime);
			if (info != null) {
				Log.d(TAG, "baseStatus: " + info.toString() + ": " + info.getStatus());
				DateTime now = convertDateToDateTime(serverDate);
				if (dateTime.compareTo(now) < 0) {
					beforeDay = 1;
				}

				// Normal mode: only RoomGroupDay entries are acted on, by status.
				if (fromPage != 3 && fromPage != 4) {
					if (info instanceof RoomGroupDay) {
						status = (int) info.getStatus();
						switch (status) {
						// Statuses 1 and 2 open different menus for days not in the past; the
						// chosen index goes to handleMenuAction with the entry's id as shelf id.
						case 1:
							if (beforeDay == 0) {
								Builder builder = new Builder(
										GroupStatusActivity.this);
								builder.setTitle(
										getResources().getString(
												R.string.pick_operation)
												+ dateFormat.format(date))
										.setItems(R.array.whole_sale_operation_0,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Reads the selectedDate field when the item is
														// clicked, which is the tapped date unless another
														// tap came first.
														handleMenuAction(which, selectedDate, (int) info.getStatus(),
																((RoomGroupDay) info).getId());
													}
												});
								builder.create();
								builder.show();
							}
							break;
						case 2:
							if (beforeDay == 0) {
								Builder builder1 = new Builder(
										GroupStatusActivity.this);
								builder1.setTitle(
										getResources().getString(
												R.string.pick_operation)
												+ dateFormat.format(date))
										.setItems(R.array.whole_sale_operation_2,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														handleMenuAction(which, selectedDate, (int) info.getStatus(),
																((RoomGroupDay) info).getId());
													}
												});
								builder1.create();
								builder1.show();
							}
							break;
						// Status 3 lists the orders valid on that date, with "from" set to 1.
						case 3:
							Log.d(TAG, "baseStatus: " + info.getStatus());
							Intent orderIntent = new Intent(
									GroupStatusActivity.this,
									OrdersFragmentActivity.class);
							orderIntent.putExtra("validdate",
									date);
							orderIntent.putExtra("from", 1);
							startActivity(orderIntent);
							overridePendingTransition(R.anim.slide_left_in,
									R.anim.slide_left_out);
							break;
						// Statuses 9 and 10 open registration info with request code 1;
						// onActivityResult acts only on request 200, so this result is just passed
						// to the base class.
						case 9:
						case 10:
							{
								Intent intent = new Intent(GroupStatusActivity.this, RegistrationInfoActivity.class);
								intent.putExtra("checkin_id", info.getCheckinId());
								intent.putExtra("status", info.getStatus());
								startActivityForResult(intent, 1);
							}
							overridePendingTransition(R.anim.slide_left_in, 
									R.anim.slide_left_out);
							break;
						// Any other status above 2 opens that day's order details; 0 and negative
						// statuses do nothing.
						default:
							if(info.getStatus() > 2){
								Intent orderDetails = new Intent(GroupStatusActivity.this, OrderDetailActivity.class);
								orderDetails.putExtra("orid", info.getOrderId());
								orderDetails.putExtra("status", (int)info.getStatus());
								orderDetails.putExtra("from", 1);
								startActivity(orderDetails);
								overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
							}
							break;
						}
					}
				} else {
					// Picking mode: only statuses 1 and 7 are selectable, and only for today or
					// later days.
					Log.v(TAG, "from detail");
					status = (int) info.getStatus();
					switch (status) {
					case 1:
					case 7:
						if (beforeDay == 0) {
							DateTime prevDateTime = null;
							// A tap on a day already chosen unselects it, with no count check.
							if(selectedDates!=null && selectedDates.indexOf(dateTime)!=-1){
								selectedDates.remove(dateTime);
							} else{
								// With orderDates null there is no limit on how many days are
								// added.
								if(orderDates!=null){
									// Trace: orderDates size 1, selectedDates holds the 5th, tap
									// the 7th: the 5th is remembered, the list cleared, the 5th
									// repainted unselected, then the 7th added.
									if(orderDates.size() == 1){
										// single-day order: the new date replaces the previous one
										if(selectedDates != null && selectedDates.size()>0)
											prevDateTime = selectedDates.get(0);
										selectedDates.clear();
									} else if( orderDates.size() > 1 && selectedDates != null && selectedDates.size() == orderDates.size()){
										// all order days are already chosen, one must be unselected first
										Toast.makeText(GroupStatusActivity.this, R.string.need_to_unselected_previous_dates, Toast.LENGTH_SHORT).show();
										// This break leaves the switch, so the calendar is neither
										// changed nor redrawn.
										break;
									}
								}
								// Repainting after the clear matters because applyDateBackground
								// tests selectedDates membership; done earlier it would keep the
								// selected colour.
								if(prevDateTime != null){
									applyDateBackground(convertDateTimeToDate(prevDateTime), prevDateTime, (int)info.getStatus());
								}
								selectedDates.add(dateTime);
							}
							// The tapped day is repainted after the list changes so its colour
							// shows whether it is now chosen.
							calendarFragment.setSelectedDates(selectedDates);
							applyDateBackground(date, dateTime, (int)info.getStatus());
							calendarFragment.refreshView();

						}

						break;
					// These statuses are not selectable in picking mode.
					case 0:
					case 2:
					case 8:
					case 9:
					case 10:
						break;
					default:
						// Only logs whether the day belongs to the order being changed.
						if(info.getStatus() > 2){
							Log.v(TAG, "order_id: " + orderId);
							if(orderId == info.getOrderId()){
								Log.v(TAG, "date within the current order");
							}
						}
						break;
					}
				}
			}
		}

		@Override
		public void onChangeMonth(int month, int year) {
			currentYear = year;
			currentMonth = month - 1;
			loadMonthStatus(month - 1, year);
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}
	};

	/**
	 * which is the item index in either day menu; index 1 needs createPriceDialog to have run, and
	 * index 2 sends its result through refreshHandler, which reloads the month.
	 */
	void handleMenuAction(int which, Date date, int status, long groupShelfId) {
		selectedDateText = dateFormat.format(date);
		switch (which) {
		// 手工录单
		case 0:
			openManualOrder(groupShelfId);
			break;
		// 调价
		case 1:
			priceDateText.setText(selectedDateText);
			priceDialog.show();
			break;
		// 只作为有预定单间的一天
		case 2:
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
			params.add(new BasicNameValuePair("room_group_shelf_id", String
					.valueOf(groupShelfId)));
			// Status 1 sends only=1 and status 2 sends only=0; any other status sends no "only"
			// parameter.
			if (status == 1) {
				params.add(new BasicNameValuePair("only", "1"));
			} else if (status == 2) {
				params.add(new BasicNameValuePair("only", "0"));
			}
			ServerApi.postCmdToInn(GroupStatusActivity.this,
					"inn.toggleRoomGroupOnlyBlockBook", params,
					refreshHandler);
			break;
		default:
			break;
		}
	}

	/**
	 * Lazily built so it reflects serverDate at first use rather than at field initialisation.
	 */
	protected DateTime getToday() {
		if (today == null) {
			today = convertDateToDateTime(serverDate);
		}
		return today;
	}

	/**
	 * The status is the index into a typed array of drawables: the today array for today, the
	 * plain array otherwise, and the selected array overriding both for chosen days. getResourceId
	 * returns the fallback drawable when the index holds no resource. Example: status 1 on an
	 * unselected day other than today uses room_status_color item 1.
	 */
	private void applyDateBackground(Date date, DateTime dateTime, int status) {
		TypedArray ta = null;
		int bgResId = R.drawable.off_shelf_bg;
		if (dateTime.equals(getToday())) {
			ta = getResources().obtainTypedArray(
					R.array.room_status_color_today);
			bgResId = ta.getResourceId(status, R.drawable.off_shelf_bg_today);
		} else {
			ta = getResources().obtainTypedArray(R.array.room_status_color);
			bgResId = ta.getResourceId(status, R.drawable.off_shelf_bg);
		}
		if(selectedDates!=null && selectedDates.indexOf(dateTime)!=-1){
			ta = getResources().obtainTypedArray(R.array.room_status_color_selected);
			bgResId = ta.getResourceId(status, R.drawable.off_shelf_bg_today);
		}
		if (ta != null) {
			calendarFragment.setBackgroundResourceForDate(bgResId, date);
			// Only the last obtained typed array is recycled here.
			ta.recycle();
		}
	}

	/**
	 * Rebuilds statusByDate from checkinInfos and hands the fragment its extra data and selection;
	 * calendarFragment must be non-null for the last two calls.
	 */
	private void refreshCalendarData() {
		statusByDate.clear();
		for (CheckinInfo s : checkinInfos) {
			long baseStatus = s.getStatus();
			Date checkInDate = AppUtils.parseDate(s.getCheckInDate(),
					"yyyy-MM-dd");
			DateTime dateTime = convertDateToDateTime(checkInDate);

			if (calendarFragment != null) {
				applyDateBackground(checkInDate, dateTime, (int)baseStatus);
			}

			statusByDate.put(dateTime, s);
		}
		calendarFragment.setExtraData(extraData);
		calendarFragment.setSelectedDates(selectedDates);
	}

	/**
	 * month is zero-based; cal.set keeps the current time of day, which the yyyy-MM-dd format
	 * drops.
	 */
	private Date getMonthStart(int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
		return cal.getTime();
	}

	/**
	 * Same as getMonthStart but on the month's last day; month 1 gives February's 28th or 29th,
	 * found by getActualMaximum.
	 */
	private Date getMonthEnd(int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		return cal.getTime();
	}

	/**
	 * Must run before any price menu action, since handleMenuAction shows priceDialog and writes
	 * priceDateText.
	 */
	void createPriceDialog() {
		priceDialogView = (LinearLayout) LayoutInflater.from(GroupStatusActivity.this)
				.inflate(R.layout.adjust_price, null);
		priceEdit = (EditText) priceDialogView.findViewById(R.id.price);
		earnestEdit = (EditText) priceDialogView.findViewById(R.id.earnest);
		priceDateText = (TextView) priceDialogView.findViewById(R.id.date);
		AlertDialog.Builder builder = new Builder(GroupStatusActivity.this);
		builder.setView(priceDialogView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Price and earnest are sent as typed text, without parsing on
								// this side.
								String price = priceEdit.getText().toString();
								String earnest = earnestEdit.getText()
										.toString();
								postPriceUpdate("inn.setRoomGroupDay",
										refreshHandler, price, earnest);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								priceDialog.dismiss();
							}
						});
		priceDialog = builder.create();
	}

	/**
	 * Finds the entry of the last tapped day to get its shelf id; the command name and response
	 * handler come from the caller.
	 */
	void postPriceUpdate(String cmd, com.loopj.android.http.JsonHttpResponseHandler handler, String price,
			String earnest) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(3);
		DateTime dateTime = convertDateToDateTime(selectedDate);
		final CheckinInfo info = (CheckinInfo) statusByDate.get(dateTime);
		params.add(new BasicNameValuePair("room_group_shelf_id", String
				.valueOf(((RoomGroupDay) info).getId())));
		params.add(new BasicNameValuePair("price", price));
		params.add(new BasicNameValuePair("earnest", earnest));
		ServerApi.postCmdToInn(this, cmd, params, handler);
	}

	/**
	 * Either list being null sends nothing. Fewer chosen days than order days is refused unless
	 * none are chosen: with 3 order days, 2 chosen shows a toast, while 0 chosen posts an empty
	 * date list.
	 */
	void saveOrder(){
		if(selectedDates != null && orderDates!=null){
			if(selectedDates.size() > 0 && selectedDates.size() < orderDates.size()){
				Toast.makeText(GroupStatusActivity.this, R.string.choose_the_same_day_count, Toast.LENGTH_SHORT).show();
				return;
			}
			RequestParams params = new RequestParams();
			params.put("cmd", "order.changeOrder");
			params.put("order_id", String.valueOf(orderId));
			ArrayList<String> dates = new ArrayList<String>();
			// Each chosen day is formatted as yyyy-MM-dd, in the order the days were picked.
			for(DateTime dt: selectedDates){
				dates.add(dateFormat.format(convertDateTimeToDate(dt)));
			}
			params.put("order_date[]", dates);

			// On success changeOrderHandler sets result 210 and closes this screen.
			ServerApi.postToInnGateway(this, params, changeOrderHandler);
		}
	}

	/**
	 * Request code 200 is the one onActivityResult handles: result 200 finishes this screen, and
	 * 201 replaces roomGroup.
	 */
	void openAddGroup() {
		Intent intent = new Intent(GroupStatusActivity.this,
				AddGroupActivity.class);
		intent.putExtra("request", 200);
		if (roomGroup != null) {
			intent.putExtra("group", roomGroup);
		}
		startActivityForResult(intent, 200);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
	}

	/**
	 * Passes currentMonth zero-based, as stored here.
	 */
	void openEditMonthPrice() {
		Intent intent = new Intent(GroupStatusActivity.this,
				EditMonthPriceActivity.class);
		if (roomGroup != null) {
			intent.putExtra("roomGroup", roomGroup);
		}
		intent.putExtra("year", currentYear);
		intent.putExtra("month", currentMonth);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
	}

	/**
	 * Re-parses selectedDateText to find the day's entry for price and earnest; when roomGroup is
	 * null no extras are added.
	 */
	void openManualOrder(long groupShelfId) {
		Intent intent = new Intent(GroupStatusActivity.this,
				SetManualOrderActivity.class);
		Date date = AppUtils.parseDate(selectedDateText, "yyyy-MM-dd");
		DateTime dateTime = convertDateToDateTime(date);
		final CheckinInfo info = (CheckinInfo) statusByDate.get(dateTime);
		if (roomGroup != null) {
			intent.putExtra("request", 207);
			intent.putExtra("roomGroup", roomGroup);
			intent.putExtra("group_shelf_id", groupShelfId);
			intent.putExtra("totalPrice", ((RoomGroupDay)info).getPrice());
			intent.putExtra("totalEarnest", ((RoomGroupDay)info).getEarnest());
			intent.putExtra("date", selectedDateText);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
	}

	/**
	 * Success needs "ret" equal to "200" and data.code 1; other ret values are ignored without a
	 * message, and a missing key raises an exception that shows the failure toast.
	 */
	com.loopj.android.http.JsonHttpResponseHandler changeOrderHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			String loading = getResources().getString(R.string.loading);
			showLoading(loading);
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			try {
				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					int statusCode = data.getInt("code");
					if (statusCode == 1) {
						Toast.makeText(GroupStatusActivity.this,
								R.string.operation_success, Toast.LENGTH_SHORT)
								.show();
						// Set before closing so the calling screen receives 210.
						setResult(210);
						closeActivity();
					} else {
						String msg = data.getString("msg");
						msg = getResources().getString(R.string.operation_failed)
								+ "," + msg;
						Toast.makeText(GroupStatusActivity.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(GroupStatusActivity.this,
						R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same success test as changeOrderHandler, but on success it reloads the current month so the
	 * calendar shows the change.
	 */
	com.loopj.android.http.JsonHttpResponseHandler refreshHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			String loading = getResources().getString(R.string.loading);
			showLoading(loading);
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			try {
				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					int statusCode = data.getInt("code");
					if (statusCode == 1) {
						Toast.makeText(GroupStatusActivity.this,
								R.string.operation_success, Toast.LENGTH_SHORT)
								.show();
						loadMonthStatus(currentMonth, currentYear);
					} else {
						String msg = data.getString("msg");
						msg = getResources().getString(R.string.operation_failed)
								+ "," + msg;
						Toast.makeText(GroupStatusActivity.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(GroupStatusActivity.this,
						R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * The selectable range runs from serverDate's day to 365 days later, so the range moves
	 * whenever serverDate changes.
	 */
	void updateCalendarRange(){
		calendarFragment.setMinDate(serverDate);
		DateTime dt = convertDateToDateTime(serverDate);
		Date endDate = convertDateTimeToDate(dt.plusDays(365));
		calendarFragment.setMaxDate(endDate);
	}
	
	/**
	 * Refreshes serverDate, the calendar range, all day entries and the shelve button from one
	 * status response.
	 */
	com.loopj.android.http.JsonHttpResponseHandler loadStatusHandler = new JsonResponseHandler() {
		@Override
		public void onStart() {
			String loading = getResources().getString(R.string.loading);
			showLoading(loading);
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			try {
				String ret = response.getString("ret");
				if ("200".equals(ret)) {
					JSONObject data = response.getJSONObject("data");
					// "time" is read at the response's top level in seconds and scaled to
					// milliseconds; the range update happens even when data.code is not 1.
					long serverSeconds = response.getLong("time");
					serverDate = new Date(serverSeconds * 1000);
					updateCalendarRange();
					Log.d(TAG, "time:  " + serverSeconds + " | " + String.valueOf(serverDate));

					int statusCode = data.getInt("code");
					if (statusCode == 1) {
						JSONArray list = data.getJSONArray("list");
						// Both collections are cleared first so days missing from the new response
						// lose their old entries.
						checkinInfos.clear();
						Calendar cal = Calendar.getInstance();
						statusByDate.clear();
						for (int i = 0; i < list.length(); i++) {
							CheckinInfo groupDay = RoomGroupDay
									.fromJson(list.getJSONObject(i));
							checkinInfos.add(groupDay);
							cal = Calendar.getInstance();
							long baseStatus = groupDay.getStatus();
							Date originalDate = AppUtils.parseDate(
									groupDay.getCheckInDate(), "yyyy-MM-dd");
							DateTime dt = convertDateToDateTime(originalDate);
							if (calendarFragment != null) {
								applyDateBackground(originalDate, dt,
										(int) baseStatus);
							}
							statusByDate.put(dt, groupDay);
						}

						// statusByDate is already inside extraData; refreshView redraws with the
						// new backgrounds.
						calendarFragment.setExtraData(extraData);
						calendarFragment.refreshView();

						// Judged from the first entry only; an empty month leaves it false and
						// shows the off_shelve label.
						onShelf = false;
						if (checkinInfos.size() > 0) {
							CheckinInfo info = checkinInfos.get(0);
							if (info != null && info.getStatus() == 0) {
								onShelf = true;
							}
						}
						// The button stays hidden until the first load with code 1.
						onOffShelveButton.setVisibility(View.VISIBLE);
						if (onShelf) {
							onOffShelveButton.setText(R.string.on_shelve);
							onOffShelveButton
									.setBackgroundResource(R.drawable.btn_bg);
						} else {
							onOffShelveButton.setText(R.string.off_shelve);
							onOffShelveButton
									.setBackgroundResource(R.drawable.btn_bg_red);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends room_group_id 0 when no group was passed in; the range covers the whole given month,
	 * with month zero-based.
	 */
	void loadMonthStatus(int month, int year) {
		ServerApi.setSecure(GroupStatusActivity.this, true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("room_group_id", String
				.valueOf(roomGroup == null ? 0 : roomGroup.getId())));
		params.add(new BasicNameValuePair("fromDate",
				dateFormat.format(getMonthStart(month, year))));
		params.add(new BasicNameValuePair("toDate",
				dateFormat.format(getMonthEnd(month, year))));
		ServerApi.postCmdToInn(GroupStatusActivity.this,
				"status_v2.getRoomGroupStatus", params, loadStatusHandler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Reads the launch extras; selectedDates must be filled before the calendar is built so
		// the preselected days are painted.
		fromPage = intent.getIntExtra("from", 0);
		orderId = intent.getLongExtra("order_id", 0);
		roomGroup = (RoomGroupInfo) intent.getSerializableExtra("group");
		roomId = intent.getLongExtra("room_id", 0);
		orderDates = (List)intent.getSerializableExtra("orderdates");
		Log.d(TAG, "roomGroup id: " + roomId);
		Log.d(TAG, "order id: " + orderId);
		// && binds tighter than ||: preselect when the group id equals roomId and orderDates
		// exists, or when roomId is 0 and orderDates is non-empty.
		if(roomGroup!=null && roomGroup.getId()== roomId && orderDates!=null
			|| roomId == 0 && orderDates!=null && orderDates.size()>0){
			selectedDates.clear();
			for(Date d: orderDates){
				selectedDates.add(convertDateToDateTime(d));
			}
		}
		setContentView(R.layout.room_status);
		// Called after setContentView; it inflates its own layout, which needs only this activity.
		createPriceDialog();
		navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		onOffShelveButton = (Button) findViewById(R.id.on_off_shelve);
		titleView = navigationBar.getTitleView();
		if(roomGroup != null){
			Log.d(TAG, "roomGroup.getName(): " + roomGroup.getName());
			titleView.setText(roomGroup.getName());
		}
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		// Picking mode turns the right button into Save, which calls saveOrder; otherwise it opens
		// the edit menu.
		if(fromPage==3 || fromPage==4){
			navigationBar.setRightBtnText(R.string.save);
		} else{
			navigationBar.setRightBtnText(R.string.edit);
		}
		navigationBar.getRightBtn().setVisibility(View.VISIBLE);

		navigationBar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});

		navigationBar.getRightBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fromPage == 3 || fromPage == 4){
					saveOrder();
				} else{
					Builder builder0 = new Builder(
							GroupStatusActivity.this);
					builder0.setItems(R.array.edit_operation,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										openAddGroup();
										break;
									case 1:
										openEditMonthPrice();
										break;
									default:
										break;
									}
								}
							});
					builder0.create();
					builder0.show();
				}
			}});

		// Sends the shelf command for the currently shown month; onShelf true sends
		// setRoomGroupOnShelf, and refreshHandler reloads on success.
		onOffShelveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(
						3);
				if (roomGroup != null) {
					params.add(new BasicNameValuePair("room_group_id", String
							.valueOf(roomGroup.getId())));
				}
				params.add(new BasicNameValuePair("fromDate",
						dateFormat.format(getMonthStart(currentMonth,
								currentYear))));
				params.add(new BasicNameValuePair("toDate", dateFormat
						.format(getMonthEnd(currentMonth, currentYear))));
				if (onShelf) {
					ServerApi.postCmdToInn(GroupStatusActivity.this,
							"inn.setRoomGroupOnShelf", params,
							refreshHandler);
				} else {
					ServerApi.postCmdToInn(GroupStatusActivity.this,
							"inn.setRoomGroupOffShelf", params,
							refreshHandler);
				}
			}
		});
		// Must exist before refreshCalendarData iterates it below.
		checkinInfos = new ArrayList<CheckinInfo>(); // 当前展示的房间的状态列表
		extraData.clear();
		// statusByDate goes in by reference, so later loads only need setExtraData and a redraw.
		extraData.put("_roomStatusForDateTimeMap", statusByDate);

		calendarFragment = new CalendarFragment();

		// After a restart caldroid restores its own state; otherwise it opens on the current
		// month, with one added because caldroid months are one-based.
		if (savedInstanceState != null) {
			calendarFragment.restoreStatesFromKey(savedInstanceState,
					"CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
			args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
			args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
			args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
			args.putBoolean(CaldroidFragment.ENABLE_CLICK_ON_DISABLED_DATES,
					true);

			calendarFragment.setArguments(args);
		}
		// checkinInfos is still empty here, so this only passes extra data and the preselected
		// days to the fragment.
		refreshCalendarData();

		// serverDate is still device time here; the first load replaces it.
		updateCalendarRange();

		// Attach to the activity
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar, calendarFragment);
		t.commit();

		// The listener is set after the commit; tap and month events reach it from then on.
		calendarFragment.setCaldroidListener(caldroidListener);
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v(TAG, "Inside of onRestoreInstanceState");
		// Runs before onResume, so the reload there uses the restored month and year.
		currentMonth = savedInstanceState.getInt("currentMonth");
		currentYear = savedInstanceState.getInt("currentYear");
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen is shown, which also picks up changes made in screens
		// opened from here.
		loadMonthStatus(currentMonth, currentYear);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");

		if (calendarFragment != null) {
			calendarFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
		}
		outState.putInt("currentMonth", currentMonth);
		outState.putInt("currentYear", currentYear);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 200 from the add-group screen closes this screen; 201 with data takes its
		// "roomGroup" and shows the new name.
		if (requestCode == 200) {
			if (resultCode == 200) {
				finish();
			} else if (resultCode == 201) {
				if (data != null) {
					roomGroup = (RoomGroupInfo) data
							.getSerializableExtra("roomGroup");
					titleView.setText(roomGroup.getName());

				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
