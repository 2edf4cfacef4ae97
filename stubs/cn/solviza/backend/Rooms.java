/*
 * Part of the replacement backend server (see ReplacementServer): rooms, room groups and their per-day sell state, per merchant, kept in memory.
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Failure;
import cn.solviza.backend.ReplacementServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Rooms {

    /** One merchant's rooms, groups and day states. */
    static class Inn {
        /** The merchant's uid. */
        final long uid;
        /** roid -> {roid, roname, description, money, typeid, devices{key:label}, images[{imgid:name}]}. */
        final Map<Long, JSONObject> rooms = new LinkedHashMap<Long, JSONObject>();
        /** id -> the RoomGroupInfo JSON (room_id[] as strings). */
        final Map<Long, JSONObject> groups = new LinkedHashMap<Long, JSONObject>();
        /** "roid/yyyy-MM-dd" -> Voucher JSON. */
        final Map<String, JSONObject> roomDays = new HashMap<String, JSONObject>();
        /** "groupId/yyyy-MM-dd" -> RoomGroupDay JSON. */
        final Map<String, JSONObject> groupDays = new HashMap<String, JSONObject>();

        Inn(long uid) {
            this.uid = uid;
        }
    }

    final ReplacementServer server;
    private final Map<Long, Inn> inns = new HashMap<Long, Inn>();
    private long nextRoomId = 101;
    private long nextGroupId = 501;
    private long nextGoodsId = 10001;
    private long nextShelfId = 50001;
    private long nextImageId = 901;

    public Rooms(ReplacementServer server) {
        this.server = server;
        server.command("inn.getRoomList", r -> roomList(inn(r)));
        server.command("inn.getRoomGroupList", r -> groupList(inn(r)));
        server.command("inn.getRoomInfo", r -> roomInfo(inn(r), r));
        server.command("inn.setRoom", this::setRoom);
        server.command("inn.delRoom", r -> delRoom(inn(r), r));
        server.command("inn.delRoomImg", r -> delRoomImg(inn(r), r));
        server.command("status_v2.getRoomStatus", r -> roomStatus(inn(r), r));
        server.command("inn.setBatchRoomSell", r -> batchRoomSell(inn(r), r));
        server.command("inn.onShelve", r -> shelveRoom(inn(r), r, true));
        server.command("inn.OffShelve", r -> shelveRoom(inn(r), r, false));
        server.command("inn.setMonth", r -> setMonth(inn(r), r, false));
        server.command("inn.setRoomGroupMonth", r -> setMonth(inn(r), r, true));
        server.command("inn.getRoomGroupInfo", r -> groupInfo(inn(r), r));
        server.command("inn.addRoomGroup", this::addRoomGroup);
        server.command("inn.updateRoomGroup", r -> updateGroup(inn(r), r));
        server.command("inn.setRoomsOfRoomGroup", r -> setGroupRooms(inn(r), r));
        server.command("inn.deleteRoomGroup", r -> deleteGroup(inn(r), r));
        server.command("status_v2.getAllRoomStatus", r -> allRoomStatus(inn(r), r));
        server.command("status_v2.getAllRoomGroupStatus", r -> allGroupStatus(inn(r), r));
        server.command("status_v2.getRoomGroupStatus", r -> groupStatus(inn(r), r));
        server.command("inn.setRoomGroupOnShelf", r -> shelveGroup(inn(r), r, true));
        server.command("inn.setRoomGroupOffShelf", r -> shelveGroup(inn(r), r, false));
        server.command("inn.setRoomGroupDay", r -> setGroupDay(inn(r), r));
        server.command("inn.toggleRoomGroupOnlyBlockBook", r -> toggleBlockBook(inn(r), r));
    }

    /**
     * The sell state of a room on a day ("yyyy-MM-dd"), created on demand: the JSON the app reads as a Voucher
     * (goods_id, money, earnest, status, orid, checkin_id, validdate). Status: 0 off the shelf, 1 on sale, 3 ordered,
     * 9 checked in, 10 checked out (see the app's arrays indexed by status). Null when the merchant has no such room.
     */
    public synchronized JSONObject roomDay(long uid, long roid, String date) {
        Inn inn = inns.get(uid);
        JSONObject room = inn == null ? null : inn.rooms.get(roid);
        if (room == null) {
            return null;
        }
        String key = roid + "/" + date;
        if (!inn.roomDays.containsKey(key)) {
            inn.roomDays.put(key, obj("checkin_id", 0, "goods_id", nextGoodsId++, "money", room.optDouble("money"),
                    "orid", 0, "earnest", 0, "validdate", date, "status", 1, "roid", roid));
        }
        return inn.roomDays.get(key);
    }

    /** The sell state of a room group on a day, created on demand: the JSON the app reads as a RoomGroupDay. */
    public synchronized JSONObject groupDay(long uid, long groupId, String date) {
        Inn inn = inns.get(uid);
        JSONObject group = inn == null ? null : inn.groups.get(groupId);
        if (group == null) {
            return null;
        }
        String key = groupId + "/" + date;
        if (!inn.groupDays.containsKey(key)) {
            inn.groupDays.put(key, obj("checkin_id", 0, "id", nextShelfId++, "room_group_id", groupId,
                    "room_group_name", group.optString("room_group_name"), "check_in_date", date,
                    "price", group.optDouble("price"), "earnest", group.optDouble("earnest"), "on_shelf", 1,
                    "order_id", 0, "order_type", 0, "status", 1));
        }
        return inn.groupDays.get(key);
    }

    /** Adds a room for the merchant (as inn.setRoom does); answers its id. */
    public synchronized long addRoom(long uid, String name, String description, double price) {
        long roid = nextRoomId++;
        inn(uid).rooms.put(roid, obj("roid", roid, "roname", name, "description", description, "money", price,
                "typeid", 0, "devices", new JSONObject(), "images", new JSONArray()));
        return roid;
    }

    /** Adds a room group of those rooms (as inn.addRoomGroup and inn.setRoomsOfRoomGroup do); answers its id. */
    public synchronized long addGroup(long uid, String name, List<Long> roomIds, double price) {
        long id = nextGroupId++;
        JSONArray ids = new JSONArray();
        for (Long roomId : roomIds) {
            ids.put(String.valueOf(roomId));
        }
        inn(uid).groups.put(id, obj("id", id, "user_id", String.valueOf(uid), "room_group_name", name,
                "description", "", "price", price, "earnest", 0, "thumbnail", "", "status", 1,
                "create_time", LocalDate.now() + " 00:00:00", "room_id", ids));
        return id;
    }

    /** The merchant's room as kept (roid, roname, description, money, typeid, devices, images), or null. */
    public synchronized JSONObject roomState(long uid, long roid) {
        Inn inn = inns.get(uid);
        return inn == null ? null : inn.rooms.get(roid);
    }

    /** The merchant's room group as kept (the RoomGroupInfo JSON), or null. */
    public synchronized JSONObject groupState(long uid, long groupId) {
        Inn inn = inns.get(uid);
        return inn == null ? null : inn.groups.get(groupId);
    }

    /** The merchant's rooms as kept (roid, roname, ...), in their order. */
    public synchronized List<JSONObject> rooms(long uid) {
        Inn inn = inns.get(uid);
        return inn == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(inn.rooms.values());
    }

    /** The merchant's room groups as kept (the RoomGroupInfo JSON: id, room_group_name, room_id[]), in their order. */
    public synchronized List<JSONObject> groups(long uid) {
        Inn inn = inns.get(uid);
        return inn == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(inn.groups.values());
    }

    /** The merchant's room-day (Voucher JSON, with roid and validdate) of that goods id, or null. */
    public synchronized JSONObject goodsDay(long uid, String goodsId) {
        Inn inn = inns.get(uid);
        return inn == null ? null : roomDayOfGoods(inn, goodsId);
    }

    /** The merchant's group-day (RoomGroupDay JSON, with room_group_id and check_in_date) of that shelf id, or null. */
    public synchronized JSONObject shelfDay(long uid, String shelfId) {
        Inn inn = inns.get(uid);
        for (JSONObject day : inn == null ? new ArrayList<JSONObject>() : inn.groupDays.values()) {
            if (String.valueOf(day.optLong("id")).equals(shelfId)) {
                return day;
            }
        }
        return null;
    }

    /** A JSON object of the keys and values. */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private synchronized Inn inn(long uid) {
        return inns.computeIfAbsent(uid, Inn::new);
    }

    private Inn inn(Request r) throws Failure {
        return inn(server.accounts.session(r).uid);
    }

    private static long id(Request r, String name) throws Failure {
        try {
            return Long.parseLong(r.get(name));
        } catch (NumberFormatException e) {
            throw new Failure(400, null, "参数错误: " + name);
        }
    }

    private static double number(Request r, String name) throws Failure {
        try {
            return Double.parseDouble(r.get(name).trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, null, "请输入正确的金额");
        }
    }

    private static LocalDate date(String text) throws Failure {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw new Failure(400, null, "日期错误: " + text);
        }
    }

    private static JSONObject room(Inn inn, long roid) throws Failure {
        JSONObject room = inn.rooms.get(roid);
        if (room == null) {
            throw new Failure(400, null, "房间不存在");
        }
        return room;
    }

    private static JSONObject group(Inn inn, long id) throws Failure {
        JSONObject group = inn.groups.get(id);
        if (group == null) {
            throw new Failure(400, null, "房间组不存在");
        }
        return group;
    }

    /** The room's first photo (relative to the static url), or "". */
    private static String thumbnail(JSONObject room) {
        JSONArray images = room.optJSONArray("images");
        if (images == null || images.length() == 0) {
            return "";
        }
        JSONObject first = images.optJSONObject(0);
        return first.optString(first.keys().next());
    }

    private synchronized JSONObject roomList(Inn inn) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject room : inn.rooms.values()) {
            list.put(new JSONObject().put("money", room.getDouble("money")).put("roid", room.getLong("roid"))
                    .put("thumbnail", thumbnail(room)).put("roname", room.getString("roname"))
                    .put("description", room.getString("description")));
        }
        return Accounts.done("").put("roomlist", list);
    }

    private synchronized JSONObject groupList(Inn inn) throws Exception {
        return Accounts.done("").put("list", new JSONArray(new ArrayList<JSONObject>(inn.groups.values())));
    }

    private synchronized JSONObject roomInfo(Inn inn, Request r) throws Exception {
        JSONObject room = room(inn, id(r, "roid"));
        JSONObject innProfile = server.accounts.session(r).inn;
        return Accounts.done("").put("roominfo", new JSONObject().put("money", room.getDouble("money"))
                .put("roid", room.getLong("roid")).put("thumbnail", thumbnail(room))
                .put("roname", room.getString("roname")).put("description", room.getString("description"))
                .put("devices", room.getJSONObject("devices")).put("images", room.getJSONArray("images"))
                .put("innname", innProfile.optString("innname")).put("typeid", room.getLong("typeid")));
    }

    /** Multipart: roname, description, typeid, devices[] (repeated), pic_1..pic_N (JPEG), roid when editing. */
    private synchronized JSONObject setRoom(Request r) throws Exception {
        Inn inn = inn(r);
        String name = r.get("roname").trim();
        String description = r.get("description").trim();
        if (name.isEmpty() || description.isEmpty()) {
            return Accounts.refused("房间名称和描述不能为空");
        }
        JSONObject room;
        if (r.get("roid").isEmpty()) {
            room = inn.rooms.get(addRoom(inn.uid, name, description, 0));
        } else {
            room = room(inn, id(r, "roid"));
        }
        room.put("roname", name).put("description", description)
                .put("typeid", ReplacementServer.parseInt(r.get("typeid"), 0));
        JSONObject devices = new JSONObject();
        for (String key : r.all("devices[]")) {
            devices.put(key, 1);
        }
        room.put("devices", devices);
        List<String> parts = new ArrayList<String>(r.files.keySet());
        parts.sort((a, b) -> ReplacementServer.parseInt(a.replace("pic_", ""), 0)
                - ReplacementServer.parseInt(b.replace("pic_", ""), 0));
        for (String part : parts) {
            long imageId = nextImageId++;
            String file = "room_" + room.getLong("roid") + "_" + imageId + ".jpg";
            server.putFile(file, r.files.get(part));
            room.getJSONArray("images").put(new JSONObject().put(String.valueOf(imageId), file));
        }
        return Accounts.done("保存成功").put("roid", room.getLong("roid"));
    }

    private synchronized JSONObject delRoom(Inn inn, Request r) throws Exception {
        long roid = id(r, "roid");
        room(inn, roid);
        for (JSONObject day : inn.roomDays.values()) {
            if (day.getLong("roid") == roid && day.getInt("status") >= 3) {
                return Accounts.refused("该房间有订单，不能删除");
            }
        }
        inn.rooms.remove(roid);
        inn.roomDays.values().removeIf(day -> day.optLong("roid") == roid);
        for (JSONObject group : inn.groups.values()) {
            JSONArray ids = group.getJSONArray("room_id");
            for (int i = ids.length() - 1; i >= 0; i--) {
                if (ids.getString(i).equals(String.valueOf(roid))) {
                    ids.remove(i);
                }
            }
        }
        return Accounts.done("删除成功");
    }

    private synchronized JSONObject delRoomImg(Inn inn, Request r) throws Exception {
        String imgid = r.get("imgid");
        for (JSONObject room : inn.rooms.values()) {
            JSONArray images = room.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                if (images.getJSONObject(i).has(imgid)) {
                    images.remove(i);
                    return Accounts.done("图片已删除");
                }
            }
        }
        return Accounts.refused("图片不存在");
    }

    /** The dates from..to inclusive. */
    private static List<String> dates(String from, String to) throws Failure {
        List<String> dates = new ArrayList<String>();
        LocalDate end = date(to);
        for (LocalDate d = date(from); !d.isAfter(end) && dates.size() < 400; d = d.plusDays(1)) {
            dates.add(d.toString());
        }
        return dates;
    }

    private synchronized JSONObject roomStatus(Inn inn, Request r) throws Exception {
        long roid = id(r, "roid");
        room(inn, roid);
        JSONArray days = new JSONArray();
        for (String d : dates(r.get("starttime"), r.get("stoptime"))) {
            days.put(roomDay(inn.uid, roid, d));
        }
        return Accounts.done("").put("roomstatus", days);
    }

    private JSONObject roomDayOfGoods(Inn inn, String goodsId) {
        for (JSONObject day : inn.roomDays.values()) {
            if (String.valueOf(day.optLong("goods_id")).equals(goodsId)) {
                return day;
            }
        }
        return null;
    }

    private synchronized JSONObject batchRoomSell(Inn inn, Request r) throws Exception {
        double money = number(r, "money");
        double earnest = number(r, "earnest");
        JSONArray ids = new JSONArray(r.get("room_goods_ids").isEmpty() ? "[]" : r.get("room_goods_ids"));
        List<JSONObject> days = new ArrayList<JSONObject>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject day = roomDayOfGoods(inn, ids.getString(i));
            if (day == null) {
                return Accounts.refused("房间商品不存在");
            }
            days.add(day);
        }
        for (JSONObject day : days) {
            day.put("money", money).put("earnest", earnest);
        }
        return Accounts.done("价格已修改");
    }

    /** Puts the free days of the range on sale (0 -> 1) or off (1 -> 0). */
    private synchronized JSONObject shelveRoom(Inn inn, Request r, boolean on) throws Exception {
        long roid = id(r, "roid");
        room(inn, roid);
        for (String d : dates(r.get("starttime"), r.get("stoptime"))) {
            JSONObject day = roomDay(inn.uid, roid, d);
            if (day.getInt("status") == (on ? 0 : 1)) {
                day.put("status", on ? 1 : 0);
            }
        }
        return Accounts.done(on ? "已上架" : "已下架");
    }

    private synchronized JSONObject setMonth(Inn inn, Request r, boolean forGroup) throws Exception {
        long id = id(r, forGroup ? "room_group_id" : "room_id");
        if (forGroup) {
            group(inn, id);
        } else {
            room(inn, id);
        }
        YearMonth month;
        try {
            month = YearMonth.parse(r.get("year_month"));
        } catch (DateTimeParseException e) {
            throw new Failure(400, null, "月份错误");
        }
        double normalPrice = number(r, "normal_price");
        double weekendPrice = number(r, "weekend_price");
        double normalEarnest = number(r, "normal_earnest");
        double weekendEarnest = number(r, "weekend_earnest");
        List<String> weekend = new ArrayList<String>(r.all("weekend_dates[][]"));
        weekend.addAll(r.all("weekend_dates[]"));
        long uid = inn.uid;
        for (int i = 1; i <= month.lengthOfMonth(); i++) {
            LocalDate d = month.atDay(i);
            boolean isWeekend = weekend.contains(String.valueOf(d.getDayOfWeek().getValue() % 7));
            double price = isWeekend ? weekendPrice : normalPrice;
            double earnest = isWeekend ? weekendEarnest : normalEarnest;
            if (forGroup) {
                groupDay(uid, id, d.toString()).put("price", price).put("earnest", earnest);
            } else {
                roomDay(uid, id, d.toString()).put("money", price).put("earnest", earnest);
            }
        }
        return Accounts.done("修改成功");
    }

    private synchronized JSONObject groupInfo(Inn inn, Request r) throws Exception {
        JSONObject group = group(inn, id(r, "room_group_id"));
        JSONArray rooms = new JSONArray();
        JSONArray ids = group.getJSONArray("room_id");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject room = inn.rooms.get(Long.parseLong(ids.getString(i)));
            if (room != null) {
                rooms.put(new JSONObject().put("roid", room.getLong("roid")).put("thumbnail", thumbnail(room))
                        .put("roname", room.getString("roname")).put("description", room.getString("description")));
            }
        }
        return Accounts.done("").put("rooms", rooms);
    }

    /** The ids of the `rooms` param (a JSON array of ids), all rooms of the merchant. */
    private static List<Long> roomIds(Inn inn, Request r) throws Exception {
        JSONArray array = new JSONArray(r.get("rooms").isEmpty() ? "[]" : r.get("rooms"));
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < array.length(); i++) {
            long roid = Long.parseLong(array.getString(i));
            room(inn, roid);
            if (!ids.contains(roid)) {
                ids.add(roid);
            }
        }
        return ids;
    }

    private synchronized JSONObject addRoomGroup(Request r) throws Exception {
        Inn inn = inn(r);
        String name = r.get("room_group_name").trim();
        if (name.isEmpty()) {
            return Accounts.refused("请输入房间组名称");
        }
        List<Long> ids = roomIds(inn, r);
        if (ids.isEmpty()) {
            return Accounts.refused("请选择房间");
        }
        long id = addGroup(inn.uid, name, ids, 0);
        inn.groups.get(id).put("description", r.get("description"));
        return Accounts.done("房间组已添加").put("id", id);
    }

    private synchronized JSONObject updateGroup(Inn inn, Request r) throws Exception {
        JSONObject group = group(inn, id(r, "room_group_id"));
        String name = r.get("room_group_name").trim();
        if (name.isEmpty()) {
            return Accounts.refused("请输入房间组名称");
        }
        group.put("room_group_name", name).put("description", r.get("description"));
        for (JSONObject day : inn.groupDays.values()) {
            if (day.getLong("room_group_id") == group.getLong("id")) {
                day.put("room_group_name", name);
            }
        }
        return Accounts.done("房间组已修改");
    }

    private synchronized JSONObject setGroupRooms(Inn inn, Request r) throws Exception {
        JSONObject group = group(inn, id(r, "room_group_id"));
        List<Long> ids = roomIds(inn, r);
        if (ids.isEmpty()) {
            return Accounts.refused("请选择房间");
        }
        JSONArray array = new JSONArray();
        for (Long roid : ids) {
            array.put(String.valueOf(roid));
        }
        group.put("room_id", array);
        return Accounts.done("房间组已修改");
    }

    private synchronized JSONObject deleteGroup(Inn inn, Request r) throws Exception {
        long id = id(r, "room_group_id");
        group(inn, id);
        for (JSONObject day : inn.groupDays.values()) {
            if (day.getLong("room_group_id") == id && day.getInt("status") >= 3) {
                return Accounts.refused("该房间组有订单，不能删除");
            }
        }
        inn.groups.remove(id);
        inn.groupDays.values().removeIf(day -> day.optLong("room_group_id") == id);
        return Accounts.done("房间组已删除");
    }

    private synchronized JSONObject allRoomStatus(Inn inn, Request r) throws Exception {
        List<String> dates = dates(r.get("starttime"), r.get("stoptime"));
        JSONArray list = new JSONArray();
        for (JSONObject room : inn.rooms.values()) {
            JSONArray days = new JSONArray();
            for (String d : dates) {
                days.put(roomDay(inn.uid, room.getLong("roid"), d));
            }
            list.put(new JSONObject().put("room", new JSONObject().put("id", room.getLong("roid"))
                    .put("thumbnail", thumbnail(room)).put("roname", room.getString("roname"))
                    .put("description", room.getString("description"))).put("days", days));
        }
        return Accounts.done("").put("list", list);
    }

    private synchronized JSONObject allGroupStatus(Inn inn, Request r) throws Exception {
        List<String> dates = dates(r.get("starttime"), r.get("stoptime"));
        JSONArray list = new JSONArray();
        for (JSONObject group : inn.groups.values()) {
            JSONArray days = new JSONArray();
            for (String d : dates) {
                days.put(groupDay(inn.uid, group.getLong("id"), d));
            }
            list.put(new JSONObject().put("roomgroup", group).put("days", days));
        }
        return Accounts.done("").put("list", list);
    }

    private synchronized JSONObject groupStatus(Inn inn, Request r) throws Exception {
        long id = id(r, "room_group_id");
        group(inn, id);
        JSONArray days = new JSONArray();
        for (String d : dates(r.get("fromDate"), r.get("toDate"))) {
            days.put(groupDay(inn.uid, id, d));
        }
        return Accounts.done("").put("list", days);
    }

    /** Puts the group's free days of the range on sale (0 -> 1) or off (1 or 2 -> 0). */
    private synchronized JSONObject shelveGroup(Inn inn, Request r, boolean on) throws Exception {
        long id = id(r, "room_group_id");
        group(inn, id);
        for (String d : dates(r.get("fromDate"), r.get("toDate"))) {
            JSONObject day = groupDay(inn.uid, id, d);
            int status = day.getInt("status");
            if (on ? status == 0 : status == 1 || status == 2) {
                day.put("status", on ? 1 : 0).put("on_shelf", on ? 1 : 0);
            }
        }
        return Accounts.done(on ? "已上架" : "已下架");
    }

    private JSONObject groupDayOfShelf(Inn inn, Request r) throws Exception {
        long shelfId = id(r, "room_group_shelf_id");
        for (JSONObject day : inn.groupDays.values()) {
            if (day.getLong("id") == shelfId) {
                return day;
            }
        }
        throw new Failure(400, null, "房间组商品不存在");
    }

    private synchronized JSONObject setGroupDay(Inn inn, Request r) throws Exception {
        JSONObject day = groupDayOfShelf(inn, r);
        day.put("price", number(r, "price")).put("earnest", number(r, "earnest"));
        return Accounts.done("价格已修改");
    }

    /** only=1: on sale (1) -> for block booking only (2); only=0: back. */
    private synchronized JSONObject toggleBlockBook(Inn inn, Request r) throws Exception {
        JSONObject day = groupDayOfShelf(inn, r);
        boolean only = "1".equals(r.get("only"));
        if (day.getInt("status") != (only ? 1 : 2)) {
            return Accounts.refused("该日期不能修改");
        }
        day.put("status", only ? 2 : 1);
        return Accounts.done("修改成功");
    }
}
