/*
 * Shows a room-status grid in which each row is a room (or a room group) and each column is one of
 * 30 consecutive days. The day cells are kept in one flat list, 30 cells per row in row order.
 * loadStatus rebuilds the column headers for the startDate..endDate window and posts a request.
 * dataHandler then refills the rooms and dayCells lists that the adapters share and refreshes
 * those adapters. Pulling the horizontal scroller pages the window back or forward, and the two
 * top tabs switch between room mode and group mode and reload. Tapping a cell either opens a
 * detail screen or toggles the cell's flag; the bottom buttons gather the flagged cells and send
 * them to the next screen.
 */
package cn.solviza.inn.domain;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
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
import cn.solviza.inn.common.MainFragment;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.common.SlidingMenuActivity;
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

/**
 * The fragment is its own OnTouchListener for the root view and its own OnItemClickListener for
 * taps on day-grid cells.
 */
public class RoomStatusFragment extends MainFragment implements OnTouchListener,OnItemClickListener{
	private static final String TAG = RoomStatusFragment.class.getSimpleName();
	private PullToRefreshHorizontalScrollView horizontalScrollView;
	private PullToRefreshGridView dayGridView;
	private GridView columnHeaderView;
	
	private TextView yearView;
	private TextView titleView;
	
	private DateGridAdapter dayAdapter;
	private RoomListAdapter roomListAdapter;
	private ColumnHeaderAdapter headerAdapter;
	private ListView roomList;
	
	/**
	 * fullDateFormat writes the request's date range, shortDateFormat writes the column labels,
	 * and yearFormat fills yearView.
	 */
	final SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd", Locale.US);
	final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
	
	/**
	 * viewMode holds one of these two values; it picks the request command and which model type
	 * dataHandler puts into dayCells (Voucher in room mode, RoomGroupDay in group mode).
	 */
	private final int roomMode = 1;
	private final int groupMode = 2;
	
	/**
	 * Rebuilt on each attempt to flag a group cell: it collects the room ids of the groups that
	 * already use the same day column.
	 */
	private ArrayList<Long> selectedRoomIds = new ArrayList<Long>();
	
	/**
	 * Rebuilt by the manual-order button, with one RoomAvailability per distinct check-in day.
	 */
	private ArrayList<RoomAvailability> selectedDays = new ArrayList<RoomAvailability>();
	/**
	 * Row-major cell list: index n belongs to rooms.get(n / 30), day column n % 30; for example,
	 * index 65 is row 2, column 5.
	 */
	private List<CheckinInfo> dayCells = new ArrayList<CheckinInfo>();
	/**
	 * One entry per grid row, a Room in room mode or a RoomGroupInfo in group mode, in the same
	 * order as the rows of dayCells.
	 */
	private List<RoomInfo> rooms = new ArrayList<RoomInfo>();
	/**
	 * Thirty single-entry maps, each mapping a day label to a weekday name or to an empty string.
	 */
	private List<HashMap> headerItems = new ArrayList<HashMap>();
	
	private Button registerButton;
	private Button manualOrderButton;
	private LinearLayout bottomBar;
	
	/**
	 * The window is inclusive and always set so that endDate is 29 days after startDate, which
	 * gives the 30 columns.
	 */
	private Date startDate = null;
	private Date endDate = null;
	
	/**
	 * Starts as device time and is replaced by the server's time on each successful response;
	 * DateGridAdapter receives it as its minimum date.
	 */
	private Date serverDate = new Date();
	
	private int viewMode = roomMode;
	
	private TextView topLeftTab, topRightTab;

	private NavigationBar navigationBar;
	
	public RoomStatusFragment(){
		
	}
	
	/**
	 * Set only once, by getToday on the first response, and unchanged by later responses.
	 */
	protected DateTime today;
	
	/**
	 * The device clock's current moment minus one calendar day; used as the first column of the
	 * initial window.
	 */
	public Date getYesterday(){
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}
	
	/**
	 * Calendar handles month and year rollover, so the first day of a month becomes the last day
	 * of the month before.
	 */
	public Date getPreviousDay(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}
	
	/**
	 * interval is a column offset from startDate; that day is shown as the localized "today"
	 * string when it equals today, otherwise as "MM-dd".
	 */
	public String getDayLabel(int interval){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		
		calendar.add(Calendar.DATE, interval);
		
		DateTime thatDay = CalendarHelper.convertDateToDateTime(calendar.getTime());
		
		if(thatDay.equals(today)) return getResources().getString(R.string.today);
		
		return shortDateFormat.format(calendar.getTime());
	}
	
	public Date addDays(Date date, int step){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		calendar.add(Calendar.DATE, +step);
		return calendar.getTime();
	}
	
	/**
	 * Moves back by step calendar days; subtractDays(d, 29) gives the first day of a 30-day window
	 * that ends on d.
	 */
	public Date subtractDays(Date date, int step){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		
		calendar.add(Calendar.DATE, -1 * step);
		return calendar.getTime();
	}

	/**
	 * The adapters wrap the same list objects that dataHandler clears and refills, so they are
	 * created before the first loadStatus call and never replaced.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater
				.inflate(R.layout.room_status_grid, container, false);
		navigationBar = (NavigationBar)rootView.findViewById(R.id.navigation_bar);
		titleView = navigationBar.getTitleView();
		titleView.setText(R.string.room_status);
		
		configureNavBar(navigationBar);
		
		bottomBar = (LinearLayout)rootView.findViewById(R.id.bottomBar);
		registerButton = (Button)bottomBar.findViewById(R.id.bottomButton1);
		manualOrderButton = (Button)bottomBar.findViewById(R.id.bottomButton2);
		
		yearView = (TextView)rootView.findViewById(R.id.yearView);
		columnHeaderView = (GridView)rootView.findViewById(R.id.columnHeaderView);
		horizontalScrollView = (PullToRefreshHorizontalScrollView)rootView.findViewById(R.id.horizontalScrollView);
		dayGridView = (PullToRefreshGridView)rootView.findViewById(R.id.pull_to_refresh_view);
		roomList = (ListView)rootView.findViewById(R.id.roomList);
		
		topLeftTab = (TextView)rootView.findViewById(R.id.nav_top_left);
		topRightTab = (TextView)rootView.findViewById(R.id.nav_top_right);
		
		dayAdapter = new DateGridAdapter(getActivity(), dayCells, serverDate);
		roomListAdapter = new RoomListAdapter(getActivity(), rooms);
		headerAdapter = new ColumnHeaderAdapter(getActivity(), headerItems);
		
		dayGridView.setAdapter(dayAdapter);
		roomList.setAdapter(roomListAdapter);
		columnHeaderView.setAdapter(headerAdapter);
		
		// Consumes every touch so the header can't be scrolled by hand; only the scroll listener
		// below moves it.
		columnHeaderView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          
        } 
		
		// Swallows ACTION_MOVE so the room list can't be dragged on its own; taps still pass
		// through. Its position is driven by the day grid's onScroll.
		roomList.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE) return true;
				return false;
			}
		});
		
		// the column header follows the horizontal scrolling of the day grid
		((ObservableHorizontalScrollView)horizontalScrollView.getRefreshableView()).setScrollViewListener(new OnScrollChangedListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onScrollChanged(ObservableHorizontalScrollView scrollView, int l,
					int t, int oldl, int oldt) {
				// setScrollX is used from API 14 up; older versions use scrollTo with the vertical
				// offset held at 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					columnHeaderView.setScrollX(l);
	            } else {  
	            	columnHeaderView.scrollTo(l, 0);
	            }
			}
		});
		
		// the room list follows the vertical scrolling of the day grid (30 days per row)
		dayGridView.setOnScrollListener(new OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					// headRow is the room row of the first visible cell; for example,
					// firstVisibleItem 95 gives row 3.
					int headRow =  firstVisibleItem / 30;
					int realFirstVisibleItem = firstVisibleItem;
					
					// When the first visible index is at least visibleItemCount, it is reduced
					// modulo that count before it is used as a child index; for example, 150 with
					// 90 visible gives 60, and so row 2.
					if(firstVisibleItem >= visibleItemCount) realFirstVisibleItem = firstVisibleItem % visibleItemCount;
					
					int row =  realFirstVisibleItem / 30;
					
					View v = view.getChildAt(realFirstVisibleItem);
					// The offset is the child's top minus row times (height + 1); if no child sits
					// at that index the offset is 0.
					int offset = ( ( v == null ) ? 0 : ( v.getTop() - (row * (v.getHeight()+1)) ) );
					
					// Aligns the room list's headRow with the grid's pixel offset so the names
					// stay level with their cells.
					roomList.setSelectionFromTop(headRow, offset);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
		});
		
		horizontalScrollView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<HorizontalScrollView>(){

			@Override
			public void onPullDownToRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<HorizontalScrollView> refreshView) {
				// Pages back one full window: the new end is the day before the old start, and the
				// new start is 29 days before that.
				endDate = getPreviousDay(startDate);
				startDate = subtractDays(endDate, 29);
				
				loadStatus(dataHandler);
				((ObservableHorizontalScrollView)horizontalScrollView.getRefreshableView()).fullScroll(View.FOCUS_RIGHT);
			}

			@Override
			public void onPullUpToRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<HorizontalScrollView> refreshView) {
				// Pages forward: the new start is the day after the old end, and the new end is 29
				// days after the new start.
				startDate = addDays(endDate, 1);
				endDate = addDays(startDate, 29);
				
				loadStatus(dataHandler);
				((ObservableHorizontalScrollView)horizontalScrollView.getRefreshableView()).fullScroll(View.FOCUS_LEFT);
			}
	    });
		
		dayGridView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<GridView>(){

			@Override
			public void onRefresh(
					com.handmark.pulltorefresh.library.PullToRefreshBase<GridView> refreshView) {
				// A vertical refresh keeps the same window; only the last-updated label is stamped
				// with the device's current time.
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),
	                    System.currentTimeMillis(), 
	                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				loadStatus(dataHandler);
				
			}
	    });
		
		dayGridView.setOnItemClickListener(this);
		
		// The first window begins yesterday and spans 30 days.
		startDate = getYesterday();
		endDate = addDays(startDate, 29);
		loadStatus(dataHandler);
		
		// viewMode is a field, so if this view is built again for the same fragment instance the
		// tabs show the mode that was last chosen.
		if(viewMode == roomMode){
			topLeftTab.setBackgroundResource(R.drawable.top_bar_left_btn_s);
			topRightTab.setBackgroundResource(R.drawable.top_bar_right_btn_n);
			topLeftTab.setTextColor(getResources().getColor(R.color.text_selected));
			topRightTab.setTextColor(getResources().getColor(R.color.text_normal));
		} else {
			topLeftTab.setBackgroundResource(R.drawable.top_bar_left_btn_n);
			topRightTab.setBackgroundResource(R.drawable.top_bar_right_btn_s);
			topLeftTab.setTextColor(getResources().getColor(R.color.text_normal));
			topRightTab.setTextColor(getResources().getColor(R.color.text_selected));
		}
		topLeftTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only when the mode changes; tapping the tab that is already selected does
				// nothing.
				if(viewMode == groupMode){
					topLeftTab.setBackgroundResource(R.drawable.top_bar_left_btn_s);
					topRightTab.setBackgroundResource(R.drawable.top_bar_right_btn_n);
					
					topLeftTab.setTextColor(getResources().getColor(R.color.text_selected));
					topRightTab.setTextColor(getResources().getColor(R.color.text_normal));
					
					viewMode = roomMode;
					
					loadStatus(dataHandler);
				}
			}
		});
		
		topRightTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switches to group mode; the reload replaces the grid with RoomGroupDay cells.
				if(viewMode == roomMode){
					topLeftTab.setBackgroundResource(R.drawable.top_bar_left_btn_n);
					topRightTab.setBackgroundResource(R.drawable.top_bar_right_btn_s);
					
					topLeftTab.setTextColor(getResources().getColor(R.color.text_normal));
					topRightTab.setTextColor(getResources().getColor(R.color.text_selected));
					
					viewMode = groupMode;
					
					loadStatus(dataHandler);
				}
			}
		});
		
		// Builds an OrderDetail from the flagged cells: prices and earnest are summed, and each
		// cell becomes a RoomGroup or RoomBooking filed under its check-in date string.
		registerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), RegistrationActivity.class);
				
				OrderDetail orderDetail = new OrderDetail();
				
				double price = 0;
				double earnest = 0;
				
				int index = 0;
				for (CheckinInfo dayCell : dayCells) {
					if (dayCell.isFlagged()) {
						// The row index maps the cell back to its room or group, whose name goes
						// onto the new entry.
						int row = index / 30;
						RoomInfo target = rooms.get(row);
						String day = dayCell.getCheckInDate();
						
						RoomBase room = null;
						
						if (dayCell instanceof RoomGroupDay) {
							// setBlockBook is set per flagged cell; one load holds a single cell
							// type, so every flagged cell sets the same value.
							orderDetail.setBlockBook(true);
							price += ((RoomGroupDay) dayCell).getPrice();
							earnest += ((RoomGroupDay) dayCell).getEarnest();
							
							RoomGroup group = new RoomGroup();
							group.setEnabled(true);
							group.setGoodsId(String.valueOf(((RoomGroupDay) dayCell).getId()));
							group.setRoomName(target.getName());
							group.setPrice(((RoomGroupDay) dayCell).getPrice());
							group.setEarnest(((RoomGroupDay) dayCell).getEarnest());
							room = group;
						} else if(dayCell instanceof Voucher){
							orderDetail.setBlockBook(false);
							
							price += ((Voucher) dayCell).getMoney();
							earnest += ((Voucher) dayCell).getEarnest();
							
							RoomBooking booking = new RoomBooking();
							booking.setEnabled(true);
							booking.setGoodsId(String.valueOf(((Voucher) dayCell).getGoodsId()));
							booking.setRoomName(target.getName());
							
							booking.setPrice(((Voucher) dayCell).getMoney());
							booking.setEarnest(((Voucher) dayCell).getEarnest());
							
							room = booking;
						}
						
						// Cells on the same date share one list in the room-detail map; a new date
						// starts a new list.
						if(orderDetail.getRoomDetail().containsKey(day)){
							orderDetail.getRoomDetail().get(day).add(room);
						} else {
							// This local list shadows the rooms field only inside this block;
							// target was already read from the field above.
							ArrayList<RoomBase> rooms = new ArrayList<RoomBase>();
							rooms.add(room);
							orderDetail.getRoomDetail().put(day, rooms);
						}
					}
					index++;
				}
				
				orderDetail.setFromRoomStatus(true);
				orderDetail.setTotalMoney(price);
				orderDetail.setEarnest(earnest);
				
				intent.putExtra("orderdetail", orderDetail);
				// Passes 205 in room mode and 207 in group mode, always with request code 206.
				intent.putExtra("request", ((viewMode == roomMode) ? 205 : 207));
				startActivityForResult(intent, 206);
			}
		});
		
		manualOrderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Walks the cells the same way as the register button but groups them by calendar
				// day into selectedDays and also collects the goods ids.
				Intent intent = new Intent(getActivity(), SetManualOrderActivity.class);
				ArrayList<String> selectedGoods = new ArrayList<String>();
				
				// selectedDays is a field, so it is cleared first to drop the entries from the
				// last tap.
				selectedDays.clear();
				
				double price = 0;
				double earnest = 0;
				
				int index = 0;
				for (CheckinInfo dayCell : dayCells) {
					if (dayCell.isFlagged()) {
						int row = index / 30;
						
						RoomInfo target = rooms.get(row);
						
						final Date date = AppUtils.parseDate(dayCell.getCheckInDate(), "yyyy-MM-dd");
						DateTime dt = CalendarHelper.convertDateToDateTime(date);
						
						RoomBase room = null;
						if (dayCell instanceof RoomGroupDay) {
							
							selectedGoods.add(String.valueOf(((RoomGroupDay) dayCell).getId()));
							price += ((RoomGroupDay) dayCell).getPrice();
							earnest += ((RoomGroupDay) dayCell).getEarnest();
							
							RoomGroup group = new RoomGroup();
							group.setEnabled(true);
							group.setGoodsId(String.valueOf(((RoomGroupDay) dayCell).getId()));
							group.setRoomName(target.getName());
							group.setPrice(((RoomGroupDay) dayCell).getPrice());
							group.setEarnest(((RoomGroupDay) dayCell).getEarnest());
							room = group;
						} else if(dayCell instanceof Voucher){
							selectedGoods.add(String.valueOf(((Voucher) dayCell).getGoodsId()));
							
							price += ((Voucher) dayCell).getMoney();
							earnest += ((Voucher) dayCell).getEarnest();
							
							RoomBooking booking = new RoomBooking();
							booking.setEnabled(true);
							booking.setGoodsId(String.valueOf(((Voucher) dayCell).getGoodsId()));
							booking.setRoomName(target.getName());
							
							booking.setPrice(((Voucher) dayCell).getMoney());
							booking.setEarnest(((Voucher) dayCell).getEarnest());
							
							room = booking;
						}
						
						boolean found = false;
						RoomAvailability av = null;
						
						Log.d(TAG, "items: " + selectedDays.size());
						// Linear search by DateTime equality; for example, flagged cells
						// roomA/day1, roomB/day1 and roomA/day2 give two entries, the first
						// holding two rooms.
						for (RoomAvailability item : selectedDays) {
							if(CalendarHelper.convertDateToDateTime(item.date).equals(dt)){
								found = true;
								av = item;
								break;
							}
						}
						
						if(!found){
							av = new RoomAvailability();
							av.date = date;
						}
						
						av.rooms.add(room);
						
						// A new entry is added only after its first room, so no entry is ever
						// empty.
						if(!found)
							selectedDays.add(av);
					}
					index++;
				}
				
				intent.putExtra("items", selectedDays);
				intent.putStringArrayListExtra("selectedGoods", selectedGoods);
				intent.putExtra("totalPrice", price);
				intent.putExtra("totalEarnest", earnest);
				
				intent.putExtra("request", ((viewMode == roomMode) ? 205 : 207));
				startActivityForResult(intent, 206);
			}
		});
		
		return rootView;
	}
	
	/**
	 * Reads startDate, endDate and viewMode, so callers update those fields first. The header list
	 * is changed here, but the adapters are only notified when dataHandler finishes.
	 */
	void loadStatus(com.loopj.android.http.JsonHttpResponseHandler handler){
		yearView.setText(yearFormat.format(startDate));
		
		headerItems.clear();
		
		DateTime beginDT = CalendarHelper.convertDateToDateTime(startDate);

		// one header per day; weekends also show the weekday name
		for(int i = 0; i <= 29; i++){
			HashMap<String, String> columnHeader = new HashMap<String, String>();
			
			String weekday = "";
			
			int weekDay = beginDT.getWeekDay();
			
			// Only Saturday and Sunday get a weekday name, formatted as "WWW" in the device's
			// default locale.
			if(CaldroidFragment.SUNDAY == weekDay || CaldroidFragment.SATURDAY == weekDay) weekday = beginDT.format("WWW", java.util.Locale.getDefault()); 

			columnHeader.put(getDayLabel(i), weekday);
			
			headerItems.add(columnHeader);
			
			beginDT = beginDT.plusDays(1);
			
		}
		
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		
		// The mode picks which status command the gateway receives; the date range is the same for
		// both.
		if(viewMode == roomMode)
			params.put("cmd", "status_v2.getAllRoomStatus");
		else
			params.put("cmd", "status_v2.getAllRoomGroupStatus");
		
		params.put("starttime", fullDateFormat.format(startDate));
		params.put("stoptime", fullDateFormat.format(endDate));
		
		ServerApi.postToInnGateway(getActivity(), params, handler);
	}
	
	/**
	 * Shared by every load, so the tabs, pull refreshes, activity results and the first load all
	 * go through the same parsing.
	 */
	com.loopj.android.http.JsonHttpResponseHandler dataHandler = new JsonResponseHandler() {
		
		@Override
		public void onStart(){
			((SlidingMenuActivity)getActivity()).showLoading(getResources().getString(R.string.loading));
		}
		
		@Override
		public void onFinish(){
			// The activity can be gone by the time the response arrives, so it is checked before
			// the loading indicator is dismissed.
			SlidingMenuActivity activity = ((SlidingMenuActivity)getActivity());
			if(activity != null)
				activity.dismissLoading();
			
			// Both pull-to-refresh views are completed, whichever one started the request.
			dayGridView.onRefreshComplete();
			horizontalScrollView.onRefreshComplete();
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				int ret = response.optInt("ret");
				long time = response.optLong("time");
				JSONObject data = response.optJSONObject("data");

				// "time" is in seconds and is turned into milliseconds; if it is missing, optLong
				// yields 0.
				serverDate = new Date(time*1000);

				// The adapter's minimum date follows the server time of the latest response.
				dayAdapter.minDate = serverDate;
				
				getToday();
				
				// Data is handled only when ret is 200 and "data" is present; if code is not 1 the
				// lists stay as they were, but the bottom bar is still hidden and the adapters are
				// still notified.
				if(200 == ret){
					if (null != data) {
						int code = data.optInt("code");
						if (1 == code) {
							JSONArray list = data.optJSONArray("list");
							
							// Clearing both lists drops every flag from the earlier load, which
							// fits the bottom bar being hidden below.
							dayCells.clear();
							rooms.clear();
							
							if(viewMode == roomMode){
								// Each item adds one row to rooms and then its days in order; this
								// keeps the row-major layout, and the n / 30 arithmetic elsewhere
								// assumes 30 days per item.
								for (int i = 0; i < list.length(); i++) {
									JSONObject item = list.optJSONObject(i);
									
									JSONObject roomJson = item.optJSONObject("room");
									Room room = Room.fromIdJson(roomJson);

									rooms.add(room);
									
									JSONArray days = item.optJSONArray("days");
									for(int j = 0; j < days.length(); j++){
										Voucher day = Voucher.fromJson(days.optJSONObject(j));
										dayCells.add(day);
									}
								}
							}
							else
							{
								for (int i = 0; i < list.length(); i++) {
									JSONObject item = list.optJSONObject(i);
									
									JSONObject roomJson = item.optJSONObject("roomgroup");
									RoomGroupInfo group = RoomGroupInfo.fromJson(roomJson);

									rooms.add(group);
									
									JSONArray days = item.optJSONArray("days");
									for(int j = 0; j < days.length(); j++){
										RoomGroupDay groupDay = RoomGroupDay.fromJson(days.optJSONObject(j));
										
										dayCells.add(groupDay);
									}
								}
							}
						}
						
						bottomBar.setVisibility(View.GONE);
						
						headerAdapter.notifyDataSetChanged();
						roomListAdapter.notifyDataSetChanged();
						dayAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * today is set from serverDate only while it is still null.
	 */
	protected DateTime getToday(){
		if(today == null)
			today = CalendarHelper.convertDateToDateTime(serverDate);
		
		return today;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The root view gets this fragment as its touch listener, whose onTouch returns true, so
		// touches that reach the root stop there.
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "pos: " + position);
		CheckinInfo item = (CheckinInfo)dayAdapter.getItem(position);
		
		// Cells are handled by status: 3 to 8 open the order, 9 and 10 open the registration, 1
		// toggles selection, and any other value is ignored.
		switch ((int)item.getStatus()) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// An order is opened only when the cell has a positive order id.
			if (item.getOrderId() > 0) {
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("orid", item.getOrderId());
				intent.putExtra("status", (int)item.getStatus());
				
				intent.putExtra("from", 1);
				
				startActivityForResult(intent, 1);

				getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
			break;
		case 9:
		case 10:
		{
			Intent intent = new Intent(getActivity(), RegistrationInfoActivity.class);
			intent.putExtra("checkin_id", item.getCheckinId());
			intent.putExtra("status", item.getStatus());
			
			startActivityForResult(intent, 1);
			
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
			break;
		case 1:
			// days before the server's today cannot be selected
			if(CalendarHelper.convertDateToDateTime(AppUtils.parseDate(item.getCheckInDate(), "yyyy-MM-dd")).compareTo(CalendarHelper.convertDateToDateTime(serverDate)) < 0){
				
			} else {
				boolean showBottomBar = false;
				// Group cells are checked for room overlap with other groups already taken on the
				// same day; room-mode cells go to the plain toggle below.
				if(item instanceof RoomGroupDay) {
					// Unflagging needs no check; the bar is updated here, and the break leaves the
					// switch early.
					if(item.isFlagged()) {
						item.setFlagged(false);
						
						boolean bottomBarShown = false;
						for (CheckinInfo dayCell : dayCells) {
							if(dayCell.isFlagged()){
								bottomBarShown = true;
								break;
							}
						}
						bottomBar.setVisibility(bottomBarShown ? View.VISIBLE : View.GONE);
						
						dayAdapter.notifyDataSetChanged();
						break;
					} else {
						ArrayList<Long> intersectRooms = new ArrayList<Long>();
						//多选的到多余的房间
						selectedRoomIds.clear();
						
						int n = 0;
						for (CheckinInfo dayCell : dayCells) {
							// Counts the cells that are flagged or whose status is strictly
							// between 3 and 10. Those in the clicked column add their group's room
							// ids; the clicked cell itself is still unflagged with status 1, so it
							// adds nothing.
							if (dayCell.isFlagged() || (dayCell.getStatus() > 3 && dayCell.getStatus() < 10)) {
								String day = dayCell.getCheckInDate();
								int row = n / 30;
								int column = n % 30;
								
								if(position % 30 == column){
									Log.d(TAG, "row, column: " + row + ", " + column );
									RoomInfo room = rooms.get(row);
									
									if(room instanceof RoomGroupInfo){
										ArrayList<Long> roomIdsInGroup = ((RoomGroupInfo)room).getRoomIds();
										selectedRoomIds.addAll(roomIdsInGroup);
									}
								}
							}
							n++;
						}
						
						Log.d(TAG, "selectedRoomsInGroup.size: " + selectedRoomIds.size());
						Log.d(TAG, "selectedRoomsInGroup: " + selectedRoomIds.toString());
						
						if(selectedRoomIds.size() > 0){
							RoomInfo target = rooms.get(position/30);
							
							Log.d(TAG, "current click row, column " + position / 30 + ", " + position % 30);
							
							if(target instanceof RoomGroupInfo){
								ArrayList<Long> currentSelect = ((RoomGroupInfo)target).getRoomIds();
								
								Log.d(TAG, "rooms " + currentSelect.toString());
								
								// intersectRooms keeps only the clicked group's rooms that are
								// already used in this column; for example, group {1,2} against an
								// already flagged group {2,3} leaves {2}.
								intersectRooms.addAll(currentSelect);
								intersectRooms.retainAll(selectedRoomIds);
								
								// With no overlap, the clicked group's ids join selectedRoomIds.
								if(intersectRooms.size() == 0)
									selectedRoomIds.addAll(currentSelect);
								
							}
						}
						
						// An overlap refuses the selection: the cell stays unflagged and a toast
						// explains why.
						if(intersectRooms.size() > 0){
							Log.d(TAG, "intersectRooms: " + intersectRooms.toString());
							
							item.setFlagged(false);
							
							showBottomBar = false;
							for (CheckinInfo dayCell : dayCells) {
								if(dayCell.isFlagged()){
									showBottomBar = true;
									break;
								}
							}
							Log.d(TAG, "have intersection, stop");
							
							String toastMsg = getResources().getString(R.string.have_intersection) +
									getResources().getString(R.string.room_have_intersection);
							Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
						} else {
							// No overlap, so the flag is toggled.
							item.setFlagged(!item.isFlagged());
							
							showBottomBar = false;
							for (CheckinInfo dayCell : dayCells) {
								if(dayCell.isFlagged()){
									showBottomBar = true;
									break;
								}
							}
						}
					}
					
				}
				else {
					// Room-mode cells toggle with no overlap check.
					item.setFlagged(!item.isFlagged());
					
					showBottomBar = false;
					for (CheckinInfo dayCell : dayCells) {
						if(dayCell.isFlagged()){
							showBottomBar = true;
							Log.d(TAG, "showBottomBar " + showBottomBar);
							break;
						}
					}
					
				}
				// The bottom bar shows while any cell is flagged.
				bottomBar.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
				
				dayAdapter.notifyDataSetChanged();
			}
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode,resultCode: " + requestCode + "," + resultCode);
		if (200 == resultCode) {
			loadStatus(dataHandler);
		}
	}
}
