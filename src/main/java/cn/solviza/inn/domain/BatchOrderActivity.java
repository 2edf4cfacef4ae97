/*
 * Lets the user pick booking dates on a month calendar and reacts only to dates for which the
 * server reports free rooms or room groups. Each month shown triggers loadMonthCounts, whose
 * countCallback stores the server time, resets the allowed date range and fills
 * availableCountByDate; the calendar receives that map through extraData, and onSelectDate
 * consults it. Tapping a listed date from today on with a positive count toggles it in
 * selectedDates and redraws its background. The next button hands the dates and request mode to
 * AvailableItemListActivity, and a 210 result from there is reported onward as 212. Request value
 * 207 switches counting to room groups.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseFragmentActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.DailyCount;
import cn.solviza.inn.model.DateCount;
import cn.solviza.inn.model.DateCountSummary;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;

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

public class BatchOrderActivity extends BaseFragmentActivity {
	private static final String logTag = BatchOrderActivity.class.getSimpleName();

	/**
	 * Created in onCreate before any callback or response handler can dereference it.
	 */
	private CalendarFragment calendarFragment;

	/**
	 * Cached by getToday from the first serverDate it sees, so later server times don't move it.
	 */
	protected DateTime today;
	NavigationBar navigationBar;
	TextView titleView;
	Button nextButton;

	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private List<DateCount> availabilityList = new ArrayList<DateCount>();

	/**
	 * Zero-based like Calendar.MONTH; Caldroid's one-based months are shifted in onChangeMonth.
	 */
	private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	private int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
	private int fromSource;
	private int requestType;

	// required for call back of calendar
	private HashMap<String, Object> extraData = new HashMap<String, Object>();
	/**
	 * Keys are day DateTime values and values are the DateCount entries from the last response.
	 * The map object itself sits in extraData, so filling it also updates what the calendar was
	 * given.
	 */
	private HashMap<DateTime, Object> availableCountByDate = new HashMap<DateTime, Object>();
	/**
	 * Not cleared when another month loads, so picks from several months accumulate.
	 */
	private ArrayList<DateTime> selectedDates = new ArrayList<DateTime>();

	/**
	 * Starts as device time and is replaced by the server's time on every successful count
	 * response.
	 */
	private Date serverDate = new Date();
	
	private void updateDateBackground(Date date, DateTime dateTime, int availableCount) {
		int resourceActive = R.drawable.off_shelf_bg;
		int resourceSelected = R.drawable.off_shelf_bg_selected;
		int resourceToday = R.drawable.off_shelf_bg_today;
		// set background
		int res;
		if(dateTime.equals(getToday())) {
			res = resourceToday;
		} else {		
			res = resourceActive;
		}
		// Checked last, so selection wins over the today marker; a selected today gets the
		// selected background.
		if((selectedDates != null) && (selectedDates.indexOf(dateTime)!=-1)) {
			res = resourceSelected;
		}
		
		calendarFragment.setBackgroundResourceForDate(res, date);
	}

	// Setup listener
	final CaldroidListener calendarListener = new CaldroidListener() {
		@Override
		public void onSelectDate(Date date, View view) {
			DateTime dateTime = CalendarHelper.convertDateToDateTime(date);
			// Only dates in the last loaded month's map react; every other tap is ignored.
			DateCount availCount = (DateCount) availableCountByDate.get(dateTime);
			if (availCount != null) {
				boolean isBeforeToday = false;
				// Compares against the latest server date, not the value cached by getToday.
				DateTime today = CalendarHelper.convertDateToDateTime(serverDate);
				if(dateTime.compareTo(today) < 0) {
					isBeforeToday = true;
				}
				// Dates with a count of zero can't be picked, even from today on.
				if ((int)availCount.getCount() > 0) {
					calendarFragment.refreshView();
					// toggle the selection of dates from today on
					if(!isBeforeToday) {
						// A second tap on a selected date removes it.
						if(selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
							selectedDates.remove(dateTime);
						}else {
							selectedDates.add(dateTime);	
						}
						calendarFragment.setSelectedDates(selectedDates);
						updateDateBackground(date, dateTime, (int)availCount.getCount());
						
					}
				}
			}
		}

		@Override
		public void onChangeMonth(int month, int year) {
			currentYear = year;
			// Example: Caldroid reports March as 3, which is stored as 2 and passed in that form
			// to loadMonthCounts.
			currentMonth = month-1; // 0-index
			loadMonthCounts(month-1, year);
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}

	};

    /**
     * Rebuilds the map from availabilityList, repaints each listed date, then gives the calendar
     * extraData and the selection. In onCreate the list is still empty, so this only clears the
     * map and passes the empty data along.
     */
    private void refreshDateData() {
        // repeat rendering date backgrounds
        this.availableCountByDate.clear();
        for (DateCount info : availabilityList) {
        	long avail = info.getCount();
        	Date theDate = AppUtils.parseDate(info.getDate(), "yyyy-MM-dd");
        	DateTime dateTime = CalendarHelper.convertDateToDateTime(theDate);
        	if (calendarFragment != null)
    			updateDateBackground(theDate, dateTime, (int)avail);	        
            this.availableCountByDate.put(dateTime, info);
        }
        calendarFragment.setExtraData(extraData);
        calendarFragment.setSelectedDates(selectedDates);
    }

	// get first date in month
    private Date getMonthStart(int month, int year) {
      	// set month/year
		Calendar temp = Calendar.getInstance();
		// Time of day stays at the current time; callers format the result as yyyy-MM-dd, which
		// drops it.
		temp.set(Calendar.MONTH, month);
		temp.set(Calendar.YEAR, year);
		// date range this month
		int fd = temp.getActualMinimum(Calendar.DAY_OF_MONTH);
		temp.set(Calendar.DAY_OF_MONTH, fd);
		return (temp.getTime());
    }
    // get last date in month
    private Date getMonthEnd(int month, int year) {
     	// set month/year; start from day 1 so a shorter month does not roll over
 		Calendar temp = Calendar.getInstance();
 		temp.set(Calendar.DAY_OF_MONTH, 1);
 		temp.set(Calendar.MONTH, month);
 		temp.set(Calendar.YEAR, year);
       	// date range this month
 		int ld = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
 		// Example: month 1 (February) of a leap year has a maximum of 29, so the result is its
 		// 29th.
 		temp.set(Calendar.DAY_OF_MONTH, ld);
 		return (temp.getTime());
   }

    // today by server time, computed once
    protected DateTime getToday() {
    	// Only reached through updateDateBackground, which runs only for dates taken from a count
    	// response after serverDate was replaced, so today comes from the server clock.
    	if(today == null) {
    		today = CalendarHelper.convertDateToDateTime(serverDate);
    	}
    	return today;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		Log.d(logTag, "onCreate");

		
	    Intent intent = getIntent();
	    fromSource = intent.getIntExtra("from", 0);
	    // Passed through unchanged to AvailableItemListActivity.
	    requestType = intent.getIntExtra("request", 0);
		
		setContentView(R.layout.batch_order);
		navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
		nextButton = (Button)findViewById(R.id.next_step);
		titleView = navigationBar.getTitleView();

		navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
		navigationBar.getLeftBtn().setVisibility(View.VISIBLE);

		
		navigationBar.getLeftBtn().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(selectedDates.size() == 0) {
					Toast.makeText(BatchOrderActivity.this, 
							R.string.please_choose_date, Toast.LENGTH_SHORT).show();
					return;
				} 
				Intent intent = new Intent(BatchOrderActivity.this, AvailableItemListActivity.class);
				// Sent as a Serializable ArrayList under "dates", which AvailableItemListActivity
				// reads back.
				intent.putExtra("dates", selectedDates);
				intent.putExtra("request", requestType);
				// The outcome returns through onActivityResult with request code 205.
				startActivityForResult(intent, 205);
			}
			
		});

		titleView.setText(R.string.batch_manual_order);

		extraData.clear();
		// Stores the map itself, so later puts into availableCountByDate show up through
		// extraData.
		extraData.put("_availableItemCountForDateTimeMap", availableCountByDate);
		calendarFragment = new CalendarFragment();
		// After recreation the calendar restores its month and selection from the key written in
		// onSaveInstanceState; otherwise it opens on the current month, one-based hence the +1.
		if(savedInstanceState != null) {
			calendarFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH)+1);
			args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
			args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
			args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
			// Taps on dates outside the min/max range still reach onSelectDate, which applies its
			// own count and past-date checks.
			args.putBoolean(CaldroidFragment.ENABLE_CLICK_ON_DISABLED_DATES, true);
			calendarFragment.setArguments(args);
		}	
		// add data if available
		refreshDateData();
		// Uses the device clock for now; countCallback resets the range from server time.
		updateDateRange();   
		android.support.v4.app.FragmentManager fragMgr = getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction fragTran = fragMgr.beginTransaction();
		fragTran.replace(R.id.calendar, calendarFragment);
		fragTran.commit();
		// Setup Caldroid listener
		calendarFragment.setCaldroidListener(calendarListener);
	}


	void updateDateRange() {
        calendarFragment.setMinDate(serverDate);
        DateTime today = CalendarHelper.convertDateToDateTime(serverDate);
        // allow booking up to 365 days ahead
        DateTime excl = today.plusDays(365);
        Date maxDateTemp = CalendarHelper.convertDateTimeToDate(excl);
        calendarFragment.setMaxDate(maxDateTemp);
	}

	
	void loadMonthCounts(int month, int year) {
		ServerApi.setSecure(this, true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// Month is zero-based, e.g. month 1 of a year gives fromDate on February 1st and toDate on
		// its 28th or 29th.
		params.add(new BasicNameValuePair("fromDate", dateFormat.format(getMonthStart(month, year))));
		params.add(new BasicNameValuePair("toDate", dateFormat.format(getMonthEnd(month, year))));
		
		// 207 requests room groups instead of rooms
		if(requestType == 207) {
			ServerApi.postCmdToInn(this, "order.getEmptyRoomGroupCount", params, countCallback);	
		}else{
			ServerApi.postCmdToInn(this, "order.getEmptyRoomCount", params, countCallback);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v(logTag, "Inside of onRestoreInstanceState");
		// Runs after onCreate and before onResume, so onResume reloads the month that was on
		// screen before recreation.
		currentMonth = savedInstanceState.getInt("currentMonth");
		currentYear = savedInstanceState.getInt("currentYear");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and again on return from AvailableItemListActivity, so counts are
		// refreshed after ordering.
		loadMonthCounts(currentMonth, currentYear);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(logTag, "onSaveInstanceState");
        if (calendarFragment != null) {
            calendarFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
		outState.putInt("currentMonth", currentMonth);
		outState.putInt("currentYear", currentYear);
	}

	/**
	 * On code 1 shows success and closes this screen; otherwise shows the failure text with the
	 * server's msg after a comma. A ret other than "200" shows nothing, and any exception shows
	 * the generic failure.
	 */
	com.loopj.android.http.JsonHttpResponseHandler submitCallback = new JsonResponseHandler(){

		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}
		
		@Override
		public void onFinish() {
			dismissLoading();
		}
		
		@Override
		public void onSuccess(final JSONObject ret) {
			super.onSuccess(ret);
			try{
				if("200".equals(ret.getString("ret"))){
					final JSONObject data = ret.getJSONObject("data");
					if(data.getInt("code") == 1) {
						Toast.makeText(BatchOrderActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						closeActivity();
					}else {
						String msg = data.getString("msg");
						String op = getResources().getString(R.string.operation_failed);
						op += ("," + msg);
						Toast.makeText(BatchOrderActivity.this, op, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(BatchOrderActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();				
				e.printStackTrace();
			}
		} 
	};
	
	/**
	 * Handles replies like submitCallback, except that success reloads the current month's counts
	 * instead of closing.
	 */
	com.loopj.android.http.JsonHttpResponseHandler reloadCallback = new JsonResponseHandler(){

		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}
		
		@Override
		public void onFinish() {
			dismissLoading();
		}
		
		@Override
		public void onSuccess(final JSONObject ret) {
			super.onSuccess(ret);
			try{
				if("200".equals(ret.getString("ret"))){
					final JSONObject data = ret.getJSONObject("data");
					if(data.getInt("code") == 1) {
						Toast.makeText(BatchOrderActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
						
						loadMonthCounts(currentMonth, currentYear);  // reload data to update 
					}else {
						String msg = data.getString("msg");
						String op = getResources().getString(R.string.operation_failed);
						op += ("," + msg);
						Toast.makeText(BatchOrderActivity.this, op, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(BatchOrderActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();				
				e.printStackTrace();
			}
		} 
	};
	
	com.loopj.android.http.JsonHttpResponseHandler countCallback = new JsonResponseHandler(){

		@Override
		public void onStart() {
			showLoading(getResources().getString(R.string.loading));
		}
		
		@Override
		public void onFinish() {
			dismissLoading();
		}
		
		@Override
		public void onSuccess(final JSONObject ret) {
			super.onSuccess(ret);
			try{
				if("200".equals(ret.getString("ret"))){
					final JSONObject data = ret.getJSONObject("data");
					// every response carries the server time, so the date range is updated from it.
					long epoch = ret.getLong("time");
					serverDate = new Date(epoch * 1000);
					updateDateRange();
					
					Log.d(logTag, "time: " + " " + epoch  + " | " + serverDate);
					
					if(data.getInt("code") == 1) {
					    JSONArray dates = data.getJSONArray("list");
					    // Both caches are rebuilt from scratch, so dates of a previously shown
					    // month drop out of the map and ignore taps until that month loads again;
					    // selectedDates keeps them.
					    availabilityList.clear();
					    Calendar c = Calendar.getInstance();
					    availableCountByDate.clear();
				    	for(int i=0; i<dates.length(); i++){
				    		JSONObject dobj = dates.getJSONObject(i);
				    		DateCount info;
				    		// The mode picks the DateCount parser; both results supply a date
				    		// string and a count used the same way below.
				    		if(requestType == 207) {
				    			info = DailyCount.fromJson(dobj);
				    		} else {
				    			info = DateCountSummary.fromJson(dobj);
				    		}
				    		availabilityList.add(info);
				    		c = Calendar.getInstance();
				    		long avail = info.getCount();
				    		Date theDate = AppUtils.parseDate(info.getDate(), "yyyy-MM-dd");
				    		DateTime dateTime = CalendarHelper.convertDateToDateTime(theDate);
				    		if (calendarFragment != null)
				    			updateDateBackground(theDate, dateTime, (int)avail);	
		    				availableCountByDate.put(dateTime, info);
				    	}
				    	// add new data to new list.
				    	calendarFragment.setExtraData(extraData);
				    	// Redraws with the repainted backgrounds and the refilled map.
				    	calendarFragment.refreshView();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(logTag, "requestCode,resultCode: " + requestCode + "," + resultCode);
		// AvailableItemListActivity forwards a 210 from its order screen; this screen reports it
		// onward as 212 and closes, so the chain of screens unwinds.
		if(resultCode == 210) {
			setResult(212);
			closeActivity();			
		}
	}
	
}
