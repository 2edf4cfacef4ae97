/*
 * Part of the replacement backend server (see ReplacementServer): orders and their customers, per merchant, kept in memory; an order occupies room-days (see Rooms).
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Orders {

    /** Order statuses (indexes of the app's order_status array). */
    static final int NEW = 1, CONFIRMED = 2, CANCELLED = 6, CHECKED_IN = 9;

    /** One order: the guest, its money and the rooms (or room groups when blockBook) it holds per date. */
    static class Order {
        long uid;
        long orid;
        long customerId;
        String vcode;
        int status;
        int isRead;
        boolean manual;
        boolean blockBook;
        String name = "";
        String phone = "";
        String source = "";
        String paymentMethod = "";
        String remark = "";
        double total;
        double earnest;
        String time;
        /** date -> room ids (or room group ids). */
        final TreeMap<String, List<Long>> days = new TreeMap<String, List<Long>>();
    }

    final ReplacementServer server;
    private final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    /** "uid/phone" -> customer id. */
    private final Map<String, Long> customers = new HashMap<String, Long>();
    private long nextOrid = 20160001;
    private long nextCustomer = 1;
    private final Random random = new Random();

    public Orders(ReplacementServer server) {
        this.server = server;
        server.command("order.getList", r -> list(r, server.accounts.session(r).uid, null));
        server.command("order.getOrderListOfCustomer", r -> list(r, server.accounts.session(r).uid,
                Long.valueOf(ReplacementServer.parseInt(r.get("customer_id"), 0))));
        server.command("order.getInfo", r -> info(r));
        server.command("order.queryInfoByVcode", r -> info(r));
        server.command("order.checkIn", r -> checkIn(r));
        server.command("order.cancelOrder", r -> cancel(r, false));
        server.command("order.deleteOrder", r -> cancel(r, true));
        server.command("order.getEmptyRoomCount", r -> emptyCounts(r, false));
        server.command("order.getEmptyRoomGroupCount", r -> emptyCounts(r, true));
        server.command("order.getEmptyRoomListByDates", r -> emptyLists(r, false));
        server.command("order.getEmptyRoomGroupListByDates", r -> emptyLists(r, true));
        server.command("order.submitBatchManualOrder", r -> submit(r, false));
        server.command("order.submitRoomGroupManualOrder", r -> submit(r, true));
        server.command("order.updateOrderInfo", r -> update(r));
        server.command("order.changeOrder", r -> change(r));
    }

    /** The merchant's order (the JSON the app reads as an OrderDetail), or null. */
    public synchronized JSONObject order(long uid, long orid) {
        Order order = orders.get(orid);
        if (order == null || order.uid != uid) {
            return null;
        }
        try {
            return json(order);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds an order (as a manual order does) for the rooms and their dates ("yyyy-MM-dd"); the room-days become
     * ordered (status 3, orid). Answers the order id.
     */
    public synchronized long addOrder(long uid, String name, String phone, Map<Long, List<String>> roomDates, boolean manual) {
        Order order = newOrder(uid, name, phone, manual, false);
        for (Map.Entry<Long, List<String>> entry : roomDates.entrySet()) {
            for (String date : entry.getValue()) {
                order.days.computeIfAbsent(date, d -> new ArrayList<Long>()).add(entry.getKey());
                JSONObject day = roomDay(uid, entry.getKey(), date);
                order.total += day.optDouble("money", 0);
                order.earnest += day.optDouble("earnest", 0);
            }
        }
        occupy(order);
        return order.orid;
    }

    private Order newOrder(long uid, String name, String phone, boolean manual, boolean blockBook) {
        Order order = new Order();
        order.uid = uid;
        order.orid = nextOrid++;
        order.name = name == null ? "" : name;
        order.phone = phone == null ? "" : phone;
        order.manual = manual;
        order.blockBook = blockBook;
        order.status = manual ? CONFIRMED : NEW;
        order.isRead = manual ? 1 : 0;
        order.vcode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        order.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String key = uid + "/" + order.phone;
        Long customer = customers.get(key);
        if (customer == null) {
            customer = nextCustomer++;
            customers.put(key, customer);
        }
        order.customerId = customer;
        orders.put(order.orid, order);
        return order;
    }

    /** Marks the order's room-days (and group-days with their rooms) ordered by it. */
    private void occupy(Order order) throws IllegalStateException {
        setDays(order, 3, order.orid);
    }

    /** Frees the room-days (and group-days) the order holds: on sale again. */
    private void free(Order order) {
        setDays(order, 1, 0);
    }

    private void setDays(Order order, int status, long orid) {
        try {
            for (Map.Entry<String, List<Long>> entry : order.days.entrySet()) {
                for (long id : entry.getValue()) {
                    if (order.blockBook) {
                        groupDay(order.uid, id, entry.getKey()).put("status", status).put("order_id", orid)
                                .put("orid", orid);
                        for (long roid : rooms(order.uid, id)) {
                            setRoomDay(order.uid, roid, entry.getKey(), status, orid, order.orid);
                        }
                    } else {
                        setRoomDay(order.uid, id, entry.getKey(), status, orid, order.orid);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setRoomDay(long uid, long roid, String date, int status, long orid, long owner) throws Exception {
        JSONObject day = roomDay(uid, roid, date);
        if (orid != 0 || day.optLong("orid") == owner) {
            day.put("status", status).put("orid", orid);
        }
    }

    /** The room ids of the merchant's room group (none when it is gone). */
    private List<Long> rooms(long uid, long groupId) {
        List<Long> rooms = new ArrayList<Long>();
        JSONObject group = server.rooms.groupState(uid, groupId);
        JSONArray ids = group == null ? null : group.optJSONArray("room_id");
        for (int j = 0; ids != null && j < ids.length(); j++) {
            rooms.add(Long.parseLong(ids.optString(j)));
        }
        return rooms;
    }

    /** The OrderDetail JSON (the list rows read the same fields plus isread). */
    private JSONObject json(Order order) throws Exception {
        JSONObject detail = new JSONObject();
        JSONArray dates = new JSONArray();
        StringBuilder text = new StringBuilder();
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<Long>> entry : order.days.entrySet()) {
            JSONArray items = new JSONArray();
            text.append('[').append(entry.getKey()).append(']');
            for (long id : entry.getValue()) {
                JSONObject item = itemJson(order.uid, id, entry.getKey(), order.blockBook);
                String itemName = item.getString(order.blockBook ? "room_group_name" : "room_name");
                items.put(item);
                text.append(itemName).append(' ');
                if (!names.contains(itemName)) {
                    names.add(itemName);
                }
            }
            detail.put(entry.getKey(), items);
            dates.put(entry.getKey());
        }
        String checkin = order.days.isEmpty() ? LocalDate.now().toString() : order.days.firstKey();
        String checkout = LocalDate.parse(order.days.isEmpty() ? checkin : order.days.lastKey()).plusDays(1).toString();
        long firstId = order.days.isEmpty() || order.days.firstEntry().getValue().isEmpty() ? 0
                : order.days.firstEntry().getValue().get(0);
        return new JSONObject().put("summoney", order.total).put("phone", order.phone).put("orid", order.orid)
                .put("roid", firstId).put("status", order.status).put("earnest", order.earnest)
                .put("name", order.name).put("daysum", order.days.size()).put("ismanual", order.manual ? 1 : 0)
                .put("ordername", String.join(",", names)).put("isread", order.isRead)
                .put("ctname", order.name).put("ctphone", order.phone).put("remark", order.remark)
                .put("room_detail_str", text.toString().trim()).put("third_party_money_total", order.total)
                .put("third_party_earnest", order.earnest).put("checkindate", checkin).put("checkoutdate", checkout)
                .put("is_block_book", order.blockBook ? 1 : 0).put("payment_method", order.paymentMethod)
                .put("customer_id", order.customerId).put("room_detail", detail).put("ordertime", order.time)
                .put("orderdate", dates).put("vcode", order.vcode).put("order_from", order.source);
    }

    /** The name of the merchant's room (its id when it is gone). */
    private String roomName(long uid, long roid) {
        JSONObject room = server.rooms.roomState(uid, roid);
        return room == null ? String.valueOf(roid) : room.optString("roname");
    }

    /** The name of the merchant's room group (its id when it is gone). */
    private String groupName(long uid, long groupId) {
        JSONObject group = server.rooms.groupState(uid, groupId);
        return group == null ? String.valueOf(groupId) : group.optString("room_group_name");
    }

    /** order.getList (optionally the orders on `validdate`) / order.getOrderListOfCustomer: 10 a page, newest first. */
    private synchronized JSONObject list(Request r, long uid, Long customerId) throws Exception {
        List<Order> mine = new ArrayList<Order>();
        String date = r.get("validdate");
        for (Order order : orders.values()) {
            if (order.uid == uid && (customerId == null || order.customerId == customerId)
                    && (date.isEmpty() || order.days.containsKey(date))) {
                mine.add(0, order);
            }
        }
        int page = Math.max(1, ReplacementServer.parseInt(r.get("page"), 1));
        JSONArray items = ReplacementServer.pageItems(mine, r, this::json);
        return Accounts.done("").put("pages", Math.max(1, (mine.size() + 9) / 10)).put("page", page)
                .put("orderlist", items);
    }

    private Order find(Request r) throws Exception {
        long uid = server.accounts.session(r).uid;
        if (!r.get("vcode").isEmpty()) {
            for (Order order : orders.values()) {
                if (order.uid == uid && order.vcode.equals(r.get("vcode")) && order.status != CANCELLED) {
                    return order;
                }
            }
            return null;
        }
        if (!r.get("validdate").isEmpty()) {
            for (Order order : orders.values()) {
                if (order.uid == uid && order.days.containsKey(r.get("validdate")) && order.status != CANCELLED) {
                    return order;
                }
            }
            return null;
        }
        long orid = Long.parseLong(r.get("orid").isEmpty() ? r.get("order_id").isEmpty() ? "0" : r.get("order_id")
                : r.get("orid"));
        Order order = orders.get(orid);
        return order == null || order.uid != uid ? null : order;
    }

    /** order.getInfo (orid | validdate) and order.queryInfoByVcode: {orderinfo} ({} when there's none); the order is read. */
    private synchronized JSONObject info(Request r) throws Exception {
        Order order = find(r);
        if (order == null) {
            return new JSONObject().put("orderinfo", new JSONObject());
        }
        order.isRead = 1;
        return new JSONObject().put("orderinfo", json(order));
    }

    private synchronized JSONObject checkIn(Request r) throws Exception {
        Order order = find(r);
        if (order == null) {
            return Accounts.refused("订单不存在");
        }
        if (!order.vcode.equals(r.get("verifycode"))) {
            return Accounts.refused("验证码错误");
        }
        if (order.status == CANCELLED || order.status == CHECKED_IN) {
            return Accounts.refused("订单不能入住");
        }
        order.status = CHECKED_IN;
        return Accounts.done("入住成功");
    }

    /** order.cancelOrder (not a manual order) / order.deleteOrder (a manual one): the room-days are free again. */
    private synchronized JSONObject cancel(Request r, boolean delete) throws Exception {
        Order order = find(r);
        if (order == null) {
            return Accounts.refused("订单不存在");
        }
        if (delete != order.manual) {
            return Accounts.refused(delete ? "只能删除手工订单" : "手工订单请删除");
        }
        if (order.status == CANCELLED || order.status == CHECKED_IN) {
            return Accounts.refused("订单不能取消");
        }
        free(order);
        if (delete) {
            orders.remove(order.orid);
        } else {
            order.status = CANCELLED;
        }
        return Accounts.done(delete ? "订单已删除" : "订单已取消");
    }

    /** A room-day (a detached empty one when the room is gone). */
    private JSONObject roomDay(long uid, long roid, String date) {
        JSONObject day = server.rooms.roomDay(uid, roid, date);
        return day == null ? new JSONObject() : day;
    }

    private JSONObject groupDay(long uid, long groupId, String date) {
        JSONObject day = server.rooms.groupDay(uid, groupId, date);
        return day == null ? new JSONObject() : day;
    }

    /** A group is free on a day when it is on sale (1; 2 = block book only) and none of its rooms is taken. */
    private boolean groupFree(long uid, long groupId, String date) throws Exception {
        int status = groupDay(uid, groupId, date).optInt("status");
        if (status != 1 && status != 2) {
            return false;
        }
        for (long roid : rooms(uid, groupId)) {
            if (roomDay(uid, roid, date).optInt("status") > 1) {
                return false;
            }
        }
        return true;
    }

    /** order.getEmptyRoomCount / order.getEmptyRoomGroupCount (fromDate, toDate): {list[{date, count}]}. */
    private synchronized JSONObject emptyCounts(Request r, boolean groups) throws Exception {
        long uid = server.accounts.session(r).uid;
        List<JSONObject> items = groups ? server.rooms.groups(uid) : server.rooms.rooms(uid);
        JSONArray list = new JSONArray();
        LocalDate to = LocalDate.parse(r.get("toDate"));
        for (LocalDate d = LocalDate.parse(r.get("fromDate")); !d.isAfter(to); d = d.plusDays(1)) {
            int count = 0;
            for (JSONObject item : items) {
                if (groups ? groupFree(uid, item.getLong("id"), d.toString())
                        : roomDay(uid, item.getLong("roid"), d.toString()).optInt("status") == 1) {
                    count++;
                }
            }
            list.put(new JSONObject().put("date", d.toString()).put("count", count));
        }
        return Accounts.done("").put("list", list);
    }

    /**
     * A booked or bookable item on a date: a room (id, name, goods id, price, earnest) or a room group (id, name, shelf
     * id, its rooms, price, earnest).
     */
    private JSONObject itemJson(long uid, long id, String date, boolean group) throws Exception {
        if (!group) {
            JSONObject day = roomDay(uid, id, date);
            return new JSONObject().put("room_id", String.valueOf(id)).put("room_name", roomName(uid, id))
                    .put("goods_id", String.valueOf(day.optLong("goods_id")))
                    .put("price", day.optDouble("money", 0)).put("earnest", day.optDouble("earnest", 0));
        }
        JSONObject day = groupDay(uid, id, date);
        JSONArray rooms = new JSONArray();
        for (long roid : rooms(uid, id)) {
            rooms.put(new JSONObject().put("id", roid).put("name", roomName(uid, roid)));
        }
        return new JSONObject().put("room_group_id", String.valueOf(id)).put("room_group_name", groupName(uid, id))
                .put("shelf_id", String.valueOf(day.optLong("id"))).put("rooms", rooms)
                .put("price", day.optDouble("price", 0)).put("earnest", day.optDouble("earnest", 0));
    }

    /** order.getEmptyRoomListByDates / order.getEmptyRoomGroupListByDates (dates = JSON array): what is free per date. */
    private synchronized JSONObject emptyLists(Request r, boolean groups) throws Exception {
        long uid = server.accounts.session(r).uid;
        List<JSONObject> items = groups ? server.rooms.groups(uid) : server.rooms.rooms(uid);
        JSONArray dates = new JSONArray(r.get("dates").isEmpty() ? "[]" : r.get("dates"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < dates.length(); i++) {
            String date = dates.getString(i).substring(0, 10);
            JSONArray free = new JSONArray();
            for (JSONObject item : items) {
                long id = groups ? item.getLong("id") : item.getLong("roid");
                if (groups ? groupFree(uid, id, date) : roomDay(uid, id, date).optInt("status") == 1) {
                    free.put(itemJson(uid, id, date, groups));
                }
            }
            list.put(new JSONObject().put("date", date).put(groups ? "roomgroups" : "rooms", free));
        }
        return Accounts.done("").put("list", list);
    }

    /** The ids a form parameter names: a JSON array string, or the values of `name[]` / `name[][]`. */
    private static List<String> ids(Request r, String name) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, List<String>> p : r.lists.entrySet()) {
            if (!p.getKey().equals(name) && !p.getKey().startsWith(name + "[")) {
                continue;
            }
            for (String each : p.getValue()) {
                String value = each.trim();
                if (value.startsWith("[")) {
                    JSONArray array = new JSONArray(value);
                    for (int i = 0; i < array.length(); i++) {
                        ids.add(array.getString(i));
                    }
                } else if (!value.isEmpty()) {
                    ids.add(value);
                }
            }
        }
        return ids;
    }

    /**
     * Resolves goods ids (room-days) or shelf ids (group-days) of the merchant into date -> ids. Null when one is
     * unknown or not free (taken by another order than `except`).
     */
    private TreeMap<String, List<Long>> resolve(long uid, List<String> ids, boolean groups, long except)
            throws Exception {
        TreeMap<String, List<Long>> days = new TreeMap<String, List<Long>>();
        for (String id : ids) {
            JSONObject day = groups ? server.rooms.shelfDay(uid, id) : server.rooms.goodsDay(uid, id);
            if (day == null) {
                return null;
            }
            long itemId = groups ? day.getLong("room_group_id") : day.getLong("roid");
            String date = groups ? day.getString("check_in_date") : day.getString("validdate");
            if (!bookable(uid, itemId, date, day, groups, except)) {
                return null;
            }
            List<Long> list = days.computeIfAbsent(date, k -> new ArrayList<Long>());
            if (!list.contains(itemId)) {
                list.add(itemId);
            }
        }
        return days;
    }

    /** The item's day (`day`) is free, or held by the order `orid` (none when 0). */
    private boolean bookable(long uid, long id, String date, JSONObject day, boolean group, long orid)
            throws Exception {
        boolean free = group ? groupFree(uid, id, date) : day.optInt("status") == 1;
        long holder = group ? day.optLong("order_id") : day.optLong("orid");
        return free || (orid != 0 && holder == orid);
    }

    private double price(long uid, TreeMap<String, List<Long>> days, boolean groups, String key) throws Exception {
        double sum = 0;
        for (Map.Entry<String, List<Long>> entry : days.entrySet()) {
            for (long id : entry.getValue()) {
                JSONObject day = groups ? groupDay(uid, id, entry.getKey()) : roomDay(uid, id, entry.getKey());
                sum += day.optDouble(key.equals("price") && !groups ? "money" : key, 0);
            }
        }
        return sum;
    }

    /**
     * order.submitBatchManualOrder (room_goods) / order.submitRoomGroupManualOrder (room_group_shelf_ids[]): a manual
     * order of those free room-days or group-days, with the guest, source, money and payment method.
     */
    private synchronized JSONObject submit(Request r, boolean groups) throws Exception {
        long uid = server.accounts.session(r).uid;
        List<String> ids = ids(r, groups ? "room_group_shelf_ids" : "room_goods");
        if (ids.isEmpty()) {
            return Accounts.refused("请选择房间");
        }
        if (r.get("order_from").isEmpty()) {
            return Accounts.refused("请选择订单来源");
        }
        TreeMap<String, List<Long>> days = resolve(uid, ids, groups, 0);
        if (days == null) {
            return Accounts.refused("所选房间已不可预订");
        }
        Order order = newOrder(uid, r.get("name"), r.get("phone"), true, groups);
        order.days.putAll(days);
        order.source = r.get("order_from");
        order.paymentMethod = r.get("payment_method");
        order.remark = r.get("remark");
        order.total = ReplacementServer.parseDouble(r.get("total"), price(uid, days, groups, "price"));
        order.earnest = ReplacementServer.parseDouble(r.get("earnest"), price(uid, days, groups, "earnest"));
        occupy(order);
        return Accounts.done("下单成功").put("orid", order.orid);
    }

    /** order.updateOrderInfo (order_id, room_goods | room_group_shelf_ids, total): the order's rooms and days replaced. */
    private synchronized JSONObject update(Request r) throws Exception {
        long uid = server.accounts.session(r).uid;
        Order order = find(r);
        if (order == null) {
            return Accounts.refused("订单不存在");
        }
        List<String> ids = ids(r, order.blockBook ? "room_group_shelf_ids" : "room_goods");
        if (ids.isEmpty()) {
            return Accounts.refused("请选择房间");
        }
        TreeMap<String, List<Long>> days = resolve(uid, ids, order.blockBook, order.orid);
        if (days == null) {
            return Accounts.refused("所选房间已不可预订");
        }
        replace(order, days);
        order.total = ReplacementServer.parseDouble(r.get("total"), price(uid, days, order.blockBook, "price"));
        return Accounts.done("修改成功");
    }

    /**
     * order.changeOrder (order_id, order_date[], room_id for a room order): the order moved to those dates, in that room
     * (or in its own rooms / groups when none is given).
     */
    private synchronized JSONObject change(Request r) throws Exception {
        long uid = server.accounts.session(r).uid;
        Order order = find(r);
        if (order == null) {
            return Accounts.refused("订单不存在");
        }
        List<String> dates = ids(r, "order_date");
        if (dates.isEmpty()) {
            return Accounts.refused("请选择日期");
        }
        List<Long> targets = new ArrayList<Long>();
        long roomId = ReplacementServer.parseInt(r.get("room_id"), 0);
        if (roomId > 0 && !order.blockBook) {
            targets.add(roomId);
        } else {
            for (List<Long> ids : order.days.values()) {
                for (long id : ids) {
                    if (!targets.contains(id)) {
                        targets.add(id);
                    }
                }
            }
        }
        TreeMap<String, List<Long>> days = new TreeMap<String, List<Long>>();
        for (String date : dates) {
            for (long id : targets) {
                JSONObject day = order.blockBook ? groupDay(uid, id, date) : roomDay(uid, id, date);
                if (!bookable(uid, id, date, day, order.blockBook, order.orid)) {
                    return Accounts.refused("所选日期已不可预订");
                }
                days.computeIfAbsent(date, k -> new ArrayList<Long>()).add(id);
            }
        }
        replace(order, days);
        return Accounts.done("改期成功");
    }

    private void replace(Order order, TreeMap<String, List<Long>> days) {
        free(order);
        order.days.clear();
        order.days.putAll(days);
        occupy(order);
    }
}
