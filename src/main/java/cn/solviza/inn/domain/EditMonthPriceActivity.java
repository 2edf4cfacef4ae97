/*
 * Lets the user set a whole month's normal and weekend prices and earnests for one room or a room
 * group, then send them to the inn gateway. onCreate reads the year, the zero-based month and the
 * room or group from the Intent, and builds the weekday grid. It then refills the form and the
 * checked weekday positions from a JSON cache in SharedPreferences, kept per room or per group.
 * Tapping grid cells toggles positions in selectedIndexes. Save validates the four fields, writes
 * the same JSON back to the cache and posts the values, with those positions as weekend dates.
 * responseHandler shows a loading indicator during the request and closes the screen only on a
 * success code.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.WeekdayAdapter;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomGroupInfo;
import cn.solviza.inn.http.JsonResponseHandler;

import com.roomorama.caldroid.CalendarHelper;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑房间或房间组的整月价格
 */
public class EditMonthPriceActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = EditMonthPriceActivity.class.getSimpleName();

    NavigationBar navigationBar;
    /**
     * Set from the Intent in onCreate; month is zero-based, so one is added wherever it is shown
     * or sent.
     */
    int year, month;
    TextView yearMonthView;
    GridView weekdaysGrid;
    EditText normalPriceEdit, weekendPriceEdit, normalEarnestEdit, weekendEarnestEdit;
    WeekdayAdapter adapter;
    public static int DAY_1 = 1;
    public static int DAY_2 = 2;
    public static int DAY_3 = 3;
    public static int DAY_4 = 4;
    public static int DAY_5 = 5;
    public static int DAY_6 = 6;
    public static int DAY_7 = 7;
    /**
     * Shifts where the weekday labels begin by startDay minus DAY_1 days: the default DAY_1 gives
     * no shift, and DAY_3 would start the labels two weekdays later.
     */
    protected int startDay = DAY_1;

    private Room room = null;
    private RoomGroupInfo roomGroup = null;

    /**
     * Grid positions the user marked as weekend days. The same list object is handed to the
     * adapter, filled from the cache in onCreate, toggled in onItemClick and sent as
     * weekend_dates[] by save.
     */
    List<Integer> selectedIndexes = new ArrayList<Integer>();

    /**
     * Builds seven upper-cased short weekday names in the default locale by formatting seven
     * consecutive days, starting startDay minus DAY_1 days after a fixed reference date.
     */
    private ArrayList<String> getWeekdayLabels() {
        ArrayList<String> weekdays = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());
        DateTime originalSunday = new DateTime(2013, 2, 17, 0, 0, 0, 0);
        DateTime nextDay = originalSunday.plusDays(startDay-DAY_1);

        for (int i = 0; i < 7; i++) {
            Date date = CalendarHelper.convertDateTimeToDate(nextDay);
            weekdays.add(formatter.format(date).toUpperCase());
            nextDay = nextDay.plusDays(1);
        }

        return weekdays;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        year = intent.getIntExtra("year", 0);
        month = intent.getIntExtra("month", 0); // 从0开始
        room = (Room) intent.getSerializableExtra("room");
        roomGroup = (RoomGroupInfo) intent.getSerializableExtra("roomGroup");

        setContentView(R.layout.edit_month_price);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        TextView titleView = navigationBar.getTitleView();
        // A null room means a room group is being edited, so the title gets the wholesale label in
        // parentheses.
        String flag = "";
        if (room == null) {
            flag = "(" + getResources().getString(R.string.wholesale) + ")";
        }
        titleView.setText(getResources().getString(R.string.edit_month_price) + flag);

        yearMonthView = (TextView) findViewById(R.id.currentYearMonth);
        weekdaysGrid = (GridView) findViewById(R.id.weekdaysView);

        normalPriceEdit = (EditText) findViewById(R.id.normal_price);
        weekendPriceEdit = (EditText) findViewById(R.id.weekend_price);
        normalEarnestEdit = (EditText) findViewById(R.id.normal_earnest);
        weekendEarnestEdit = (EditText) findViewById(R.id.weekend_earnest);


        // getWeekdayLabels reads startDay, so startDay must be set before this call;
        // selectedIndexes is still empty here and is filled from the cache further down.
        adapter = new WeekdayAdapter(this, android.R.layout.simple_list_item_1, getWeekdayLabels(),
                selectedIndexes);
        weekdaysGrid.setAdapter(adapter);

        weekdaysGrid.setOnItemClickListener(this);

        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.setRightBtnText(R.string.save);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);

        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves with a slide-out-to-bottom animation; the cache is only written by save,
                // so leaving this way stores nothing typed here.
                closeActivity();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
            }
        });

        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Shows the month one-based, so month 8 from the Intent displays as 9月.
        String ym = year + "年" + (month + 1) + "月";
        yearMonthView.setText(ym);

        // values stays null only when neither a room nor a group was passed; otherwise it holds
        // the cached JSON or the empty default.
        String values = null;
        if (room != null) {
            SharedPreferences sp = getSharedPreferences("edit_cache_room", MODE_PRIVATE);
            if (sp != null) {
                values = sp.getString(String.valueOf(room.getId()), "");
            }
        } else if (roomGroup != null) {
            SharedPreferences sp = getSharedPreferences("edit_cache_group", MODE_PRIVATE);
            if (sp != null) {
                values = sp.getString(String.valueOf(roomGroup.getId()), "");
            }
        }
        if (values != null) {
            JSONObject json;
            // An empty entry or a missing key throws JSONException and is ignored. Every key is
            // read before any field is set, so a partial entry leaves the form blank with no
            // weekdays selected.
            try {
                Log.d(TAG, "values " + values.toString());
                json = new JSONObject(values);
                String normalPrice = json.getString("normal_price");
                String weekendPrice = json.getString("weekend_price");
                String normalEarnest = json.getString("normal_earnest");
                String weekendEarnest = json.getString("weekend_earnest");
                JSONArray selectedIndex = json.getJSONArray("selectedIndex");

                normalPriceEdit.setText(normalPrice);
                weekendPriceEdit.setText(weekendPrice);
                normalEarnestEdit.setText(normalEarnest);
                weekendEarnestEdit.setText(weekendEarnest);

                for (int i = 0; i < selectedIndex.length(); i++) {
                    Integer index = selectedIndex.getInt(i);
                    selectedIndexes.add(index);
                }


            } catch (JSONException e) {
            }
        }
    }

    /**
     * Checks the four fields in order and marks only the first empty one, so one error shows per
     * attempt. Returns true only when all four have text; the text is not checked for being
     * numeric.
     */
    boolean validateInput() {
        boolean allow = false;

        String normalPrice = normalPriceEdit.getText().toString();
        String weekendPrice = weekendPriceEdit.getText().toString();
        String normalEarnest = normalEarnestEdit.getText().toString();
        String weekendEarnest = weekendEarnestEdit.getText().toString();

        if (TextUtils.isEmpty(normalPrice)) {
            normalPriceEdit.setError(getResources().getString(R.string.empty_value_not_allow));
        } else if (TextUtils.isEmpty(weekendPrice)) {
            weekendPriceEdit.setError(getResources().getString(R.string.empty_value_not_allow));
        } else if (TextUtils.isEmpty(normalEarnest)) {
            normalEarnestEdit.setError(getResources().getString(R.string.empty_value_not_allow));
        } else if (TextUtils.isEmpty(weekendEarnest)) {
            weekendEarnestEdit.setError(getResources().getString(R.string.empty_value_not_allow));
        } else {
            allow = true;
        }
        return allow;
    }

    void save() {
        if (validateInput()) {

            String normalPrice = normalPriceEdit.getText().toString();
            String weekendPrice = weekendPriceEdit.getText().toString();
            String normalEarnest = normalEarnestEdit.getText().toString();
            String weekendEarnest = weekendEarnestEdit.getText().toString();


            if (!validateInput()) {
                return;
            }

            // Formats the month one-based with two digits, so month 8 gives the year followed by
            // -09.
            String ym = year + "-" + String.format("%02d", (month + 1));
            // A group decides the command. If both a room and a group were passed, both ids are
            // sent, while the cache below uses the room's entry.
            String cmd = roomGroup != null ? "inn.setRoomGroupMonth" : "inn.setMonth";
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams("cmd", cmd);
            if (room != null) {
                params.put("room_id", String.valueOf(room.getId()));
            }
            if (roomGroup != null) {
                params.put("room_group_id", String.valueOf(roomGroup.getId()));
            }
            params.put("year_month", ym);
            params.put("normal_price", normalPrice);
            params.put("weekend_price", weekendPrice);
            params.put("normal_earnest", normalEarnest);
            params.put("weekend_earnest", weekendEarnest);

            // Each selected position goes to the request as a string and to the cache as an
            // integer, both in the list's order.
            ArrayList<String> days = new ArrayList<String>();
            JSONObject json = new JSONObject();
            JSONArray selectedIndexArr = new JSONArray();
            try {

                for (Integer i : selectedIndexes) {

                    days.add(i.toString());
                    selectedIndexArr.put(i);
                }

                json.put("normal_price", normalPrice);
                json.put("weekend_price", weekendPrice);
                json.put("normal_earnest", normalEarnest);
                json.put("weekend_earnest", weekendEarnest);
                json.put("selectedIndex", selectedIndexArr);

                // The cache is written before the request is sent, so it keeps these values even
                // if the server rejects them. The next visit for this room or group starts from
                // them.
                if (room != null) {
                    getSharedPreferences("edit_cache_room", MODE_PRIVATE).edit().putString(String.valueOf(room.getId()), json.toString()).commit();
                } else if (roomGroup != null) {
                    getSharedPreferences("edit_cache_group", MODE_PRIVATE).edit().putString(String.valueOf(roomGroup.getId()), json.toString()).commit();
                }
            } catch (JSONException e) {
            }

            params.put("weekend_dates[]", days);

            // The request runs asynchronously and its result arrives in responseHandler.
            ServerApi.postToInnGateway(this, params, responseHandler);
        }
    }

    /**
     * The screen closes only when ret is "200" and data.code is 1. Any other code shows a failure
     * toast, and a ret other than "200" shows nothing. A missing field or wrong type is caught and
     * reported as failure.
     */
    com.loopj.android.http.JsonHttpResponseHandler responseHandler = new JsonResponseHandler() {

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
                String ret = response.getString("ret");
                if ("200".equals(ret)) {
                    JSONObject data = response.getJSONObject("data");
                    int code = data.getInt("code");
                    if (code == 1) {
                        Toast.makeText(EditMonthPriceActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
                        closeActivity();
                    } else {
                        Toast.makeText(EditMonthPriceActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(EditMonthPriceActivity.this, R.string.edit_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {

        // Toggles the tapped position. remove is given an Integer object so it removes by value,
        // because remove(int) would remove by list index. The toggle keeps the list free of
        // duplicates.
        if (selectedIndexes.contains(position)) {
            selectedIndexes.remove(Integer.valueOf(position));
        } else {
            selectedIndexes.add(position);
        }
        // Tells the grid to redraw so the changed selection shows.
        adapter.notifyDataSetChanged();
    }
}
