/*
 * Holds the fields shared by per-day order detail records: the owning order id, the detail id, the
 * check-in date as a raw string, a numeric status and a local flag. RoomGroupDay extends it and
 * fills the first four fields from JSON.
 */
package cn.solviza.inn.model;

/**
 * 订单明细基类
 */
public class CheckinInfo {
    private long orderId; // 订单编号

    private long checkinId; // 明细编号
    /**
     * Kept as the unparsed string from the server; no date format is checked here.
     */
    private String checkInDate; // 要入住的日期

    /**
     * Stored as a long; RoomGroupDay passes an int into setStatus, which widens it.
     */
    private long status; // 状态
    /**
     * Not set by any JSON parsing shown; it starts false and changes only through setFlagged.
     */
    private boolean flagged;

    public long getCheckinId() {
        return checkinId;
    }

    public void setCheckinId(long checkinId) {
        this.checkinId = checkinId;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }


    public String getCheckInDate() {
        return checkInDate;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setCheckInDate(String checkInDate) {
        this.checkInDate = checkInDate;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
}
