/*
 * Creates a RoomBase from a JSON object by reading "room_id", "room_name", "goods_id", "price" and
 * "earnest" in that order. It adds no fields of its own.
 */
package cn.solviza.inn.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间预定
 */
public class RoomBooking extends RoomBase {
    /**
     * A missing or unconvertible key stops the reads, leaving later strings "" and later numbers
     * 0; for example, without "goods_id", price and earnest are both 0.
     */
    public static RoomBooking fromJson(JSONObject jsonObj) {
        RoomBooking item = new RoomBooking();
        String roomId = "";
        String roomName = "";
        String goodsId = "";
        double price = 0;
        double earnest = 0;
        try {
            roomId = jsonObj.getString("room_id");
            roomName = jsonObj.getString("room_name");
            goodsId = jsonObj.getString("goods_id");
            price = jsonObj.getDouble("price");
            earnest = jsonObj.getDouble("earnest");

        } catch (JSONException e) {
        }

        item.setRoomId(roomId);
        item.setRoomName(roomName);
        item.setGoodsId(goodsId);
        item.setPrice(price);
        item.setEarnest(earnest);
        return item;
    }
}
