/*
 * Holds one bookable room entry: its id, name, goods id, price, deposit and bookability flag, plus
 * a local selection flag. The class is serializable. RoomBooking extends it and fills it from
 * JSON.
 */
package cn.solviza.inn.model;

import java.io.Serializable;

/**
 * 房间预定
 */
public class RoomBase implements Serializable {
    /**
     * The id is stored as a string and is only written by this class; there is no getter for it
     * here.
     */
    private String roomId; // 房间ID
    private String roomName; // 房间名称
    private String goodsId; // 商品ID
    private double price; // 房间价格
    private double earnest; // 房间预订金额
    /**
     * Defaults to false, and RoomBooking.fromJson never sets it, so a parsed booking is not
     * bookable until setEnabled(true) is called.
     */
    private boolean enabled; // 是否可预订

    /**
     * Tracks selection state on the client side and is not read from JSON; it starts false.
     */
    private boolean selected = false;

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }


    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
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


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
