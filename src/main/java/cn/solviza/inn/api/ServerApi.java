package cn.solviza.inn.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.WXOAuth;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The app's calls to its server: the main gateway (user side) and the inn gateway, both taking form posts whose
 * `cmd` names the command, plus the WeChat OAuth calls.
 */
public class ServerApi {

	public static AsyncHttpClient client = new AsyncHttpClient();

	/** The server address: prefs "config" key "server_url" if set, else the resource string server_url. */
	private static String getServerUrl() {
		YLQApp app = YLQApp.getInstance();
		String url = app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("server_url", null);
		if (TextUtils.isEmpty(url)) {
			url = app.getString(R.string.server_url);
		}
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getGatewayUrl() {
		return getServerUrl() + "gateway";
	}

	private static String getInnGatewayUrl() {
		return getServerUrl() + "inn/gateway";
	}

	public static String getIndexUrl() {
		return getServerUrl() + "index";
	}

	/**
	 * Secure: the shared client keeps its cookies in a store that outlives the process; otherwise in memory only,
	 * starting empty.
	 */
	public static void setSecure(Context context, boolean secure) {
		if (secure) {
			client.setCookieStore(new PersistentCookieStore(context.getApplicationContext()));
		} else {
			client.setCookieStore(new BasicCookieStore());
		}
	}

	/** Adds the current session, if any, as `session_id`. */
	public static void addSessionParam(Context context, RequestParams params) {
		String sessionId = YLQApp.getInstance().getSessionId();
		if (!TextUtils.isEmpty(sessionId)) {
			params.put("session_id", sessionId);
		}
	}

	/** Posts the params (which carry `cmd`) to the main gateway. */
	public static void postToGateway(Context context, RequestParams params, JsonHttpResponseHandler handler) {
		post(context, getGatewayUrl(), params, handler);
	}

	/** Posts the params (which carry `cmd`) to the inn gateway. */
	public static void postToInnGateway(Context context, RequestParams params, JsonHttpResponseHandler handler) {
		post(context, getInnGatewayUrl(), params, handler);
	}

	/** Posts command `cmd` with its params (may be null) to the main gateway. */
	public static void postCmd(Context context, String cmd, List<BasicNameValuePair> pairs, JsonHttpResponseHandler handler) {
		postToGateway(context, commandParams(cmd, pairs), handler);
	}

	/** Posts command `cmd` with its params (may be null) to the inn gateway. */
	public static void postCmdToInn(Context context, String cmd, List<BasicNameValuePair> pairs, JsonHttpResponseHandler handler) {
		postToInnGateway(context, commandParams(cmd, pairs), handler);
	}

	/** Posts a body (a multipart form, say) to the main gateway; `cmd` and the session go in the query string. */
	public static void sendEntity(Context context, String cmd, HttpEntity entity, String contentType, JsonHttpResponseHandler handler) {
		postEntity(context, getGatewayUrl(), cmd, entity, contentType, handler);
	}

	/** Posts a body (a multipart form, say) to the inn gateway; `cmd` and the session go in the query string. */
	public static void sendEntityToInn(Context context, String cmd, HttpEntity entity, String contentType, JsonHttpResponseHandler handler) {
		postEntity(context, getInnGatewayUrl(), cmd, entity, contentType, handler);
	}

	/** WeChat's user info (sns/userinfo) for the token and open id, handed to the handler's onSuccess. */
	public static void getWechatUserInfo(Context context, final String accessToken, final String openId, JsonHttpResponseHandler handler) {
		callWechat(handler, new WechatCall() {
			@Override
			public JSONObject call() throws Exception {
				return WXOAuth.userInfo(accessToken, openId);
			}
		});
	}

	/** WeChat's token refresh (sns/oauth2/refresh_token), handed to the handler's onSuccess. */
	public static void refreshWechatToken(Context context, final String refreshToken, JsonHttpResponseHandler handler) {
		callWechat(handler, new WechatCall() {
			@Override
			public JSONObject call() throws Exception {
				return WXOAuth.refreshToken(refreshToken);
			}
		});
	}

	private static RequestParams commandParams(String cmd, List<BasicNameValuePair> pairs) {
		RequestParams params = new RequestParams();
		params.put("cmd", cmd);
		if (pairs != null) {
			for (BasicNameValuePair pair : pairs) {
				params.put(pair.getName(), pair.getValue());
			}
		}
		return params;
	}

	private static void post(Context context, String url, RequestParams params, JsonHttpResponseHandler handler) {
		addSessionParam(context, params);
		client.post(context, url, params, handler);
	}

	private static void postEntity(Context context, String url, String cmd, HttpEntity entity, String contentType,
			JsonHttpResponseHandler handler) {
		RequestParams query = new RequestParams();
		query.put("cmd", cmd);
		addSessionParam(context, query);
		client.post(context, AsyncHttpClient.getUrlWithQueryString(url, query), entity, contentType, handler);
	}

	private interface WechatCall {
		JSONObject call() throws Exception;
	}

	/** Runs the call off the main thread and reports to the handler on the main thread, as the HTTP client does. */
	private static void callWechat(final JsonHttpResponseHandler handler, final WechatCall call) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		handler.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject response = null;
				Throwable error = null;
				try {
					response = call.call();
				} catch (Exception e) {
					error = e;
				}
				final JSONObject result = response;
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							handler.onSuccess(result);
						} else {
							handler.onFailure(failure, (JSONObject) null);
						}
						handler.onFinish();
					}
				});
			}
		}).start();
	}
}
