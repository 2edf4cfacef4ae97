/*
 * Part of the replacement backend server (see ReplacementServer): check-ins with their settlement, billing (consumption) entries and ledger entries, per merchant, kept in memory.
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Failure;
import cn.solviza.backend.ReplacementServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Checkins {

    /** A check-in: its owner, the settlement (the JSON the app reads as a Settlement) and the room-days it holds. */
    static class Checkin {
        final long uid;
        final JSONObject settlement;
        /** {room_id, date} or {room_group_id, date} of each day checked in. */
        final List<JSONObject> days = new ArrayList<JSONObject>();

        Checkin(long uid, JSONObject settlement) {
            this.uid = uid;
            this.settlement = settlement;
        }
    }

    final ReplacementServer server;
    private long nextId = 1;
    /** Check-ins by id. */
    private final Map<Long, Checkin> checkins = new ConcurrentHashMap<Long, Checkin>();
    /** Ledger entries (the JSON the app reads as a BillRecord), newest last; consumption entries carry a checkin_id. */
    private final List<JSONObject> entries = new CopyOnWriteArrayList<JSONObject>();

    public Checkins(ReplacementServer server) {
        this.server = server;
        server.command("order.registration", this::registration);
        server.command("order.getRegistrationInfo", r -> new JSONObject().put("info", checkin(r, "id").settlement));
        server.command("order.checkOut", this::checkOut);
        server.command("account.getBillingEntryList", r -> {
            Checkin checkin = checkin(r, "id");
            JSONArray list = new JSONArray();
            for (JSONObject entry : entries) {
                if (entry.getLong("checkin_id") == checkin.settlement.getLong("id")) {
                    list.put(entry);
                }
            }
            return new JSONObject().put("code", 1).put("list", list);
        });
        server.command("account.addBillingEntry", r -> {
            long uid = server.accounts.session(r).uid;
            long checkinId = ReplacementServer.parseInt(r.get("checkin_id"), 0);
            if (checkinId > 0) {
                checkin(r, "checkin_id");
            }
            return save(uid, new JSONObject().put("id", nextId()).put("checkin_id", checkinId), r);
        });
        server.command("account.deleteBillingEntry", r -> delete(r));
        server.command("inn.addBalanceItem", r -> save(server.accounts.session(r).uid,
                new JSONObject().put("id", nextId()).put("checkin_id", 0), r));
        server.command("inn.updateBalanceItem", r -> save(server.accounts.session(r).uid, entry(r), r));
        server.command("inn.deleteBalanceItem", r -> delete(r));
        server.command("inn.getBalance", r -> {
            String uid = String.valueOf(server.accounts.session(r).uid);
            List<JSONObject> mine = new ArrayList<JSONObject>();
            for (JSONObject entry : entries) {
                if (entry.getString("uid").equals(uid)) {
                    mine.add(0, entry);
                }
            }
            mine.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
            JSONArray list = ReplacementServer.pageItems(mine, r, entry -> entry);
            return new JSONObject().put("code", 1).put("pages", (mine.size() + 9) / 10).put("list", list);
        });
    }

    private synchronized long nextId() {
        return nextId++;
    }

    /** The merchant's check-in named by that parameter; refuses an unknown one. */
    private Checkin checkin(Request r, String param) throws Exception {
        long uid = server.accounts.session(r).uid;
        Checkin checkin = checkins.get((long) ReplacementServer.parseInt(r.get(param), 0));
        if (checkin == null || checkin.uid != uid) {
            throw new Failure(400, null, "入住记录不存在");
        }
        return checkin;
    }

    /** The merchant's ledger entry named by `id`; refuses an unknown one. */
    private JSONObject entry(Request r) throws Exception {
        String uid = String.valueOf(server.accounts.session(r).uid);
        for (JSONObject entry : entries) {
            if (entry.getString("uid").equals(uid) && String.valueOf(entry.getLong("id")).equals(r.get("id"))) {
                return entry;
            }
        }
        throw new Failure(400, null, "记录不存在");
    }

    private Object delete(Request r) throws Exception {
        entries.remove(entry(r));
        return Accounts.done("删除成功");
    }

    /** Writes the sent fields into the entry (a new one is added to the ledger). */
    private Object save(long uid, JSONObject entry, Request r) throws Exception {
        double price;
        try {
            price = Double.parseDouble(r.get("total_price"));
        } catch (NumberFormatException e) {
            return Accounts.refused("请填写正确的金额");
        }
        if (r.get("title").trim().isEmpty()) {
            return Accounts.refused("请填写名称");
        }
        String time = r.get("time");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            time = time.isEmpty() ? format.format(new Date()) : format.format(format.parse(
                    time.contains(":") ? time : time + " 00:00"));
        } catch (ParseException e) {
            return Accounts.refused("日期格式不正确");
        }
        entry.put("uid", String.valueOf(uid)).put("title", r.get("title")).put("total_price", price)
                .put("quantity", 1).put("payment_method", r.get("payment_method")).put("remark", r.get("remark"))
                .put("bill_type", ReplacementServer.parseInt(r.get("bill_type"), 1)).put("time", time);
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
        return Accounts.done("保存成功");
    }

    static double money(Request r, String name) {
        return ReplacementServer.parseDouble(r.get(name), 0);
    }

    /**
     * Checks in the goods listed in `info` (room-day goods ids, or room-group day ids when type is 1): each day becomes
     * status 9 with the check-in's id.
     */
    private Object registration(Request r) throws Exception {
        long uid = server.accounts.session(r).uid;
        boolean group = "1".equals(r.get("type"));
        Set<String> goods = new HashSet<String>();
        JSONArray ids = new JSONArray(r.get("info").isEmpty() ? "[]" : r.get("info"));
        for (int i = 0; i < ids.length(); i++) {
            goods.add(ids.getString(i));
        }
        if (goods.isEmpty()) {
            return Accounts.refused("请选择房间");
        }
        // the room-days (or group-days) of those ids, by date and then in the merchant's order of its rooms (or groups)
        List<JSONObject> items = group ? server.rooms.groups(uid) : server.rooms.rooms(uid);
        List<Long> order = new ArrayList<Long>();
        for (JSONObject item : items) {
            order.add(item.getLong(group ? "id" : "roid"));
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (String id : goods) {
            JSONObject day = group ? server.rooms.shelfDay(uid, id) : server.rooms.goodsDay(uid, id);
            if (day == null) {
                continue;
            }
            if (day.optInt("status") == 9 || day.optInt("status") == 10) {
                return Accounts.refused("房间已入住");
            }
            found.add(day);
        }
        if (found.size() < goods.size()) {
            return Accounts.refused("房间不存在");
        }
        String dateKey = group ? "check_in_date" : "validdate";
        String itemKey = group ? "room_group_id" : "roid";
        found.sort((a, b) -> a.optString(dateKey).equals(b.optString(dateKey))
                ? order.indexOf(a.optLong(itemKey)) - order.indexOf(b.optLong(itemKey))
                : a.optString(dateKey).compareTo(b.optString(dateKey)));
        // {date: [RoomBooking | RoomGroup]} and the days found
        Map<String, JSONArray> info = new LinkedHashMap<String, JSONArray>();
        List<JSONObject> days = new ArrayList<JSONObject>();
        for (JSONObject day : found) {
            long itemId = day.getLong(itemKey);
            String id = String.valueOf(group ? day.getLong("id") : day.getLong("goods_id"));
            String date = day.getString(dateKey);
            JSONObject item = group ? server.rooms.groupState(uid, itemId) : server.rooms.roomState(uid, itemId);
            JSONObject booking = group
                    ? new JSONObject().put("room_group_id", String.valueOf(itemId))
                            .put("room_group_name", item.getString("room_group_name")).put("shelf_id", id)
                            .put("price", day.getDouble("price")).put("earnest", day.getDouble("earnest"))
                    : new JSONObject().put("room_id", String.valueOf(itemId))
                            .put("room_name", item.getString("roname")).put("goods_id", id)
                            .put("price", day.getDouble("money")).put("earnest", day.getDouble("earnest"));
            info.computeIfAbsent(date, k -> new JSONArray()).put(booking);
            days.add(new JSONObject().put(group ? "room_group_id" : "room_id", itemId).put("date", date));
        }
        long id = nextId();
        long orderId = ReplacementServer.parseInt(r.get("order_id"), 0);
        JSONObject settlement = new JSONObject().put("id", id).put("usid", uid).put("order_id", orderId)
                .put("type", group ? 1 : 0).put("status", 9).put("name", r.get("name")).put("phone", r.get("phone"))
                .put("id_card", r.get("id_card")).put("total_price", money(r, "total_price"))
                .put("paid_earnest", money(r, "paid_earnest")).put("need_pay_money", money(r, "need_pay_money"))
                .put("deposit", money(r, "deposit")).put("earnest_payment_method", r.get("earnest_payment_method"))
                .put("need_pay_money_payment_method", r.get("need_pay_money_payment_method"))
                .put("deposit_payment_method", r.get("deposit_payment_method")).put("checkout_amount", 0)
                .put("checkout_amount_payment_method", "").put("info", new JSONObject(info))
                .put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        Checkin checkin = new Checkin(uid, settlement);
        checkin.days.addAll(days);
        checkins.put(id, checkin);
        mark(checkin, 9);
        return Accounts.done("入住登记成功");
    }

    /** Sets the check-in's days to that status, with the check-in's id. */
    private void mark(Checkin checkin, int status) throws Exception {
        long id = checkin.settlement.getLong("id");
        for (JSONObject day : checkin.days) {
            JSONObject state = day.has("room_id")
                    ? server.rooms.roomDay(checkin.uid, day.getLong("room_id"), day.getString("date"))
                    : server.rooms.groupDay(checkin.uid, day.getLong("room_group_id"), day.getString("date"));
            state.put("status", status).put("checkin_id", id);
        }
    }

    private Object checkOut(Request r) throws Exception {
        Checkin checkin = checkin(r, "id");
        if (checkin.settlement.getInt("status") == 10) {
            return Accounts.refused("已退房");
        }
        checkin.settlement.put("status", 10).put("checkout_amount", money(r, "checkout_amount"))
                .put("checkout_amount_payment_method", r.get("checkout_amount_payment_method"));
        mark(checkin, 10);
        return Accounts.done("退房成功");
    }
}
