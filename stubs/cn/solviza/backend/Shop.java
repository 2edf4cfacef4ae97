/*
 * Part of the replacement backend server (see ReplacementServer): the shop applications, withdrawals and micro-site styles, kept in memory.
 */
package cn.solviza.backend;

import cn.solviza.backend.Accounts.Account;
import cn.solviza.backend.ReplacementServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Shop {

    /** The food sub-types (shop.typeExt; an application's type_ext is the index). */
    static final String[] FOOD_TYPES = {"中餐", "西餐", "快餐小吃", "火锅烧烤", "咖啡茶饮"};
    /** The photos of an application: business licence, ID front, ID back. */
    static final String[] PHOTOS = {"gongshang_pic", "shenfen_pic1", "shenfen_pic2"};
    /** The micro-site styles: styletype -> the name the app shows (its weixin_style_array). */
    static final String[][] STYLES = {{"blue_style", "蓝色风格"}, {"btn_style", "按钮风格"}};
    static final int WITHDRAW_PAGE_SIZE = ReplacementServer.PAGE_SIZE;

    /** A merchant's money: the balance not yet withdrawn, the total withdrawn, the withdrawals (newest first). */
    static class Money {
        double remaining;
        double total;
        final List<JSONObject> records = new ArrayList<JSONObject>();
    }

    final ReplacementServer server;
    /** The smallest and largest single withdrawal. */
    public double minWithdraw = 100;
    public double maxWithdraw = 50000;
    /** uid -> the application draft (the JSON shop.getApplyInfo answers). */
    private final Map<Long, JSONObject> applications = new ConcurrentHashMap<Long, JSONObject>();
    private final Map<Long, Money> money = new ConcurrentHashMap<Long, Money>();
    /** uid -> the micro-site style (the JSON user.getUserStyle answers as `info`). */
    private final Map<Long, JSONObject> styles = new ConcurrentHashMap<Long, JSONObject>();
    private long nextWithdrawId = 1;
    private int uploads;

    public Shop(ReplacementServer server) {
        this.server = server;
        server.command("shop.typeExt", r -> {
            server.accounts.session(r);
            return new JSONArray(FOOD_TYPES);
        });
        server.command("shop.getApplyInfo", r -> application(server.accounts.session(r).uid));
        server.command("shop.uploadPhoto", this::uploadPhoto);
        server.command("shop.applyShop", this::applyShop);
        server.command("inn.getWithdrawList", this::withdrawList);
        server.command("inn.withdraw", this::withdraw);
        server.command("user.getUserStyle", r -> {
            Account account = server.accounts.session(r);
            return Accounts.done("ok").put("info", new JSONObject(style(account.uid).toString()));
        });
        server.command("user.setUserStyle", this::setUserStyle);
    }

    /** Sets the merchant's balance that may still be withdrawn (as paid orders would). */
    public void setRemainingBalance(long uid, double remaining) {
        money(uid).remaining = remaining;
    }

    /** The merchant's balance that may still be withdrawn. */
    public double remainingBalance(long uid) {
        return money(uid).remaining;
    }

    private Money money(long uid) {
        return money.computeIfAbsent(uid, k -> new Money());
    }

    /** The merchant's application draft (created empty on demand). */
    public synchronized JSONObject application(long uid) throws Exception {
        JSONObject apply = applications.get(uid);
        if (apply == null) {
            apply = new JSONObject().put("title", "").put("shop_type", new JSONArray().put(1).put(0)).put("person", "")
                    .put("contact", "").put("type_ext", 0).put("gongshang_pic", "").put("shenfen_pic1", "")
                    .put("shenfen_pic2", "").put("status", 0);
            applications.put(uid, apply);
        }
        return apply;
    }

    private synchronized JSONObject uploadPhoto(Request r) throws Exception {
        Account account = server.accounts.session(r);
        if (account.shopStatus == 1 || account.shopStatus == 2) {
            return Accounts.refused("申请已提交，不能再修改");
        }
        for (String photo : PHOTOS) {
            byte[] image = r.files.get(photo);
            if (image != null) {
                if (image.length == 0) {
                    return Accounts.refused("图片文件为空");
                }
                String name = "shop_" + account.uid + "_" + photo + "_" + (++uploads) + ".jpg";
                application(account.uid).put(photo, server.putFile(name, image));
                return Accounts.done("上传成功");
            }
        }
        return Accounts.refused("请选择要上传的图片");
    }

    private synchronized JSONObject applyShop(Request r) throws Exception {
        Account account = server.accounts.session(r);
        if (account.shopStatus == 1) {
            return Accounts.refused("您已开店");
        }
        if (account.shopStatus == 2) {
            return Accounts.refused("申请已提交，请等待审核");
        }
        JSONObject apply = application(account.uid);
        for (String field : new String[] {"title", "person", "contact"}) {
            if (r.get(field).trim().isEmpty()) {
                return Accounts.refused("请填写商户名称、联系人和联系方式");
            }
        }
        for (String photo : PHOTOS) {
            if (apply.optString(photo).isEmpty()) {
                return Accounts.refused("请上传营业执照和身份证正反面照片");
            }
        }
        int hotel = "1".equals(r.get("shop_type[0]")) ? 1 : 0;
        int food = "1".equals(r.get("shop_type[1]")) ? 1 : 0;
        if (hotel + food == 0) {
            return Accounts.refused("请选择商户类型");
        }
        int typeExt = ReplacementServer.parseInt(r.get("type_ext"), 0);
        if (food == 1 && (typeExt < 0 || typeExt >= FOOD_TYPES.length)) {
            return Accounts.refused("请选择餐饮类型");
        }
        apply.put("title", r.get("title")).put("person", r.get("person")).put("contact", r.get("contact"))
                .put("shop_type", new JSONArray().put(hotel).put(food)).put("type_ext", food == 1 ? typeExt : 0)
                .put("status", 1);
        account.shopStatus = 2;
        return Accounts.done("申请已提交，请等待审核");
    }

    private JSONObject withdrawList(Request r) throws Exception {
        Account account = server.accounts.session(r);
        Money m = money(account.uid);
        synchronized (m) {
            JSONArray list = ReplacementServer.pageItems(m.records, r, record -> record);
            return new JSONObject().put("pages", (m.records.size() + WITHDRAW_PAGE_SIZE - 1) / WITHDRAW_PAGE_SIZE)
                    .put("remaining_balance", m.remaining).put("max_withdraw_cash", Math.min(maxWithdraw, m.remaining))
                    .put("min_withdraw_cash", minWithdraw).put("total_withdraw_cash", m.total)
                    .put("withdraw_list", list);
        }
    }

    private JSONObject withdraw(Request r) throws Exception {
        Account account = server.accounts.session(r);
        Money m = money(account.uid);
        synchronized (m) {
            double amount;
            try {
                amount = Double.parseDouble(r.get("money"));
            } catch (NumberFormatException e) {
                return Accounts.refused("请输入提现金额");
            }
            if (amount < minWithdraw) {
                return Accounts.refused("提现金额不能少于" + minWithdraw + "元");
            }
            if (amount > m.remaining) {
                return Accounts.refused("提现金额不能超过余额" + m.remaining + "元");
            }
            if (amount > maxWithdraw) {
                return Accounts.refused("单次提现不能超过" + maxWithdraw + "元");
            }
            for (String field : new String[] {"account", "account_owner", "branch_name"}) {
                if (r.get(field).trim().isEmpty()) {
                    return Accounts.refused("请填写收款帐号、开户人和开户行");
                }
            }
            m.remaining -= amount;
            m.total += amount;
            m.records.add(0, new JSONObject().put("id", nextWithdrawId++).put("time", System.currentTimeMillis() / 1000)
                    .put("status", 0).put("remark", "").put("money", amount).put("account", r.get("account"))
                    .put("account_owner", r.get("account_owner")).put("branch_name", r.get("branch_name"))
                    .put("type", 1).put("erorr_text", ""));
            return Accounts.done("提现申请已提交");
        }
    }

    /** The merchant's micro-site style (the default one until it is saved). */
    public synchronized JSONObject style(long uid) throws Exception {
        JSONObject style = styles.get(uid);
        if (style == null) {
            String[] backgrounds = {"#3a7bd5", "#3ad59f", "#f5a623", "#d0021b", "#9013fe", "#4a4a4a"};
            style = new JSONObject().put("styletype", STYLES[0][0]).put("styletype_name", STYLES[0][1])
                    .put("mark_icon", "").put("background_image", "");
            for (int i = 1; i <= 6; i++) {
                style.put("mytip_background" + i, backgrounds[i - 1]).put("mytip_color" + i, "#ffffff");
            }
            styles.put(uid, style);
        }
        return style;
    }

    private synchronized JSONObject setUserStyle(Request r) throws Exception {
        Account account = server.accounts.session(r);
        JSONObject style = style(account.uid);
        String type = r.get("styletype");
        String typeName = null;
        for (String[] known : STYLES) {
            if (known[0].equals(type)) {
                typeName = known[1];
            }
        }
        if (typeName == null) {
            return Accounts.refused("未知的风格");
        }
        for (int i = 1; i <= 6; i++) {
            for (String key : new String[] {"mytip_background" + i, "mytip_color" + i}) {
                if (r.params.containsKey(key) && !r.get(key).matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
                    return Accounts.refused("颜色格式不正确");
                }
            }
        }
        for (int i = 1; i <= 6; i++) {
            for (String key : new String[] {"mytip_background" + i, "mytip_color" + i}) {
                if (r.params.containsKey(key)) {
                    style.put(key, r.get(key));
                }
            }
        }
        style.put("styletype", type).put("styletype_name", typeName);
        byte[] image = r.files.get("background_image");
        if (image != null && image.length > 0) {
            String name = "style_" + account.uid + "_" + (++uploads) + ".jpg";
            server.putFile(name, image);
            style.put("background_image", name);
        }
        return Accounts.done("保存成功");
    }
}
