/*
 * Part of the replacement backend server (see ReplacementServer): rooms, room groups and their per-day sell state, per merchant, kept in memory.
 */
package cn.solviza.backend;

import org.json.JSONObject;

import java.util.List;

public class Rooms {

    final ReplacementServer server;

    public Rooms(ReplacementServer server) {
        this.server = server;
    }

    /**
     * The sell state of a room on a day ("yyyy-MM-dd"), created on demand: the JSON the app reads as a Voucher
     * (goods_id, money, earnest, status, orid, checkin_id, validdate). Status: 0 off the shelf, 1 on sale, 3 ordered,
     * 9 checked in, 10 checked out (see the app's arrays indexed by status).
     */
    public JSONObject roomDay(long uid, long roid, String date) {
        throw new UnsupportedOperationException("to be written");
    }

    /** The sell state of a room group on a day, created on demand: the JSON the app reads as a RoomGroup2. */
    public JSONObject groupDay(long uid, long groupId, String date) {
        throw new UnsupportedOperationException("to be written");
    }

    /** Adds a room for the merchant (as inn.setRoom does); answers its id. */
    public long addRoom(long uid, String name, String description, double price) {
        throw new UnsupportedOperationException("to be written");
    }

    /** Adds a room group of those rooms (as inn.addRoomGroup and inn.setRoomsOfRoomGroup do); answers its id. */
    public long addGroup(long uid, String name, List<Long> roomIds, double price) {
        throw new UnsupportedOperationException("to be written");
    }
}
