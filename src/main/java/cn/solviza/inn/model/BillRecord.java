/*
 * Holds one bill entry on top of the shared id, time and remark of BaseRecord, and builds it from
 * a server JSON object. fromJson reads every field inside one try block and then always copies the
 * gathered values into a new instance, so a record is returned even when parsing stops early. Only
 * some fields have public getters; checkinId, quantity and uid can be set but are not read back
 * through this class.
 */
package cn.solviza.inn.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import cn.solviza.inn.common.AppUtils;

/**
 * 账单记录
 */
public class BillRecord extends BaseRecord implements Serializable {
    /**
     * Kept as an int code; fromJson takes it from "bill_type" with JSONObject.getInt.
     */
    private int billType;
    private long checkinId;
    private String paymentMethod;
    private double quantity;
    private String title;
    private double totalPrice;
    private String uid;

    /**
     * Reads the keys in a fixed order, and getX throws JSONException on the first missing or
     * unconvertible key. Every value read before that point is kept, and every later one keeps its
     * default. For example, if "quantity" is absent, billType, checkinId, id and paymentMethod
     * come from the JSON, quantity stays 0, remark, title and uid stay "", and time stays at the
     * moment of parsing.
     */
    public static BillRecord fromJson(JSONObject jsonObj) {
        BillRecord item = new BillRecord();
        int billType = 0;
        long checkinId = 0;
        long id = 0;
        String paymentMethod = "";
        double quantity = 0;
        String remark = "";
        // Defaults to the moment fromJson runs, so a record whose parsing stops before "time"
        // still carries a non-null date.
        Date time = new Date();
        String title = "", uid = "";
        double totalPrice = 0;
        try {
            billType = jsonObj.getInt("bill_type");
            checkinId = jsonObj.getLong("checkin_id");
            id = jsonObj.getLong("id");
            paymentMethod = jsonObj.getString("payment_method");
            quantity = jsonObj.getDouble("quantity");
            remark = jsonObj.getString("remark");
            // The "time" string is handed to AppUtils.parseDate with the minute-precision pattern
            // "yyyy-MM-dd HH:mm"; whatever that call returns becomes the record's time.
            time = AppUtils.parseDate(jsonObj.getString("time"), "yyyy-MM-dd HH:mm");
            title = jsonObj.getString("title");
            totalPrice = jsonObj.getDouble("total_price");
            uid = jsonObj.getString("uid");
        } catch (JSONException e) {
            // The exception is only printed, not rethrown. Callers cannot tell a partly parsed
            // record from a complete one.
            e.printStackTrace();
        }
        // These setters run whether or not the try block finished, which is what fills fields that
        // were never parsed with their defaults.
        item.setBillType(billType);
        item.setCheckinId(checkinId);
        item.setId(id);
        item.setPaymentMethod(paymentMethod);
        item.setQuantity(quantity);
        item.setRemark(remark);
        item.setTime(time);
        item.setTitle(title);
        item.setTotalPrice(totalPrice);
        item.setUid(uid);
        return item;
    }

    /**
     * @return the billType
     */
    public int getBillType() {
        return billType;
    }

    /**
     * @param billType the billType to set
     */
    public void setBillType(int billType) {
        this.billType = billType;
    }

    /**
     * @param checkinId the checkinId to set
     */
    public void setCheckinId(long checkinId) {
        this.checkinId = checkinId;
    }


    /**
     * @return the paymentMethod
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * @param paymentMethod the paymentMethod to set
     */
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }


    /**
     * @param quantity the quantity to set
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the totalPrice
     */
    public double getTotalPrice() {
        return totalPrice;
    }

    /**
     * @param totalPrice the totalPrice to set
     */
    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.uid = uid;
    }
}
