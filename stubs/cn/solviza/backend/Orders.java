/*
 * Part of the replacement backend server (see ReplacementServer): orders and their customers, per merchant, kept in memory; an order occupies room-days (see Rooms).
 */
package cn.solviza.backend;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class Orders {

    final ReplacementServer server;

    public Orders(ReplacementServer server) {
        this.server = server;
    }

    /** The merchant's order (the JSON the app reads as an OrderDetail), or null. */
    public JSONObject order(long uid, long orid) {
        throw new UnsupportedOperationException("to be written");
    }

    /**
     * Adds an order (as a manual order does) for the rooms and their dates ("yyyy-MM-dd"); the room-days become
     * ordered (status 3, orid). Answers the order id.
     */
    public long addOrder(long uid, String name, String phone, Map<Long, List<String>> roomDates, boolean manual) {
        throw new UnsupportedOperationException("to be written");
    }
}
