/*
 * Builds the same date and count pair as DailyCount, from the same "count" and "date" keys and
 * with the same handling of missing values. If "count" is missing or not numeric, "date" is
 * skipped and the result is count 0 with an empty date.
 */
package cn.solviza.inn.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日期、数量
 */
public class DateCountSummary extends DateCount {
    public static DateCountSummary fromJson(JSONObject jsonObj) {
        DateCountSummary item = new DateCountSummary();
        long count = 0;
        String date = "";

        // There is no logging in the catch. A failed parse shows up only as the default values 0
        // and "".
        try {
            count = jsonObj.getLong("count");
            date = jsonObj.getString("date");
        } catch (JSONException e) {
        }

        item.setCount(count);
        item.setDate(date);
        return item;
    }
}
