/*
 * Shows a room-by-day status grid for a 30-day window so the user can change which rooms an
 * existing order holds, then either posts the change or hands the edited order back. onCreate
 * reads the intent extras, binds three adapters to the shared lists dayHeaders, rowItems and
 * dayStatuses, and links the scrolling of the header, room list and grid. loadStatus rebuilds the
 * headers and requests statuses; statusHandler refills the lists and flags cells that are already
 * in the order. Grid taps go through onItemClick to onDateClick, which toggles flags, and
 * submitRooms rebuilds the order's roomDetail from those flags. Cells are stored row-major, 30 per
 * row, so index / 30 gives the row and index % 30 the column.
 */
package cn.solviza.inn.domain;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.adapter2.ColumnHeaderAdapter;
import cn.solviza.inn.adapter2.DateGridAdapter;
import cn.solviza.inn.adapter2.ObservableHorizontalScrollView;
import cn.solviza.inn.adapter2.OnScrollChangedListener;
import cn.solviza.inn.adapter2.RoomListAdapter;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.CheckinInfo;
import cn.solviza.inn.model.OrderDetail;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomAvailability;
import cn.solviza.inn.model.RoomBase;
import cn.solviza.inn.model.RoomBooking;
import cn.solviza.inn.model.RoomGroup;
import cn.solviza.inn.model.RoomGroupDay;
import cn.solviza.inn.model.RoomGroupInfo;
import cn.solviza.inn.model.RoomInfo;
import cn.solviza.inn.model.Voucher;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomStatusGridActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = RoomStatusGridActivity.class
			.getSimpleName();

	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.US);
	final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd",
			Locale.US);
	final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);

	private NavigationBar navigationBar;
	private TextView titleView;
	/**
	 * One entry per column, each a single-key map from the day label to a weekday name; the name
	 * is empty except on Saturday and Sunday.
	 */
	private List<HashMap> dayHeaders;
	/**
	 * One entry per grid row, in server order: Room objects when blockBook is 0, RoomGroupInfo
	 * objects otherwise.
	 */
	private List<RoomInfo> rowItems;
	/**
	 * Flattened cells for all rows; cell i belongs to rowItems.get(i / 30) and to day column i %
	 * 30.
	 */
	private List<CheckinInfo> dayStatuses;
	/**
	 * Scratch list that onDateClick rebuilds on each group-day click.
	 */
	private ArrayList<Long> selectedRooms = new ArrayList<Long>();
	private ArrayList<RoomAvailability> rooms = new ArrayList<RoomAvailability>();

	private PullToRefreshHorizontalScrollView horizontalScrollView;
	private PullToRefreshGridView pullRefreshGrid;
	private TextView yearView;
	private GridView columnHeaderGrid;
	private ListView roomList;
	private DateGridAdapter dateAdapter;
	private RoomListAdapter roomListAdapter;
	private ColumnHeaderAdapter columnAdapter;
	/**
	 * Inclusive request window; every assignment keeps endDate 29 days after startDate, which
	 * gives 30 days.
	 */
	private Date startDate = null;
	private Date endDate = null;

	/**
	 * Starts from the device clock and is replaced by server time on each status response; cells
	 * dated before it cannot be toggled.
	 */
	private Date now = new Date();
	OrderDetail orderDetail;
	private Button confirmButton;

	private final int roomMode = 0;
	private final int roomGroupMode = 1;
	/**
	 * Taken from the "from" extra; 3 makes submitRooms post the update itself instead of returning
	 * the order to the caller.
	 */
	private int fromType;
	/**
	 * 0 loads per-room statuses (Voucher cells); any other value loads room-group statuses
	 * (RoomGroupDay cells).
	 */
	private int blockBook = 0;

	/**
	 * Uses the device clock, not the server-based now field.
	 */
	public Date yesterday() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	public Date dayBefore(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	/**
	 * Offsets startDate by the column index. Until the first status response sets today through
	 * getToday, no column matches, so the first header row shows month-day for every column.
	 */
	public String dayLabel(int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		cal.add(Calendar.DATE, dayOfMonth);

		if (CalendarHelper.convertDateToDateTime(cal.getTime())
				.equals(this.today))
			return getResources().getString(R.string.today);
		else
			return monthDayFormat.format(cal.getTime());
	}

	/**
	 * Calendar carries across month and year ends; for example, Jan 31 plus 1 gives Feb 1, and Dec
	 * 31 plus 1 gives Jan 1 of the next year.
	 */
	public Date addDays(Date date, int delta) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, delta);
		return cal.getTime();
	}

	public Date subtractDays(Date date, int delta) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, -1 * delta);
		return cal.getTime();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreateView");

		// onItemClick, markOrderedCell and submitRooms dereference orderDetail, so the caller must
		// pass the "orderdetail" extra.
		Intent intent = getIntent();
		fromType = intent.getIntExtra("from", 0);
		blockBook = intent.getIntExtra("block_book", 0);
		orderDetail = (OrderDetail) intent.getSerializableExtra("orderdetail");

		this.setContentView(R.layout.room_status_grid_single);

		// navigation bar
		navigationBar = (NavigationBar) this
				.findViewById(R.id.navigation_bar);
		// 标题栏
		titleView = navigationBar.getTitleView();
		titleView.setText(R.string.modify_order);
		// 确定按钮
		confirmButton = (Button) findViewById(R.id.confirm_rooms);
		yearView = (TextView) findViewById(R.id.yearView);
		columnHeaderGrid = (GridView) findViewById(R.id.columnHeaderView);
		horizontalScrollView = (PullToRefreshHorizontalScrollView) findViewById(R.id.horizontalScrollView);
		pullRefreshGrid = (PullToRefreshGridView) this
				.findViewById(R.id.pull_to_refresh_view);
		roomList = (ListView) findViewById(R.id.roomList);
		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
		navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeActivity();

			}
		});
		dayStatuses = new ArrayList<CheckinInfo>();
		rowItems = new ArrayList<RoomInfo>();
		dayHeaders = new ArrayList<HashMap>();
		// The adapters hold these same list instances, and later loads clear and refill them in
		// place before notifying, so the fields must not be reassigned.
		dateAdapter = new DateGridAdapter(this, dayStatuses, now);
		roomListAdapter = new RoomListAdapter(this, rowItems);
		columnAdapter = new ColumnHeaderAdapter(this, dayHeaders);
		pullRefreshGrid.setAdapter(dateAdapter);
		roomList.setAdapter(roomListAdapter);
		columnHeaderGrid.setAdapter(columnAdapter);
		// Consumes every touch so the header cannot be scrolled by hand; it moves only through the
		// horizontal scroll listener below.
		columnHeaderGrid.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
		}

		// the room list only follows the grid; dragging it directly is blocked
		roomList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					return true;
				}
				// Only drags are swallowed; taps and other events still reach the list.
				return false;
			}
		});
		((ObservableHorizontalScrollView) horizontalScrollView
				.getRefreshableView())
				.setScrollViewListener(new OnScrollChangedListener() {
					// Copies the grid's horizontal offset onto the header so columns stay under
					// their dates. setScrollX needs API 14, and older devices fall back to
					// scrollTo.
					@Override
					@SuppressLint("NewApi")
					public void onScrollChanged(
							ObservableHorizontalScrollView scrollView, int x,
							int y, int oldx, int oldy) {

						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							columnHeaderGrid.setScrollX(x);
						else
							columnHeaderGrid.scrollTo(x, 0);
					}
				});

		// keep the room list rows aligned with the grid rows
		pullRefreshGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					// headRow is the data row of the first visible cell. For example,
					// firstVisibleItem 65 gives row 2. firstPos is reduced modulo the visible
					// count to pick a child view; with 60 visible cells, 65 becomes 5, which is in
					// child row 0.
					int headRow = firstVisibleItem / 30;
					int firstPos = firstVisibleItem;
					if (firstPos >= visibleItemCount)
						firstPos = firstPos % visibleItemCount;
					int firstRow = firstPos / 30;
					View firstView = view.getChildAt(firstPos);
					// Subtracts the height of each child row above firstPos, plus one per row,
					// from the child's top, so the room list gets the same pixel offset as the
					// grid.
					int top = (firstView == null) ? 0 : (firstView.getTop() - firstRow
							* (firstView.getHeight() + 1));
					roomList.setSelectionFromTop(headRow, top);
				}
			}
		});

		horizontalScrollView
				.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<HorizontalScrollView>() {

					// Moves the window back by 30 days. For example, a start of Mar 31 gives an
					// end of Mar 30 and a start of Mar 1. The view then jumps to the right edge so
					// the days next to the old window are shown; this scroll runs before the
					// response arrives.
					@Override
					public void onPullDownToRefresh(
							com.handmark.pulltorefresh.library.PullToRefreshBase<HorizontalScrollView> refreshView) {
						endDate = dayBefore(startDate);
						startDate = subtractDays(endDate, 29);
						loadStatus(statusHandler);
						((ObservableHorizontalScrollView) horizontalScrollView
								.getRefreshableView()).fullScroll(View.FOCUS_RIGHT);
					}

					@Override
					public void onPullUpToRefresh(
							com.handmark.pulltorefresh.library.PullToRefreshBase<HorizontalScrollView> refreshView) {
						// Moves the window forward by 30 days, starting the day after the old end.
						startDate = addDays(endDate, 1);
						endDate = addDays(startDate, 29);
						loadStatus(statusHandler);
						((ObservableHorizontalScrollView) horizontalScrollView
								.getRefreshableView()).fullScroll(View.FOCUS_LEFT);
					}

				});
		// A vertical pull reloads the current window unchanged, and the label records when the
		// refresh happened.
		pullRefreshGrid.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<GridView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadStatus(statusHandler);
			}

		});
		pullRefreshGrid.setOnItemClickListener(this);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitRooms();
			}
		});
		// The first window runs from yesterday through 28 days after today.
		startDate = yesterday();
		endDate = addDays(startDate, 29);
		loadStatus(statusHandler);
	}

	/**
	 * Edits orderDetail in place, since order is the same object. Dates in the loaded window are
	 * replaced by the flagged cells, and dates outside it are kept as they are.
	 */
	void submitRooms() {
		OrderDetail order = orderDetail;
		RoomBase room;
		// only the loaded days are re-picked; the order's other days are kept
		for (CheckinInfo status : dayStatuses)
			order.getRoomDetail().remove(status.getCheckInDate());
		JSONArray checkedRoomsArray = new JSONArray();
		double thirdPartyMoneyTotal = 0;
		double thirdPartyEarnestTotal = 0;
		// Rooms kept from dates outside the window are counted first, so their ids and amounts are
		// included in the request and in the totals.
		for (ArrayList<RoomBase> keptRooms : order.getRoomDetail().values())
			for (RoomBase kept : keptRooms) {
				checkedRoomsArray.put(kept.getGoodsId());
				thirdPartyMoneyTotal += kept.getPrice();
				thirdPartyEarnestTotal += kept.getEarnest();
			}
		int index = 0;
		for (CheckinInfo status : dayStatuses) {
			// Flattened index to grid row; 30 cells per row, as in dayStatuses.
			int row = index / 30;
			if (status.isFlagged()) {
				RoomInfo roomInfo = rowItems.get(row);
				String date = status.getCheckInDate();
				if (status instanceof RoomGroupDay) {
					// The block-book flag is set for each flagged cell, so the last flagged cell
					// decides the order's mode.
					order.setBlockBook(true);
					thirdPartyMoneyTotal += ((RoomGroupDay) status).getPrice();
					thirdPartyEarnestTotal += ((RoomGroupDay) status)
							.getEarnest();
					RoomGroup g = new RoomGroup();
					g.setEnabled(true);
					g.setGoodsId(String.valueOf(((RoomGroupDay) status)
							.getId()));
					checkedRoomsArray.put(String
							.valueOf(((RoomGroupDay) status).getId()));
					g.setRoomName(roomInfo.getName());
					g.setPrice(((RoomGroupDay) status).getPrice());
					g.setEarnest(((RoomGroupDay) status).getEarnest());
					room = g;
				} else if (status instanceof Voucher) {
					order.setBlockBook(false);
					thirdPartyMoneyTotal += ((Voucher) status).getMoney();
					thirdPartyEarnestTotal += ((Voucher) status)
							.getEarnest();
					RoomBooking r = new RoomBooking();
					r.setEnabled(true);
					r.setGoodsId(String.valueOf(((Voucher) status)
							.getGoodsId()));
					checkedRoomsArray.put(String
							.valueOf(((Voucher) status).getGoodsId()));
					r.setRoomName(roomInfo.getName());
					r.setPrice(((Voucher) status).getMoney());
					r.setEarnest(((Voucher) status).getEarnest());
					room = r;
				} else
					room = null;
				// Several rooms on one date are appended to the same list under that date key.
				if (order.getRoomDetail().containsKey(date))
					order.getRoomDetail().get(
							date).add(room);
				else {
					ArrayList<RoomBase> rooms = new ArrayList<RoomBase>();
					rooms.add(room);
					order.getRoomDetail().put(date, rooms);
				}
			}
			index++;
		}
		order.setRoomsChanged(true);
		order.setThirdPartyMoneyTotal(thirdPartyMoneyTotal);
		order.setThirdPartyEarnest(thirdPartyEarnestTotal);
		// With fromType 3, the gathered ids are posted under a key chosen by the order's
		// block-book flag, which was just set above. The total sent is the money sum only; the
		// earnest sum is stored on the order but not sent. Other callers get the edited order back
		// in the result intent.
		if (fromType == 3) {
			com.loopj.android.http.RequestParams param = new com.loopj.android.http.RequestParams("cmd",
					"order.updateOrderInfo");
			if (orderDetail.getBlockBook())
				param.put("room_group_shelf_ids",
						checkedRoomsArray.toString());
			else
				param.put("room_goods", checkedRoomsArray.toString());
			param.put("order_id", String.valueOf(orderDetail.getOrderId()));
			param.put("total", String.valueOf(thirdPartyMoneyTotal));
			ServerApi.postToInnGateway(this, param, updateHandler);
		} else {
			Intent data = new Intent();
			data.putExtra("orderdetail", order);
			this.setResult(RESULT_OK, data);
			closeActivity();
		}
	}

	/**
	 * Headers for the new window are rebuilt at once, before the response arrives; the handler
	 * fills the room rows and cells once the response returns.
	 */
	void loadStatus(com.loopj.android.http.JsonHttpResponseHandler handler) {
		yearView.setText(yearFormat.format(startDate));
		dayHeaders.clear();
		DateTime day = CalendarHelper.convertDateToDateTime(startDate);
		// Always builds exactly 30 columns (i from 0 to 29), matching the 30-cell row width used
		// elsewhere.
		for (int i = 0; i <= 29; i++) {
			HashMap<String, String> dayTitle = new HashMap<String, String>();
			String dayOfWeek = "";
			int dw = day.getWeekDay();
			if (dw == CaldroidFragment.SUNDAY
					|| dw == CaldroidFragment.SATURDAY)
				dayOfWeek = day.format("WWW", java.util.Locale.getDefault());

			dayTitle.put(dayLabel(i), dayOfWeek);
			dayHeaders.add(dayTitle);
			day = day.plusDays(1);
		}
		com.loopj.android.http.RequestParams param = new com.loopj.android.http.RequestParams();
		// The command matches the cell type the status handler will parse: per-room statuses for
		// 0, room-group statuses otherwise.
		if (blockBook == 0)
			param.put("cmd", "status_v2.getAllRoomStatus");
		else
			param.put("cmd", "status_v2.getAllRoomGroupStatus");
		param.put("starttime", dateFormat.format(startDate));
		param.put("stoptime", dateFormat.format(endDate));
		ServerApi.postToInnGateway(this, param, handler);
	}

	/**
	 * Handles the reply to the order update posted by submitRooms.
	 */
	com.loopj.android.http.JsonHttpResponseHandler updateHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
		}

		@Override
		public void onSuccess(JSONObject obj) {
			super.onSuccess(obj);
			try {
				String result = obj.getString("ret");
				// Success requires ret "200" and data.code 1. Any other code shows the server
				// message. A ret other than "200" shows nothing, and a missing key falls to the
				// catch and shows the failure toast.
				if ("200".equals(result)) {
					JSONObject data = obj.getJSONObject("data");
					int code = data.getInt("code");
					if (code == 1) {
						Toast.makeText(RoomStatusGridActivity.this,
								R.string.operation_success, Toast.LENGTH_SHORT)
								.show();
						// Result 210 tells a fromType 3 caller the server already saved the
						// change; other callers get 200.
						if (fromType == 3)
							RoomStatusGridActivity.this
									.setResult(210);
						else
							RoomStatusGridActivity.this
									.setResult(200);
						closeActivity();
					} else {
						String err = data.getString("msg");
						err = getResources().getString(
								R.string.operation_failed)
								+ "," + err;
						Toast.makeText(RoomStatusGridActivity.this, err,
								Toast.LENGTH_SHORT).show();
					}

				}
			} catch (Exception e) {
				Toast.makeText(RoomStatusGridActivity.this,
						R.string.operation_failed, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Set only once, from the first server-based now. Later loads update now, but today stays as
	 * it was.
	 */
	protected DateTime getToday() {
		if (today == null)
			today = CalendarHelper.convertDateToDateTime(now);
		return today;
	}

	protected DateTime today;

	/**
	 * Fills the grid from a status response for the current window.
	 */
	com.loopj.android.http.JsonHttpResponseHandler statusHandler = new JsonResponseHandler() {

		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}

		@Override
		public void onFinish() {
			dismissLoading();
			// Both pull indicators are released whichever gesture started the load.
			pullRefreshGrid.onRefreshComplete();
			horizontalScrollView.onRefreshComplete();
		}

		@Override
		public void onSuccess(JSONObject obj) {
			super.onSuccess(obj);
			try {
				String result = obj.getString("ret");
				// The server time is in seconds, so it is scaled to milliseconds. It is read
				// before ret is checked, so a reply without "time" throws and leaves the lists
				// untouched.
				long time = obj.getLong("time");
				now = new Date(time * 1000);
				dateAdapter.minDate = now;
				getToday();
				if ("200".equals(result)) {
					JSONObject data = obj.getJSONObject("data");
					JSONArray rooms = data.getJSONArray("list");
					JSONObject roomInfo;
					// Rows and cells are cleared together and refilled in step. Each room's days
					// are appended in order, so row alignment depends on each room returning 30
					// days that line up with the headers.
					dayStatuses.clear();
					rowItems.clear();
					if (blockBook == 0)
						for (int i = 0; i < rooms.length(); i++) {
							roomInfo = rooms.getJSONObject(i);
							Room room = Room.fromIdJson(roomInfo
									.getJSONObject("room"));
							rowItems.add(room);
							JSONArray days = roomInfo.getJSONArray("days");
							for (int k = 0; k < days.length(); k++) {
								Voucher day = Voucher
										.fromJson(days.getJSONObject(k));
								// Flags the cell before it is added, so cells already in the order
								// appear selected on first display.
								markOrderedCell(day);

								dayStatuses.add(day);
							}
						}
					else
						for (int i = 0; i < rooms.length(); i++) {
							roomInfo = rooms.getJSONObject(i);
							RoomGroupInfo group = RoomGroupInfo.fromJson(roomInfo
									.getJSONObject("roomgroup"));
							rowItems.add(group);
							JSONArray days = roomInfo.getJSONArray("days");
							for (int x = 0; x < days.length(); x++) {

								RoomGroupDay day = RoomGroupDay.fromJson(days
										.getJSONObject(x));
								markOrderedCell(day);
								dayStatuses.add(day);
							}
						}

					columnAdapter.notifyDataSetChanged();
					roomListAdapter.notifyDataSetChanged();
					dateAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Flags a cell when the order lists, for the same date, a room whose goodsId equals the cell's
	 * id: the Voucher goodsId or the RoomGroupDay id. Long.parseLong throws on a non-numeric
	 * goodsId, and the status handler's catch then abandons the rest of the load.
	 */
	void markOrderedCell(CheckinInfo status) {
		if (orderDetail.getRoomDetail().containsKey(status.getCheckInDate())) {
			ArrayList<RoomBase> rooms = orderDetail
					.getRoomDetail().get(status.getCheckInDate());
			for (RoomBase room : rooms) {
				long goodsId = 0;
				if (status instanceof Voucher)
					goodsId = ((Voucher) status).getGoodsId();
				else if (status instanceof RoomGroupDay)
					goodsId = ((RoomGroupDay) status).getId();
				if (Long.parseLong(room.getGoodsId()) == goodsId) {
					status.setFlagged(true);
					break;
				}
			}
		}
	}

	/**
	 * Past days are ignored; the comparison uses DateTime values built from the cell date and the
	 * server-based now. Plain room cells simply toggle. A group cell that is already flagged is
	 * unflagged. Otherwise it is flagged only if its rooms do not overlap rooms already taken on
	 * that day.
	 */
	void onDateClick(CheckinInfo status, int position) {
		Log.d(TAG, "onDateClick, status: " + status.getCheckInDate());
		Date date = AppUtils.parseDate(status.getCheckInDate(),
				"yyyy-MM-dd");
		boolean before = CalendarHelper.convertDateToDateTime(date).compareTo(
				CalendarHelper.convertDateToDateTime(now)) < 0;
		if (!before) {
			if (status instanceof RoomGroupDay) {
				if (status.isFlagged()) {
					status.setFlagged(false);
					dateAdapter.notifyDataSetChanged();
					return;
				}
				selectedRooms.clear();
				int i = 0;
				// 将当前日期所有只要有占用的房间，放进集合中
				for (CheckinInfo curStatus : dayStatuses) {
					// A group counts as taken on the clicked day if its cell in the same column is
					// flagged or has a status from 4 to 9 and belongs to another order.
					if (curStatus.isFlagged()
							|| (curStatus.getStatus() > 3
									&& curStatus.getStatus() < 10 && orderDetail
									.getOrderId() != curStatus.getOrderId())) {
						String curSelectedDate = curStatus.getCheckInDate();
						int curSelectedRow = i / 30;
						int curSelectedCol = i % 30;
						if (position % 30 == curSelectedCol) {
							Log.d(TAG, "row, column: " + curSelectedRow + ", "
									+ curSelectedCol);
							RoomInfo tmpRoomInfo = rowItems
									.get(curSelectedRow);
							if (tmpRoomInfo instanceof RoomGroupInfo) {
								ArrayList<Long> curSelectRooms = ((RoomGroupInfo) tmpRoomInfo)
										.getRoomIds();
								selectedRooms.addAll(curSelectRooms);
							}
						}
					}
					i++;
				}
				Log.d(TAG,
						"selectedRoomsInGroup.size: " + selectedRooms.size());
				Log.d(TAG,
						"selectedRoomsInGroup: " + selectedRooms.toString());

				ArrayList<Long> intersectRooms = new ArrayList<Long>();

				if (selectedRooms.size() > 0) {
					int currentRow = position / 30;
					int currentCol = position % 30;
					RoomInfo roomInfo = rowItems.get(currentRow);
					Log.d(TAG, "current click row, column " + currentRow + ", "
							+ currentCol);
					if (roomInfo instanceof RoomGroupInfo) {
						ArrayList<Long> rooms = ((RoomGroupInfo) roomInfo)
								.getRoomIds();
						Log.d(TAG, "rooms " + rooms.toString());
						intersectRooms.addAll(rooms);
						// Example: column 5 has a flagged group with rooms [1, 2]. Clicking a
						// group with rooms [2, 3] in that column leaves [2] after retainAll, so
						// the click is refused with a toast.
						intersectRooms.retainAll(selectedRooms);
						if (intersectRooms.size() == 0)
							selectedRooms.addAll(rooms);
					}
				}
				if (intersectRooms.size() > 0) {
					Log.d(TAG,
							"intersectRooms: " + intersectRooms.toString());
					status.setFlagged(false);
					Log.d(TAG, "have intersection, stop");
					Toast.makeText(
							RoomStatusGridActivity.this,
							getResources().getString(
									R.string.have_intersection)
									+ getResources().getString(
											R.string.room_have_intersection),
							Toast.LENGTH_SHORT).show();
				} else
					status.setFlagged(status.isFlagged() ? false : true);
			} else {
				status.setFlagged(status.isFlagged() ? false : true);

			}
			dateAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only status 1 cells, and status 3, 4, 7 or 8 cells that belong to this order, reach
	 * onDateClick; taps on other statuses are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckinInfo status = (CheckinInfo) dateAdapter
				.getItem(position);
		Log.d(TAG, "pos: " + position + " status: " + status.getStatus());

		switch ((int) status.getStatus()) {
		case 1:
			onDateClick(status, position);
			break;
		case 3:
		case 4:
		case 7:
		case 8:
			Log.d(TAG,
					"status.getOrid()|mOrderDetail.getOrid() "
							+ status.getOrderId() + "|" + orderDetail.getOrderId());
			if (status.getOrderId() == orderDetail.getOrderId())
				onDateClick(status, position);
			break;
		}
	}

	/**
	 * A child returning 200 triggers a reload of the current window.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
		if (resultCode == 200)
			loadStatus(statusHandler);
	}
}
