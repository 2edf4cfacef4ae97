/*
 * Keeps the latest non-empty push token in memory and turns each push message with a positive
 * order_id into a broadcast limited to this app. One start command may carry a token, a message or
 * both; both are handled in the same call, token first.
 */
package cn.solviza.inn.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送服务：AppUtils.startPushService 以 extra "token"（设备推送标识）启动它；
 * 推送到达时以 extra "message"（推送内容的JSON，例如 {"order_id":123}）再次交给它，
 * 内容带订单ID时广播 cn.solviza.VIEW_PUSH_CONTENT_ACTION（extra "order_id"，long），
 * 由当前的 BaseActivity / BaseFragmentActivity / SlidingMenuActivity 打开订单详情。
 */
public class SolvizaPushService extends Service {
	private static final String TAG = SolvizaPushService.class.getSimpleName();

	public static final String ACTION_VIEW_PUSH_CONTENT = "cn.solviza.VIEW_PUSH_CONTENT_ACTION";

	private String token;

	/**
	 * Binding yields no interface, so this service works only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String newToken = intent.getStringExtra("token");
			if (!TextUtils.isEmpty(newToken)) {
				token = newToken;
				Log.d(TAG, "push token: " + token);
			}

			String message = intent.getStringExtra("message");
			if (!TextUtils.isEmpty(message)) {
				handleMessage(message);
			}
		}
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed, so the token held in memory is gone until a new start command brings one.
		return START_NOT_STICKY;
	}

	private void handleMessage(String message) {
		try {
			JSONObject content = new JSONObject(message);
			long orderId = content.optLong("order_id", 0L);
			// A missing, zero, negative or non-numeric order_id sends nothing. {"order_id":"123"}
			// still works, because optLong converts numeric strings.
			if (orderId > 0) {
				Intent intent = new Intent(ACTION_VIEW_PUSH_CONTENT);
				// setPackage limits delivery to receivers in this app's own package.
				intent.setPackage(getPackageName());
				intent.putExtra("order_id", orderId);
				sendBroadcast(intent);
			}
		} catch (JSONException e) {
			// A message that is not valid JSON is logged and dropped; the service keeps running.
			Log.w(TAG, "bad push message: " + message, e);
		}
	}
}
