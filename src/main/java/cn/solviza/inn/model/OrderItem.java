/*
 * Holds one line item of an order, with id, title, quantity, total price, payment method and
 * remark, parsed from a JSON object. It does not extend BaseRecord, so it keeps its own id and
 * remark fields. quantity and paymentMethod have setters but no getters here.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单明细
 */
public class OrderItem implements Serializable {
    private long id;
    private String title;
    private double quantity;
    private double totalPrice;
    private String paymentMethod;
    private String remark;

    /**
     * Reads id, title, quantity, total_price, payment_method and remark in that order. The first
     * missing or unconvertible key ends the reads, and the remaining fields keep their defaults: 0
     * for numbers and "" for strings. For example, a JSON object without "total_price" gives an
     * item with id, title and quantity filled and totalPrice 0.
     */
    public static OrderItem fromJson(JSONObject jsonObj) {
        OrderItem item = new OrderItem();
        long id = 0;
        double totalPrice = 0;
        String title = "";
        String paymentMethod = "";
        double quantity = 0;
        String remark = "";
        try {
            id = jsonObj.getLong("id");
            title = jsonObj.getString("title");
            quantity = jsonObj.getDouble("quantity");
            totalPrice = jsonObj.getDouble("total_price");
            paymentMethod = jsonObj.getString("payment_method");
            remark = jsonObj.getString("remark");
        } catch (JSONException e) {
            // The failure is only printed; the partly filled item is still returned below.
            e.printStackTrace();
        }

        item.setId(id);
        item.setTitle(title);
        item.setQuantity(quantity);
        item.setTotalPrice(totalPrice);
        item.setPaymentMethod(paymentMethod);
        item.setRemark(remark);
        return item;

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
