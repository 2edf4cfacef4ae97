/*
 * Plain date and count holder with a string date and a long count. DailyCount and DateCountSummary
 * build it from JSON.
 */
package cn.solviza.inn.model;

/**
 * 日期、数量
 */
public class DateCount {
    private String date;
    private long count;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
