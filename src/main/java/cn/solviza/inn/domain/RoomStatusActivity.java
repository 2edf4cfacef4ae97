/*
 * Shows one room's per-day statuses from the server on a month calendar and lets the user act on a
 * single day. onCreate reads the intent extras, builds the price-adjust dialog and the calendar
 * fragment, and shares statusByDate with the fragment through extraData. onResume, each month
 * swipe and each successful batch call run loadRoomStatus. Its callback refills checkInList and
 * statusByDate, repaints each day and sets the shelve button. When `from` is 3 or 4, taps toggle
 * days in selectedDates and the right button posts an order change. Otherwise taps open an
 * operation list, registration info or order details.
 */
package cn.solviza.inn.domain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.Voucher;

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

/**
 * The room status calendar.
 */
public class RoomStatusActivity extends BaseFragmentActivity {
    private static final String TAG = RoomStatusActivity.class.getSimpleName();

    NavigationBar navigationBar;

    TextView titleView;

    Button shelveButton;

    /**
     * Pattern yyyy-MM-dd with Locale.US, so digits do not depend on the device locale. It formats
     * request parameters, dialog titles and the order dates, and it parses selectedDateText back
     * into a Date.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    /**
     * Comes from the "room" extra, and onActivityResult replaces it on result 201. When it is
     * null, roomId stays 0 and roomName stays null.
     */
    private Room room = null;

    /**
     * Set only when an item in the day operation list is clicked. sendBatchAdjust casts it to
     * Voucher to read the goods id.
     */
    private CheckinInfo selectedStatus = null;

    /**
     * Recomputed on every status load: true when any day in the response has status 0. It picks
     * both the label and the command of the shelve button.
     */
    private boolean onShelve = false;

    /**
     * Zero-based like Calendar.MONTH, while Caldroid reports months as 1 to 12. Both fields are
     * saved and restored across recreation.
     */
    private int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    private int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

    // the parsed room statuses
    private List<CheckinInfo> checkInList;

    /**
     * Passed to the fragment with setExtraData. It holds statusByDate under
     * "_roomStatusForDateTimeMap", so the fragment sees the same map instance that the load
     * callback clears and refills.
     */
    private HashMap<String,  Object> extraData = new HashMap<String,  Object>();

    // the date to status mapping
    private HashMap<DateTime, Object> statusByDate = new HashMap<DateTime, Object>();

    /** Caldroid */
    private CalendarFragment calendar;

    /**
     * Filled lazily from serverDate by getToday and kept after that.
     */
    protected DateTime today;

    /**
     * The days chosen in date-picking mode. onCreate seeds it from orderDates, and
     * setDateBackground checks it to use the selected colors.
     */
    private ArrayList<DateTime> selectedDates = new ArrayList<DateTime>();

    /**
     * Holds device time until the first load, then the server's "time" value. It is the calendar's
     * minimum date and the reference for the past-day check.
     */
    private Date serverDate = new Date();

    /**
     * Sent as "roid" when loading statuses. It stays 0 when no room extra was given.
     */
    private long roomId;

    private String roomName;

    /**
     * Intent extra "from". Values 3 and 4 switch taps and the right button to order-date picking.
     * Value 3 also hides the shelve button and changes the title.
     */
    private int from;

    private long orderId;

    private int request;

    /**
     * Compared with the room's id in onCreate to decide whether orderDates are preselected.
     */
    private long intentRoomId;

    /**
     * The order's dates from the "orderdates" extra. Their count limits how many days may be
     * selected and how many must be chosen before saving.
     */
    List<Date> orderDates;

    /**
     * The next four fields are views of the adjust-price dialog. They are built once in
     * createAdjustDialog, before any tap can show the dialog.
     */
    private LinearLayout adjustLayout;

    private EditText priceInput;

    private EditText earnestInput;

    private TextView dateText;

    private AlertDialog adjustDialog;

    /**
     * The yyyy-MM-dd text of the day last acted on. It is shown in the adjust dialog, and
     * openManualOrder parses it back to find that day's status.
     */
    String selectedDateText;

    final CaldroidListener caldroidListener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            // Converted the same way as the statusByDate keys, so the lookup matches. Days with no
            // status entry ignore the tap.
            DateTime dateForDateTime = CalendarHelper.convertDateToDateTime(date);
            final CheckinInfo baseStatus = (CheckinInfo) statusByDate.get(dateForDateTime);

            if (baseStatus != null) {
                final CheckinInfo status = baseStatus;
                Log.d(TAG, "baseStatus: "+baseStatus.toString()+": "+baseStatus.getStatus());
                DateTime dateTime = CalendarHelper.convertDateToDateTime(date);
                // Both sides go through the same conversion, so the server's current day compares
                // as 0 and counts as not past. Disabled past days still reach here because clicks
                // on disabled dates are enabled.
                boolean isPast = dateTime.compareTo(CalendarHelper.convertDateToDateTime(serverDate)) < 0;
                if (from == 3 || from == 4) {  // opened from a detail screen
                    Log.v(TAG, "from detail");
                    // In date-picking mode, only status 1 and 7 days that are not past change the
                    // selection. Every other status leaves it unchanged.
                    switch((int)status.getStatus()) {
                        case 7:
                        case 1:
                            if (!isPast) {
                                DateTime previousDateTime = null;
                                // Tapping a day that is already selected deselects it.
                                if (selectedDates != null && selectedDates.indexOf(dateTime) != -1 ) {
                                    selectedDates.remove(dateTime);
                                } else {
                                    // delete previous selected date if there is
                                    if (orderDates != null) {
                                        // For a one-date order, a new tap replaces the old choice.
                                        // Example: the 5th is selected and the 8th is tapped, so
                                        // the 5th is cleared and repainted and the 8th is added.
                                        if (orderDates.size() == 1) {
                                            if (selectedDates != null && selectedDates.size() > 0) {
                                                previousDateTime = selectedDates.get(0);
                                            }
                                            selectedDates.clear();
                                        } else if (orderDates.size() > 1) {
                                            // For a multi-date order that already has all its days
                                            // chosen, this break leaves the switch without adding
                                            // the day. Example: 3 order dates and 3 selected means
                                            // a fourth tap shows the toast.
                                            if (selectedDates != null && selectedDates.size() == orderDates.size()) {
                                                Toast.makeText(RoomStatusActivity.this, R.string.need_to_unselected_previous_dates, Toast.LENGTH_SHORT).show();
                                                break;
                                            }
                                        }
                                    }
                                    // Repainted after the clear, so setDateBackground no longer
                                    // finds it in selectedDates. It uses the tapped day's status
                                    // for the color index.
                                    if (previousDateTime != null) {
                                        Date previousDate = CalendarHelper.convertDateTimeToDate(previousDateTime);
                                        setDateBackground(previousDate, previousDateTime, (int) status.getStatus());
                                    }
                                    selectedDates.add(dateTime);
                                }
                                // Pushes the selection to the fragment and repaints the tapped day
                                // before refreshView redraws the grid.
                                calendar.setSelectedDates(selectedDates);
                                setDateBackground(date, dateTime, (int)status.getStatus());
                                calendar.refreshView();
                            }
                            break;
                        case 0:
                        case 2:
                            break;
                        case 9:
                        case 10:
                            break;
                        default:
                            // Statuses above 2 only log here. The order-id comparison has no
                            // effect beyond the log line.
                            if (status.getStatus() > 2) {
                                Log.v(TAG, "order_id: "+orderId);
                                if (orderId == status.getOrderId()) {
                                    Log.v(TAG, "date within the current order");
                                }
                            }
                            break;
                    }
                } else {
                    // Outside date-picking mode, only Voucher entries react. Entries from loads
                    // are always Voucher.
                    if (status instanceof Voucher) {
                        switch ((int) status.getStatus()) {
                            // Status 0 and status 1 days that are not past show their own
                            // operation list. The clicked index goes to handleDateOperation
                            // together with the status.
                            case 0:
                                if (!isPast) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RoomStatusActivity.this);
                                    builder.setTitle(getResources().getString(R.string.pick_operation) + dateFormat.format(date))
                                            .setItems(R.array.day_operation_0, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    selectedStatus = status;
                                                    handleDateOperation(which, date, (int) status.getStatus());
                                                }
                                            });
                                    builder.create();
                                    builder.show();
                                }
                                break;
                            case 1:
                                if (!isPast) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RoomStatusActivity.this);
                                    builder.setTitle(getResources().getString(R.string.pick_operation) + dateFormat.format(date))
                                            .setItems(R.array.day_operation_1, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    selectedStatus = status;
                                                    handleDateOperation(which, date, (int) status.getStatus());
                                                }
                                            });
                                    builder.create();
                                    builder.show();
                                }
                                break;
                            case 2:
                                Toast.makeText(getApplicationContext(), R.string.whole_sale_only, Toast.LENGTH_SHORT).show();
                                break;
                            // Opens registration info with request code 1. onActivityResult acts
                            // only on request code 200, so this result just reaches the
                            // superclass.
                            case 9:
                            case 10:
                                Intent intent = new Intent(RoomStatusActivity.this, RegistrationInfoActivity.class);
                                intent.putExtra("checkin_id", status.getCheckinId());
                                intent.putExtra("status", status.getStatus());
                                startActivityForResult(intent, 1);
                                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                break;
                            default:
                                // Every remaining status above 2 opens the order detail screen
                                // with from set to 1.
                                if (status.getStatus() > 2) {
                                    Intent intent2 = new Intent(RoomStatusActivity.this, OrderDetailActivity.class);
                                    intent2.putExtra("orid", status.getOrderId());
                                    intent2.putExtra("status", (int) status.getStatus());
                                    intent2.putExtra("from", 1);
                                    startActivity(intent2);
                                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                }
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public void onChangeMonth(int month, int year) {
            currentYear = year;
            // Caldroid months run from 1 to 12. Example: month 3 becomes currentMonth 2, which
            // Calendar treats as March, and that month is loaded.
            currentMonth = month - 1;
            loadRoomStatus(currentMonth, currentYear);
        }

        @Override
        public void onLongClickDate(Date date, View view) { // not used here

        }

        @Override
        public void onCaldroidViewCreated() {

        }

    };

    /**
     * For status 0, every list item opens the adjust dialog. For other statuses, index 0 opens a
     * manual order, index 1 opens the adjust dialog, and any other index does nothing.
     */
    void handleDateOperation(int which, Date date, int bookingStatus) {
        selectedDateText = dateFormat.format(date);
        if (bookingStatus == 0) {
            dateText.setText(selectedDateText);
            adjustDialog.show();
        } else {
            switch (which) {
                case 0:
                    openManualOrder();
                    break;
                case 1:
                    dateText.setText(selectedDateText);
                    adjustDialog.show();
                    break;
            }
        }
    }

    /**
     * Posts of order.changeOrder report here. A "200" ret with code 1 sets result 210 and closes
     * the screen. Another code shows the server's msg. Any exception shows a generic failure. Any
     * other ret shows nothing.
     */
    com.loopj.android.http.JsonHttpResponseHandler changeOrderCallback = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {

                // ret is compared as text. org.json's getString also turns a numeric 200 into
                // "200".
                if ("200".equals(response.getString("ret"))) {
                    JSONObject dataObj = response.getJSONObject("data");
                    if (dataObj.getInt("code") == 1) {
                        Toast.makeText(RoomStatusActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
                        setResult(210);
                        closeActivity();
                    } else {
                        String errorMsg = dataObj.getString("msg");
                        String result = getResources().getString(R.string.operation_failed) + ","
                                + errorMsg;
                        Toast.makeText(RoomStatusActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(RoomStatusActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives batch price and shelve results. opt lookups mean missing keys never throw. On code
     * 1 the current month is reloaded so the day colors reflect the change.
     */
    com.loopj.android.http.JsonHttpResponseHandler batchCallback = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                Log.d(TAG, "response: "+response.toString(2));
            } catch (JSONException e) {}
            // optInt also converts a string "200", so both forms pass. A missing or unparsable ret
            // gives 0 and the failure toast.
            if (200 == response.optInt("ret")) {
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null && 1 == dataObj.optInt("code")) {
                    Toast.makeText(RoomStatusActivity.this, R.string.operation_success, Toast.LENGTH_SHORT).show();
                    loadRoomStatus(currentMonth, currentYear);
                } else {
                    // When data is absent, the toast text ends with a bare comma.
                    String errorMsg = dataObj == null ? "" : dataObj.optString("msg");
                    String result = getResources().getString(R.string.operation_failed) + ","
                            + errorMsg;
                    Toast.makeText(RoomStatusActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(RoomStatusActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Parses a month of statuses into checkInList and statusByDate, repaints the days and updates
     * the shelve button. Nothing changes unless ret is "200". The server time and date range
     * update even when code is not 1.
     */
    com.loopj.android.http.JsonHttpResponseHandler roomStatusCallback = new JsonResponseHandler() {
        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                if ("200".equals(response.getString("ret"))){
                    JSONObject dataObj = response.getJSONObject("data");
                    long serverTime = response.getLong("time");
                    // The server time is in seconds and Date needs milliseconds. Example: 86400
                    // becomes 86,400,000.
                    serverDate = new Date(serverTime*1000);
                    updateDateRange();
                    Log.d(TAG, "time:  "+serverTime+" | "+serverDate);
                    if (dataObj.getInt("code") == 1) {
                        JSONArray dataArray = dataObj.getJSONArray("roomstatus");
                        // Both collections are cleared first, so days from the previously shown
                        // month do not linger. onShelve starts false and is set by any status 0
                        // day.
                        checkInList.clear();
                        Calendar cal = Calendar.getInstance();
                        statusByDate.clear();
                        onShelve = false;
                        for (int i = 0; i < dataArray.length(); i++) {
                            Voucher vInfo = Voucher.fromJson(dataArray.getJSONObject(i));
                            if (vInfo != null && vInfo.getStatus() == 0) {
                                onShelve = true;
                            }
                            checkInList.add(vInfo);
                            cal = Calendar.getInstance();
                            long status = vInfo.getStatus();
                            Date date = AppUtils.parseDate(vInfo.getCheckInDate(), "yyyy-MM-dd");
                            DateTime dateForDateTime = CalendarHelper.convertDateToDateTime(date);
                            if (calendar != null) {
                                setDateBackground(date, dateForDateTime, (int)status);
                            }
                            statusByDate.put(dateForDateTime, vInfo);
                        }
                        // Re-handing extraData and calling refreshView makes the fragment redraw
                        // with the new map and backgrounds.
                        calendar.setExtraData(extraData);
                        calendar.refreshView();

                        // The shelve button appears after the first successful load and only when
                        // `from` is not 3. Its text and red or normal background follow onShelve.
                        if (from != 3) {
                            shelveButton.setVisibility(View.VISIBLE);
                            if (onShelve) {
                                shelveButton.setText(R.string.on_shelve);
                                shelveButton.setBackgroundResource(R.drawable.btn_bg);
                            } else {
                                shelveButton.setText(R.string.off_shelve);
                                shelveButton.setBackgroundResource(R.drawable.btn_bg_red);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Picks the day's drawable from a typed array indexed by status. The today array is used for
     * the server's current day, and the selected array replaces either when the day is in
     * selectedDates. The fallback drawable applies when that entry holds no resource. Example:
     * status 1 on a selected day uses entry 1 of room_status_color_selected.
     */
    private void setDateBackground(Date date, DateTime dateForDateTime, int status) {
        TypedArray ta = null;
        int drawableId = 0;
        if (dateForDateTime.equals(getToday())) {
            ta = getResources().obtainTypedArray(R.array.room_status_color_today);
            drawableId = ta.getResourceId(status, R.drawable.off_shelf_bg_today);
        } else {
            ta = getResources().obtainTypedArray(R.array.room_status_color);
            drawableId = ta.getResourceId(status, R.drawable.off_shelf_bg);
        }
        if (selectedDates != null && selectedDates.indexOf(dateForDateTime) != -1) {
            ta = getResources().obtainTypedArray(R.array.room_status_color_selected);
            drawableId = ta.getResourceId(status, R.drawable.off_shelf_bg_today);
        }
        if (ta != null) {
            calendar.setBackgroundResourceForDate(drawableId, date);
            ta.recycle();
        }
    }

    /**
     * Rebuilds statusByDate and the day colors from checkInList without a network call. In
     * onCreate the list is still empty, so this only clears the map and hands extraData and the
     * preselected dates to the fragment.
     */
    private void refreshCalendarData() {
        statusByDate.clear();
        for (CheckinInfo vInfo : checkInList) {
            long status = vInfo.getStatus();
            Date date = AppUtils.parseDate(vInfo.getCheckInDate(), "yyyy-MM-dd");
            DateTime dateForDateTime = CalendarHelper.convertDateToDateTime(date);
            if (calendar != null) {
                setDateBackground(date, dateForDateTime, (int)status);
            }
            statusByDate.put(dateForDateTime, vInfo);
        }
        calendar.setExtraData(extraData);
        calendar.setSelectedDates(selectedDates);
    }

    /**
     * Month is zero-based. The time of day stays at the current clock, and only the date part is
     * used after formatting.
     */
    private Date getMonthStart(int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Setting day 1 first makes getActualMaximum measure the requested month. Example: month 1 in
     * a leap year gives day 29.
     */
    private Date getMonthEnd(int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Cached on first use, so later changes to serverDate do not move the highlighted current day.
     */
    protected DateTime getToday() {
        if (today == null) {
            today = CalendarHelper.convertDateToDateTime(serverDate);
        }
        return today;
    }

    /**
     * Built once from onCreate. OK posts inn.setBatchRoomSell with the trimmed price and earnest
     * for selectedStatus, and its result goes to batchCallback.
     */
    void createAdjustDialog(){
        /*
         * price adjust dialog
         */
        adjustLayout = (LinearLayout)(LayoutInflater.from(RoomStatusActivity.this).inflate(R.layout.adjust_price, null));
        priceInput = (EditText)adjustLayout.findViewById(R.id.price);
        earnestInput = (EditText)adjustLayout.findViewById(R.id.earnest);
        dateText = (TextView)adjustLayout.findViewById(R.id.date);
        AlertDialog.Builder adjustDialogBuilder = new AlertDialog.Builder(this);
        adjustDialogBuilder.setView(adjustLayout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String price = priceInput.getText().toString().trim();
                        String earnest = earnestInput.getText().toString().trim();
                        sendBatchAdjust("inn.setBatchRoomSell", batchCallback, price, earnest);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        adjustDialog.dismiss();

                    }
                });
        adjustDialog = adjustDialogBuilder.create();
    }

    /**
     * room_goods_ids is a JSON array text holding the one selected goods id as a string. Example:
     * goods id 42 gives ["42"].
     */
    void sendBatchAdjust(String cmd, com.loopj.android.http.JsonHttpResponseHandler handler, String price, String earnest) {
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>(3);
        String roomGoodsIds = "[\""+((Voucher)selectedStatus).getGoodsId()+"\"]";
        BasicNameValuePair infoValue = new BasicNameValuePair("room_goods_ids", roomGoodsIds);
        dataList.add(infoValue);
        dataList.add(new BasicNameValuePair("money", price));
        dataList.add(new BasicNameValuePair("earnest", earnest));

        ServerApi.postCmdToInn(this, cmd, dataList, handler);
    }

    /**
     * Does nothing without both lists. A non-empty selection must not be smaller than the order's
     * date count. Example: 3 order dates and 2 chosen shows a toast. An empty selection passes the
     * check.
     */
    void submitOrderChange() {
        if (selectedDates  == null || orderDates ==null) {
            return;
        }
        if (selectedDates.size() > 0 && selectedDates.size() < orderDates.size()) {
            Toast.makeText(this, R.string.choose_the_same_day_count, Toast.LENGTH_SHORT).show();
            return;
        }
        com.loopj.android.http.RequestParams valueParams = new com.loopj.android.http.RequestParams();
        valueParams.put("cmd", "order.changeOrder");
        valueParams.put("room_id", String.valueOf(roomId));
        valueParams.put("order_id", String.valueOf(orderId));
        ArrayList<String> dates = new ArrayList<String>();
        // Each chosen day goes back to yyyy-MM-dd text under the array key "order_date[]".
        for (DateTime dateTime : selectedDates) {
            dates.add(dateFormat.format(CalendarHelper.convertDateTimeToDate(dateTime)));
        }
        valueParams.put("order_date[]", dates);
        ServerApi.postToInnGateway(this, valueParams, changeOrderCallback);
    }

    /**
     * Uses request code 200. onActivityResult finishes this screen on result 200 and swaps in the
     * returned room on result 201.
     */
    void openEditRoom() {
        Intent intent = new Intent(this, EditRoomActivity.class);
        intent.putExtra("request", 200);
        if (room != null) {
            intent.putExtra("room", room);
        }
        startActivityForResult(intent, 200);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
    }

    /**
     * Passes the zero-based currentMonth with currentYear.
     */
    void openEditMonthPrice() {
        Intent intent = new Intent(this, EditMonthPriceActivity.class);
        if (room != null) {
            intent.putExtra("room", room);
        }
        intent.putExtra("year", currentYear);
        intent.putExtra("month", currentMonth);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
    }

    /**
     * Finds the day by parsing selectedDateText back to a key. Goods id, price and earnest are
     * added only when room is set, with earnest equal to money times the rate. Example: money 200
     * at rate 0.3 gives 60.
     */
    void openManualOrder() {
        Intent intent = new Intent(this, SetManualOrderActivity.class);
        Date date = AppUtils.parseDate(selectedDateText, "yyyy-MM-dd");
        CheckinInfo vInfo = (CheckinInfo) statusByDate.get(CalendarHelper.convertDateToDateTime(date));
        if (room != null) {
            intent.putExtra("room", room);
            ArrayList<String> selectedGoods = new ArrayList<String>();
            selectedGoods.add(String.valueOf(((Voucher)vInfo).getGoodsId()));
            intent.putStringArrayListExtra("selectedGoods", selectedGoods);
            intent.putExtra("totalPrice", ((Voucher)vInfo).getMoney());
            double earnestRate = ((Voucher)vInfo).getEarnestRate();
            intent.putExtra("totalEarnest", ((Voucher)vInfo).getMoney()*earnestRate);
        }
        intent.putExtra("date", selectedDateText);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
    }

    /**
     * The order matters. Extras are read first, the dialog is built before any tap, and the
     * fragment exists before refreshCalendarData and updateDateRange call into it. The listener is
     * attached after the transaction.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        from = intent.getIntExtra("from", 0);
        request = intent.getIntExtra("request", 0);
        orderId = intent.getLongExtra("order_id", 0);
        room = (Room) intent.getSerializableExtra("room");
        intentRoomId = intent.getLongExtra("room_id", 0);
        orderDates = (List<Date>) intent.getSerializableExtra("orderdates");
        Log.d(TAG, "room id: "+intentRoomId);
        Log.d(TAG, "order id: "+orderId);
        // Order dates are preselected when the given room matches the intent's room id, or when no
        // room id was passed and the list is not empty.
        if ((room != null && room.getId() == intentRoomId && orderDates != null)|| (intentRoomId == 0 && (orderDates != null &&orderDates.size()>0))) {
            selectedDates.clear();
            for (Date date : orderDates) {
                selectedDates.add(CalendarHelper.convertDateToDateTime(date));
            }
        }
        if (room != null) {
            roomId = room.getId();
            roomName = room.getName();
        }

        setContentView(R.layout.room_status);

        createAdjustDialog();

        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        shelveButton = (Button)findViewById(R.id.on_off_shelve);

        titleView = navigationBar.getTitleView();
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        if (from == 3 || from == 4) {
            navigationBar.setRightBtnText(R.string.save);
        } else {
            navigationBar.setRightBtnText(R.string.edit);
        }
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);

        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In date-picking mode the right button saves the order change. Otherwise it opens
                // a two-item edit menu.
                if (from == 3 || from == 4) {
                    submitOrderChange();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RoomStatusActivity.this);
                    builder.setItems(R.array.edit_operation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    openEditRoom();
                                    break;
                                case 1:
                                    openEditMonthPrice();
                                    break;
                            }
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }
        });

        titleView.setText(roomName);
        // For `from` 3, the title names the room, or the wholesale label when there is no name,
        // and the shelve button is hidden. For `from` 4 the shelve button is still wired.
        if (from == 3) {
            String name = TextUtils.isEmpty(roomName) ? getResources().getString(R.string.wholesale) : roomName;
            String title = getResources().getString(R.string.choose_dates)+"(" + name + ")";
            titleView.setText(title);
            shelveButton.setVisibility(View.INVISIBLE);
        } else {
            shelveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>(3);
                    if (room != null) {
                        BasicNameValuePair roomId = new BasicNameValuePair("roid", String.valueOf(room.getId()));
                        dataList.add(roomId);
                    }
                    // The shelve command covers the whole current month. roid is left out when
                    // room is null.
                    BasicNameValuePair starttime = new BasicNameValuePair("starttime", dateFormat.format(getMonthStart(currentMonth, currentYear)));
                    BasicNameValuePair stoptime = new BasicNameValuePair("stoptime", dateFormat.format(getMonthEnd(currentMonth, currentYear)));

                    dataList.add(starttime);
                    dataList.add(stoptime);
                    if (onShelve) {
                        ServerApi.postCmdToInn(RoomStatusActivity.this, "inn.onShelve", dataList, batchCallback);
                    } else {
                        ServerApi.postCmdToInn(RoomStatusActivity.this, "inn.OffShelve", dataList, batchCallback);
                    }
                }
            });
        }

        checkInList = new ArrayList<CheckinInfo>();

        extraData.clear();
        // The same map instance is stored here, so later clear and put calls on statusByDate reach
        // the fragment.
        extraData.put("_roomStatusForDateTimeMap", statusByDate);

        // Setup caldroid
        calendar = new CalendarFragment();

        // Restores the saved calendar state. Otherwise the calendar starts at the device's current
        // month, given in Caldroid's 1-based form.
        if (savedInstanceState != null) {
            calendar.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        }
        else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putBoolean(CaldroidFragment.ENABLE_CLICK_ON_DISABLED_DATES, true);
            calendar.setArguments(args);
        }
        refreshCalendarData();
        // serverDate is still device time here, and the first load replaces the range with
        // server-based dates.
        updateDateRange();

        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar, calendar);
        t.commit();

        calendar.setCaldroidListener(caldroidListener);

    }

    /**
     * Selectable days run from the server's current day to 365 days later.
     */
    void updateDateRange() {
        calendar.setMinDate(serverDate);
        Date maxDate = CalendarHelper.convertDateTimeToDate(CalendarHelper.convertDateToDateTime(serverDate).plusDays(365));
        calendar.setMaxDate(maxDate);
    }
    void loadRoomStatus(int month, int year) {
        // Marks the next request as secure before posting. roid is 0 when no room was given.
        ServerApi.setSecure(this, true);
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        dataList.add(new BasicNameValuePair("starttime", dateFormat.format(getMonthStart(month, year))));
        dataList.add(new BasicNameValuePair("stoptime", dateFormat.format(getMonthEnd(month, year))));
        dataList.add(new BasicNameValuePair("roid", String.valueOf(roomId)));
        ServerApi.postCmdToInn(this, "status_v2.getRoomStatus", dataList, roomStatusCallback);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so the restored month is the one onResume
        // loads.
        super.onRestoreInstanceState(savedInstanceState);
        Log.v(TAG, "Inside of onRestoreInstanceState");
        currentMonth = savedInstanceState.getInt("currentMonth");
        currentYear = savedInstanceState.getInt("currentYear");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reloads on every return, so edits made in screens opened from here appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadRoomStatus(currentMonth, currentYear);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        if (calendar != null) {
            // Saved under the same key that onCreate restores from.
            calendar.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
        outState.putInt("currentMonth", currentMonth);
        outState.putInt("currentYear", currentYear);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 200, result 200 finishes this screen. Result 201 with data replaces room and
        // the title. Every result still reaches the superclass.
        if (requestCode == 200) {
            if (resultCode == 200) {
                finish();
            } else if (resultCode == 201) {
                if (data != null) {
                    room = (Room) data.getSerializableExtra("room");
                    titleView.setText(room.getName());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
