/*
 * Extends the check-in detail fields with a room group's data for one day: record id, group id and
 * name, price, deposit, shelf state and order type. fromJson reads the inherited checkin id,
 * check-in date, order id and status alongside these fields and fills both levels through their
 * setters. Some fields, such as roomGroupId, roomGroupName, onShelf and orderType, have setters
 * but no getters here.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间组
 */
public class RoomGroupDay extends CheckinInfo implements Serializable {
    /**
     * Separate from the inherited checkinId and orderId; fromJson reads it from the "id" key.
     */
    private long id;
    private long roomGroupId; // 房间组编号
    private String roomGroupName; //房间组名
    private double price; //价格
    private double earnest; // 预订金额
    /**
     * An int code rather than a boolean; fromJson takes it from "on_shelf" with getInt.
     */
    private int onShelf; //是否上架
    private int orderType; // 订单类型

    /**
     * Reads eleven keys in the order checkin_id, id, room_group_id, room_group_name,
     * check_in_date, price, earnest, on_shelf, order_id, order_type, status. The first key that is
     * missing or has the wrong type ends the reads, and every later field keeps its default of 0
     * or "". For example, if "price" is missing, the ids, the group name and the date are kept,
     * while price, earnest, onShelf, orderId, orderType and status are all 0.
     */
    public static RoomGroupDay fromJson(JSONObject jsonObj) {
        RoomGroupDay item = new RoomGroupDay();
        long checkinId = 0;
        long id = 0;
        long roomGroupId = 0;
        String roomGroupName = "";
        String checkInDate = "";
        double price = 0;
        double earnest = 0;
        int onShelf = 0;
        long orderId = 0;
        int orderType = 0;
        // Parsed as an int, then widened to long by CheckinInfo.setStatus.
        int status = 0;
        try {
            checkinId = jsonObj.getLong("checkin_id");
            id = jsonObj.getLong("id");
            roomGroupId = jsonObj.getLong("room_group_id");
            roomGroupName = jsonObj.getString("room_group_name");
            checkInDate = jsonObj.getString("check_in_date");
            price = jsonObj.getDouble("price");
            earnest = jsonObj.getDouble("earnest");
            onShelf = jsonObj.getInt("on_shelf");
            orderId = jsonObj.getLong("order_id");
            orderType = jsonObj.getInt("order_type");
            status = jsonObj.getInt("status");
        } catch (JSONException e) {
        }

        item.setCheckinId(checkinId);
        item.setId(id);
        item.setRoomGroupId(roomGroupId);
        item.setRoomGroupName(roomGroupName);
        item.setCheckInDate(checkInDate);
        item.setPrice(price);
        item.setEarnest(earnest);
        item.setOnShelf(onShelf);
        item.setOrderId(orderId);
        item.setOrderType(orderType);
        item.setStatus(status);
        return item;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRoomGroupId(long roomGroupId) {
        this.roomGroupId = roomGroupId;
    }


    public void setRoomGroupName(String roomGroupName) {
        this.roomGroupName = roomGroupName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getEarnest() {
        return earnest;
    }

    public void setEarnest(double earnest) {
        this.earnest = earnest;
    }

    public void setOnShelf(int onShelf) {
        this.onShelf = onShelf;
    }


    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }
}
