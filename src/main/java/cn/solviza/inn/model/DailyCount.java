/*
 * Parses a date and count pair from JSON, reading "count" first and then "date". If "count" fails,
 * neither value is read, giving count 0 and an empty date; if only "date" fails, the parsed count
 * is kept.
 */
package cn.solviza.inn.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyCount extends DateCount {
    public static DailyCount fromJson(JSONObject jsonObj) {
        DailyCount item = new DailyCount();
        long count = 0;
        String date = "";

        // The JSONException is swallowed silently, so callers always receive an instance and never
        // see a parse failure.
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
