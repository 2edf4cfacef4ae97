/*
 * Part of the replacement server (stand-in for the app's backend, see ReplacementServer): the accounts. Keeps in
 * memory the accounts (the username is the phone), their sessions and web tokens, and the SMS codes sent per phone,
 * and serves the user.* commands of both gateways (user.getUser and user.setUser answer the inn profile on the inn
 * gateway). user.open_login checks the WeChat token with the WeChat stand-in (WXOAuth) and logs in the account bound
 * to its open id, creating it the first time (username "wx_" + open id).
 */
package cn.solviza.backend;

import cn.solviza.backend.ReplacementServer.Failure;
import cn.solviza.backend.ReplacementServer.Request;

import com.tencent.mm.sdk.openapi.WXOAuth;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    /** The inn profile fields the app may change with user.setUser on the inn gateway. */
    static final String[] INN_FIELDS = {"contactphone", "email", "innname", "innadr", "lon", "lat", "defaultonlymoney",
            "defaultallmoney", "before_pay_inform", "sms_pay_success_template", "sms_checkin_reminder_template"};

    public static class Account {
        public final long uid;
        public final String username;
        public String password;
        public String nick = "";
        public int sex = 2;
        public String birth = "";
        public String sign = "";
        public String picMiddle = "";
        public int shopStatus = 4;
        public String token;
        public String refreshToken;
        public long tokenExpire;
        /** The inn profile (user.getUser on the inn gateway). */
        public final JSONObject inn = new JSONObject();

        Account(long uid, String username, String password) {
            this.uid = uid;
            this.username = username;
            this.password = password;
        }
    }

    private final ReplacementServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byName = new ConcurrentHashMap<String, Account>();
    /** session_id -> account. */
    private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    /** phone -> {purpose ("register" or "reset"), code} of the last SMS code sent. */
    private final Map<String, String[]> smsCodes = new ConcurrentHashMap<String, String[]>();
    /** WeChat open_id -> the account bound to it. */
    private final Map<String, Account> byOpenId = new ConcurrentHashMap<String, Account>();
    private long nextUid = 10001;
    private int avatars;

    public Accounts(ReplacementServer server) {
        this.server = server;
        server.command("user.login", this::login);
        server.command("user.getUser", r -> user(session(r)));
        server.innCommand("user.getUser", r -> innProfile(session(r)));
        server.command("user.userCheck", this::userCheck);
        server.command("user.sendRegVcodeBySms", r -> sendCode(r, "register"));
        server.command("user.findpass", r -> sendCode(r, "reset"));
        server.command("user.register", this::register);
        server.command("user.setFindPass", this::setFindPass);
        server.command("user.setUser", this::setPassword);
        server.innCommand("user.setUser", this::setInnProfile);
        server.command("user.logout", r -> {
            session(r);
            sessions.remove(r.get("session_id"));
            return done("已退出登录");
        });
        server.command("user.refreshToken", this::refreshToken);
        server.command("user.setProfile", this::setProfile);
        server.command("user.open_login", this::openLogin);
    }

    /** Creates an account (for tests and for user.register). */
    public synchronized Account create(String username, String password, String nick) {
        Account account = new Account(nextUid++, username, password);
        account.nick = nick == null ? "" : nick;
        try {
            account.inn.put("id", account.uid).put("username", username).put("contactphone", username)
                    .put("innphone", username).put("innname", "").put("innadr", "").put("email", "")
                    .put("lon", 0).put("lat", 0).put("roleid", 2).put("advancedaysnum", 30).put("isdel", 0)
                    .put("defaultonlymoney", 0).put("defaultallmoney", 0).put("chargerate", 0.006)
                    .put("weixin_url", server.url() + "index?_c=inn&uid=" + account.uid)
                    .put("admin_url", server.url() + "index?_c=admin&uid=" + account.uid)
                    .put("before_pay_inform", "").put("sms_pay_success_template", "")
                    .put("sms_checkin_reminder_template", "").put("img3durl", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byName.put(username, account);
        return account;
    }

    public Account find(String username) {
        return byName.get(username);
    }

    /** The last SMS code sent to the phone (null when none). */
    public String codeSentTo(String phone) {
        String[] sent = smsCodes.get(phone);
        return sent == null ? null : sent[1];
    }

    /** Whether the session is open (logged in). */
    public boolean isSessionOpen(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    /** Ends the account's sessions (as when it signs in elsewhere or its sessions time out). */
    public void endSessions(String username) {
        sessions.values().removeIf(account -> account.username.equals(username));
    }

    /** The account of the request's session, or the "nologin" refusal. */
    Account session(Request r) throws Failure {
        Account account = sessions.get(r.get("session_id"));
        if (account == null) {
            throw new Failure(401, "nologin", "请重新登录");
        }
        return account;
    }

    static JSONObject done(String msg) throws Exception {
        return new JSONObject().put("code", 1).put("msg", msg);
    }

    static JSONObject refused(String msg) throws Exception {
        return new JSONObject().put("code", 0).put("msg", msg).put("value", msg);
    }

    static boolean isPhone(String s) {
        return s.matches("1[0-9]{10}");
    }

    private JSONObject login(Request r) throws Exception {
        Account account = byName.get(r.get("username"));
        if (account == null || !account.password.equals(r.get("password"))) {
            return refused("用户名或密码错误");
        }
        return openSession(account);
    }

    /** The account bound to the WeChat open id (null when none). */
    public Account findByOpenId(String openId) {
        return byOpenId.get(openId);
    }

    /** Checks the WeChat token with WeChat, then logs in the user bound to its open id, creating it the first time. */
    private JSONObject openLogin(Request r) throws Exception {
        if (!"weixin".equals(r.get("type"))) {
            return refused("不支持的登录方式");
        }
        JSONObject wechat = WXOAuth.userInfo(r.get("access_token"), r.get("open_id"));
        if (wechat.optInt("errcode") != 0) {
            return refused(wechat.optString("errmsg"));
        }
        Account account;
        synchronized (this) {
            account = byOpenId.get(r.get("open_id"));
            if (account == null) {
                account = create("wx_" + r.get("open_id"), UUID.randomUUID().toString(), wechat.optString("nickname"));
                account.picMiddle = wechat.optString("headimgurl");
                byOpenId.put(r.get("open_id"), account);
            }
        }
        return openSession(account);
    }

    private JSONObject openSession(Account account) throws Exception {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, account);
        newToken(account);
        return tokens(account, done("登录成功")).put("user", userJson(account)).put("static_url", server.filesUrl())
                .put("session_id", sessionId).put("shop_status", account.shopStatus);
    }

    private void newToken(Account account) {
        account.token = UUID.randomUUID().toString().replace("-", "");
        account.refreshToken = UUID.randomUUID().toString().replace("-", "");
        account.tokenExpire = System.currentTimeMillis() / 1000 + 7200;
    }

    private static JSONObject tokens(Account account, JSONObject into) throws Exception {
        return into.put("token", account.token).put("refresh_token", account.refreshToken)
                .put("token_expire", String.valueOf(account.tokenExpire));
    }

    private static JSONObject userJson(Account account) throws Exception {
        return new JSONObject().put("uid", account.uid).put("username", account.username).put("nick", account.nick)
                .put("sex", account.sex).put("birth", account.birth).put("sign", account.sign)
                .put("pic_middle", account.picMiddle).put("pic_small", account.picMiddle);
    }

    private JSONObject user(Account account) throws Exception {
        return userJson(account).put("shop_status", account.shopStatus);
    }

    private JSONObject innProfile(Account account) throws Exception {
        JSONObject options = new JSONObject()
                .put("devices", new JSONArray().put(new JSONObject().put("1", "WiFi"))
                        .put(new JSONObject().put("2", "空调")).put(new JSONObject().put("3", "热水")))
                .put("earnestrate", new JSONArray().put(new JSONObject().put("0", "不收定金"))
                        .put(new JSONObject().put("30", "30%")).put(new JSONObject().put("100", "全额")))
                .put("roomtype", new JSONArray().put(new JSONObject().put("1", "单人间"))
                        .put(new JSONObject().put("2", "双人间")).put(new JSONObject().put("3", "大床房")));
        return new JSONObject().put("user", new JSONObject(account.inn.toString()))
                .put("static_url", server.filesUrl()).put("options", options);
    }

    private JSONObject userCheck(Request r) throws Exception {
        String username = r.get("username");
        if (!isPhone(username)) {
            return new JSONObject().put("code", 2).put("msg", "请输入正确的手机号").put("value", "请输入正确的手机号");
        }
        if (byName.containsKey(username)) {
            return new JSONObject().put("code", 0).put("msg", "该帐户已存在").put("value", "该手机号已被注册");
        }
        return new JSONObject().put("code", 1).put("msg", "该手机号可以注册").put("value", "该帐户不存在");
    }

    private JSONObject sendCode(Request r, String purpose) throws Exception {
        String phone = r.get("phone");
        if (!isPhone(phone)) {
            return refused("请输入正确的手机号");
        }
        boolean exists = byName.containsKey(phone);
        if (purpose.equals("register") && exists) {
            return refused("该手机号已被注册");
        }
        if (purpose.equals("reset") && !exists) {
            return refused("该帐户不存在");
        }
        smsCodes.put(phone, new String[] {purpose, String.format("%06d", random.nextInt(1000000))});
        return done("验证码已发送，请查收短信");
    }

    /** Takes the phone's code if it matches (a code is good once). */
    private boolean takeCode(String phone, String purpose, String code) {
        String[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(purpose) || !sent[1].equals(code)) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    private JSONObject register(Request r) throws Exception {
        String username = r.get("username");
        if (byName.containsKey(username)) {
            return refused("该手机号已被注册");
        }
        if (r.get("password").isEmpty()) {
            return refused("请输入密码");
        }
        if (!takeCode(username, "register", r.get("vcode"))) {
            return refused("验证码错误");
        }
        create(username, r.get("password"), "");
        return done("注册成功");
    }

    private JSONObject setFindPass(Request r) throws Exception {
        Account account = byName.get(r.get("username"));
        if (account == null) {
            return refused("该帐户不存在");
        }
        if (r.get("password").isEmpty()) {
            return refused("请输入密码");
        }
        if (!takeCode(account.username, "reset", r.get("vcode"))) {
            return refused("验证码错误");
        }
        account.password = r.get("password");
        return done("密码已重置");
    }

    private JSONObject setPassword(Request r) throws Exception {
        Account account = session(r);
        if (r.get("password").isEmpty()) {
            return refused("请输入新密码");
        }
        if (!account.password.equals(r.get("passwordold"))) {
            return refused("原密码错误");
        }
        account.password = r.get("password");
        return done("密码已修改");
    }

    private JSONObject setInnProfile(Request r) throws Exception {
        Account account = session(r);
        for (String field : INN_FIELDS) {
            if (r.params.containsKey(field)) {
                account.inn.put(field, r.get(field));
            }
        }
        for (String number : new String[] {"lon", "lat", "defaultonlymoney", "defaultallmoney"}) {
            account.inn.put(number, Double.parseDouble(account.inn.optString(number, "0")));
        }
        return done("保存成功");
    }

    private JSONObject refreshToken(Request r) throws Exception {
        for (Account account : byName.values()) {
            if (String.valueOf(account.uid).equals(r.get("uid")) && r.get("refresh_token").equals(account.refreshToken)) {
                newToken(account);
                return tokens(account, done("ok"));
            }
        }
        return refused("refresh_token 无效");
    }

    private JSONObject setProfile(Request r) throws Exception {
        Account account = session(r);
        byte[] avatar = r.files.get("avatar");
        if (avatar != null) {
            if (avatar.length == 0) {
                return refused("头像文件为空");
            }
            String name = "avatar_" + account.uid + "_" + (++avatars) + ".jpg";
            account.picMiddle = server.putFile(name, avatar);
            return done("头像已更新");
        }
        if (r.params.containsKey("nick")) {
            account.nick = r.get("nick");
        }
        if (r.params.containsKey("sign")) {
            account.sign = r.get("sign");
        }
        if (r.params.containsKey("birth")) {
            account.birth = r.get("birth");
        }
        if (r.params.containsKey("sex")) {
            account.sex = "1".equals(r.get("sex")) ? 1 : 2;
        }
        return done("资料已保存");
    }
}
