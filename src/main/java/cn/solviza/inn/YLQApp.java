/*
 * Holds the app's process-wide login, token and option state as the Android Application subclass,
 * published through a static field in onCreate. Startup sets up analytics, the WeChat API and the
 * common helper, then restores the saved WeChat token from the "weixin" preferences and asks the
 * server to refresh it when it is not valid. A login goes through login and then onLoginSuccess,
 * which stores the user tokens, copies the login response into fields, fetches the user profile
 * and starts the push service. The profile callback then refills the option lists through
 * saveOptions, and onAccountChanged resets the in-memory login state.
 */
package cn.solviza.inn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.solviza.inn.api.AccessToken;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.CommonHelper;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.model.InnProfile;
import cn.solviza.inn.model.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class YLQApp extends Application {

    final private static String TAG = YLQApp.class.getSimpleName();

    public IWXAPI wxApi;
    public AccessToken userToken = null;
    public AccessToken weixinToken = null;
    public boolean loggedIn = false;
    public InnProfile currentUser = null;

    /**
     * Overwritten from the login response's shop_status, and set back to this same starting value
     * by onAccountChanged.
     */
    public int shopStatus = 4;

    /**
     * Static, so it outlives any single screen; set by applyLoginData and cleared by
     * onAccountChanged.
     */
    public static UserInfo loginUser;
    /**
     * staticUrl comes from the login response, while staticUrlAlt comes from the user profile
     * response.
     */
    public static String staticUrl = null;
    public static String staticUrlAlt = null;

    /**
     * These three lists are cleared and rebuilt by saveOptions whenever a profile response carries
     * an options object.
     */
    public static List<BasicNameValuePair> devices = new ArrayList<BasicNameValuePair>();
    public static List<BasicNameValuePair> earnestRates = new ArrayList<BasicNameValuePair>();
    public static List<BasicNameValuePair> roomTypes = new ArrayList<BasicNameValuePair>();

    // data kept for the logged-in account, dropped on logout / account change
    public static Map<String, Object> userCache = new HashMap<String, Object>();
    public static List<Object> userRecords = new ArrayList<Object>();
    public static List<Object> userItems = new ArrayList<Object>();

    /**
     * Assigned in onCreate; the static helpers below dereference it, so calling them before the
     * application is created throws NullPointerException.
     */
    public static YLQApp instance;

    static {
        // Runs once at class load, before onCreate, so the RoboGuice setting is in place before
        // any injection happens.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    public static YLQApp getInstance() {
        return instance;
    }


    public static boolean isLoggedIn() {
        return instance.loggedIn;
    }

    public static void setLoggedIn(boolean aLoggedIn) {
        instance.loggedIn = aLoggedIn;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        com.umeng.analytics.MobclickAgent.enableEncrypt(true);
        com.umeng.analytics.MobclickAgent.setScenarioType(getApplicationContext(), com.umeng.analytics.MobclickAgent.EScenarioType.E_UM_NORMAL);
        getDeviceInfo(getApplicationContext());

        Log.v(TAG, "onCreate");
        // Assigned only after the analytics setup and getDeviceInfo, so getInstance returns null
        // for anything reached from those earlier calls.
        instance = this;

        // ***** WEIXIN INIT *****//
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        wxApi.registerApp("YOUR_WEIXIN_APP_ID");

        initCommon();

        // ***** INIT SAVED WEIXIN TOKENS *****//
        SharedPreferences settings = getApplicationContext().getSharedPreferences("weixin", MODE_PRIVATE);
        String wxAccessToken = settings.getString("access_token", "");
        String wxRefreshToken = settings.getString("refresh_token", "");
        long wxExpireTime = settings.getLong("expires_time", 0l);
        this.weixinToken = new AccessToken();
        this.weixinToken.setToken(wxAccessToken);
        this.weixinToken.setExpireTime(wxExpireTime);
        this.weixinToken.setRefreshToken(wxRefreshToken);
        if (!this.weixinToken.isValid()) {
            // The refresh is asynchronous: weixinToken keeps the restored value until
            // weixinTokenCallback replaces it and rewrites the same preference keys.
            ServerApi.refreshWechatToken(this, wxRefreshToken, weixinTokenCallback);
        }
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");
    }

    /**
     * Answers true as soon as any reported network is CONNECTED; a null array or no connected
     * entry gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mag = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = mag.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) return true;
            }
        }
        return false;
    }

    /**
     * Reports whether Wi-Fi is available, which is not the same as being connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetInfo.isAvailable();
    }

    /**
     * Set from the login response's session_id and cleared by onAccountChanged.
     */
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The helper is always initialized, but started only if a network is connected at this moment;
     * nothing here starts it later when connectivity arrives.
     */
    public void initCommon() {
        CommonHelper common = CommonHelper.getInstance();
        common.init(getApplicationContext());
        if (isNetworkConnected(getApplicationContext())) {
            common.start();
        }
    }

    /**
     * The opt accessors turn missing fields into an empty string, zero or null instead of
     * throwing, and loggedIn becomes true whatever the response holds.
     */
    public static void applyLoginData(final JSONObject data) {
        YLQApp.loginUser = UserInfo.fromJson(data.optJSONObject("user"));
        YLQApp.staticUrl = data.optString("static_url");
        YLQApp.getInstance().setSessionId(data.optString("session_id"));
        YLQApp.setLoggedIn(true);
        YLQApp.getInstance().shopStatus = data.optInt("shop_status");
    }

    /**
     * Tokens are stored before the login data is applied, and both happen before fetchUserInfo
     * posts its request and the push service starts.
     */
    public static void onLoginSuccess(final Context context, final JSONObject data) {
        YLQApp.getInstance().saveTokens(data);
        YLQApp.applyLoginData(data);
        YLQApp.getInstance().fetchUserInfo();
        AppUtils.startPushService(context);
    }

    // a different account was registered: forget the current one's login state and data
    public void onAccountChanged() {
        // Only in-memory state is reset here; the saved WeChat tokens and the stored account
        // preferences stay as they are.
        setLoggedIn(false);
        setSessionId(null);
        userToken = null;
        currentUser = null;
        shopStatus = 4;
        loginUser = null;
        userCache.clear();
        userRecords.clear();
        userItems.clear();
    }

    boolean initialized = true;

    /**
     * An empty username returns at once without posting, so the handler is never called in that
     * case.
     */
    public static void login(Context context, String username, String password, JsonHttpResponseHandler handler) {
        String deviceToken = AppUtils.getDeviceId(context);
        if (TextUtils.isEmpty(username)) {
            return;
        }
        RequestParams data = new RequestParams();
        data.put("cmd", "user.login");
        data.put("username", username);
        data.put("password", password);
        // When a device id exists it is both sent as android_token and stored under the same key
        // in the PUSH_SERVICE_CONFIG preferences.
        if (!TextUtils.isEmpty(deviceToken)) {
            data.put("android_token", deviceToken);
            SharedPreferences pushService = context.getSharedPreferences("PUSH_SERVICE_CONFIG", MODE_PRIVATE);
            pushService.edit().putString("android_token", deviceToken).commit();
        }

        ServerApi.postToGateway(context, data, handler);
    }

    /**
     * Falls back to the login_fail string resource when the message is null or empty.
     */
    public static void showLoginError(Context context, String message) {
        if (TextUtils.isEmpty(message)) {
            Toast.makeText(context, R.string.login_fail, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Keeps the last username and password in "config" and also an entry keyed by username in
     * "accounts", so saving the same username again overwrites its earlier password there.
     */
    public static void saveAccount(Context context, String username, String password) {
        SharedPreferences settings = context.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("username", username).commit();
        editor.putString("password", password).commit();
        SharedPreferences accounts = context.getSharedPreferences("accounts", MODE_PRIVATE);
        accounts.edit().putString(username, password).commit();
    }




    /**
     * Handles the answer to the refresh started in onCreate; onStart and onFinish do nothing.
     */
    JsonHttpResponseHandler weixinTokenCallback = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess(final JSONObject data) {
            super.onSuccess(data);
            // Refresh rejected with error 40030: ask the user to authorize again
            if (data.optInt("errcode") == 40030) {
                Toast.makeText(getApplicationContext(), data.optString("errmsg"), Toast.LENGTH_LONG).show();
                // Nothing is stored on this path, so weixinToken keeps the value restored in
                // onCreate.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                wxApi.sendReq(req);
                return;
            }
            String accessToken = data.optString("access_token");
            // The stored expires_time is whatever getExpireTime returns after setExpireIn, the
            // same key onCreate reads back with setExpireTime.
            long expiresIn = data.optInt("expires_in");
            String refreshToken = data.optString("refresh_token");
            String openId = data.optString("openid");
            String scope = data.optString("scope");
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("weixin", MODE_PRIVATE);

            AccessToken token = new AccessToken();
            token.setToken(accessToken);
            token.setExpireIn(expiresIn);
            token.setRefreshToken(refreshToken);
            // Replaced in memory before the preferences are written; open_id is kept only in the
            // preferences.
            weixinToken = token;

            preferences.edit().putString("access_token", accessToken)
                    .putString("refresh_token", refreshToken)
                    .putLong("expires_time", token.getExpireTime())
                    .putString("open_id", openId)
                    .commit();
        }
    };


    /**
     * Reuses the existing token object when there is one, so any holder of that reference sees the
     * new values; after onAccountChanged it is null and a fresh one is made.
     */
    public void saveTokens(final JSONObject data) {
        if (this.userToken == null) {
            this.userToken = new AccessToken();
        }
        this.userToken.setExpireFromString(data.optString("token_expire"));
        this.userToken.setToken(data.optString("token"));
        this.userToken.setRefreshToken(data.optString("refresh_token"));
    }

    /**
     * Acts only when ret is 200. currentUser and staticUrlAlt change only if a user object is
     * present, and the option lists are rebuilt only if options is present, otherwise the old
     * lists remain.
     */
    JsonHttpResponseHandler userInfoCallback = new JsonResponseHandler() {
        @Override
        public void onSuccess(JSONObject data) {
            super.onSuccess(data);
            if (200 == data.optInt("ret")) {
                JSONObject responseData = data.optJSONObject("data");
                JSONObject userObj = responseData.optJSONObject("user");
                if (userObj != null) {
                    InnProfile profile = InnProfile.fromJson(userObj);
                    YLQApp.getInstance().currentUser = profile;

                    staticUrlAlt = responseData.optString("static_url");
                }
                JSONObject optionsObj = responseData.optJSONObject("options");
                if (optionsObj != null) {
                    YLQApp.saveOptions(optionsObj);
                }
            }
        }
    };


    /**
     * Posts to the inn gateway, not the plain gateway that login uses; the result is handled by
     * userInfoCallback.
     */
    public void fetchUserInfo() {
        RequestParams data = new RequestParams();
        data.put("cmd", "user.getUser");
        ServerApi.postToInnGateway(getApplicationContext(), data, userInfoCallback);
    }

    /**
     * Every key of every array element becomes one pair, so devices
     * [{"1":"wifi","2":"tv"},{"3":"ac"}] yields three pairs. Each list is cleared even when its
     * array is missing, which leaves it empty.
     */
    public static void saveOptions(final JSONObject data) {
        final JSONArray devicesArray = data.optJSONArray("devices");
        devices.clear();
        for (int i = 0, l = devicesArray == null ? 0 : devicesArray.length(); i < l; i ++) {
            final JSONObject jsonObject = devicesArray.optJSONObject(i);
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = jsonObject.optString(key);
                devices.add(new BasicNameValuePair(key, value));
            }
        }

        final JSONArray rateArray = data.optJSONArray("earnestrate");
        earnestRates.clear();
        for (int i = 0, l = rateArray == null ? 0 : rateArray.length(); i < l; i ++) {
            final JSONObject jsonObject = rateArray.optJSONObject(i);
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = jsonObject.optString(key);
                earnestRates.add(new BasicNameValuePair(key, value));
            }
        }

        final JSONArray roomTypeArray = data.optJSONArray("roomtype");
        roomTypes.clear();
        for (int i = 0, l = roomTypeArray == null ? 0 : roomTypeArray.length(); i < l; i ++) {
            final JSONObject jsonObject = roomTypeArray.optJSONObject(i);
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = jsonObject.optString(key);
                roomTypes.add(new BasicNameValuePair(key, value));
            }
        }
    }

    /**
     * Appends the current millisecond time to the type, so "webpage" at 12345 ms gives
     * "webpage12345"; two calls in the same millisecond produce the same id.
     */
    private String makeUniqueId(String type) {
        return (null == type) ? String.valueOf(System.currentTimeMillis()) :
                type + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Does nothing for a null url. A null or empty title is replaced by a fixed fallback text,
     * which then serves as both title and description; thumb and scene are passed to the request
     * as given.
     */
    public void shareUrlToWeixin(URL url, String titleField, byte[] thumb, int scene) {
        if (null != url) {
            final String title = (TextUtils.isEmpty(titleField))? "无题" : titleField;
            Log.d(TAG, "url: " + url + ", text: " + title + ", scheme: " + scene);
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url.toString();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.thumbData = thumb;
            msg.description = title;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = makeUniqueId("webpage");
            req.message = msg;
            req.scene = scene;
            wxApi.sendReq(req);

            Log.v(TAG, "sendToWeiXinUrl end");
        }
    }

    /**
     * Builds a JSON string with the Wi-Fi MAC address and a device id. That id falls back from the
     * telephony id to the MAC address and then to ANDROID_ID, each tried only when the previous
     * one is empty.
     */
    public static String getDeviceInfo(Context context) {
        try{
            org.json.JSONObject json = new org.json.JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            android.net.wifi.WifiInfo wifiInfo = wifi.getConnectionInfo();
            final String macAddress = wifiInfo.getMacAddress();
            json.put("mac", macAddress);

            String device_id = tm.getDeviceId();

            if (TextUtils.isEmpty(device_id)) {
                device_id = macAddress;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);

            return json.toString();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
