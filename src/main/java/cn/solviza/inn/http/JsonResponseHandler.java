/*
 * Base handler for asynchronous JSON HTTP replies that logs each JSON object reply and checks it
 * for a logged-out session. When ret is not 200 and data.key is "nologin", it forces a re-login:
 * it broadcasts an action to finish activities, turns off autoLogin in the config preferences,
 * starts Splash as a new task and shows a toast. The status-code onSuccess overloads hand off to
 * the single-argument ones, and both failure callbacks do nothing here.
 */
package cn.solviza.inn.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.domain.Splash;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseHandler extends JsonHttpResponseHandler {

	private final String TAG = JsonResponseHandler.class.getSimpleName();

	/**
	 * Works from the application context, so it can run outside any activity; that is why Splash
	 * is started with FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void forceRelogin(JSONObject jsonObj) {
		Context context = YLQApp.instance.getApplicationContext();
		Intent intent = new Intent("cn.solviza.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		context.sendBroadcast(intent);
		SharedPreferences p = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// commit writes synchronously, so autoLogin is already false by the time Splash starts.
		p.edit().putBoolean("autoLogin", false).commit(); // 禁止自动登陆
		intent = new Intent(context, Splash.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		Toast.makeText(context, context.getResources().getString(R.string.please_relogin), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSuccess(JSONObject jsonObject) {
		try {
			// Pretty-prints the reply with a two-space indent.
			Log.d(TAG, jsonObject.toString(2));
			// A reply with ret 500 and data.key "nologin" forces a re-login, while ret 200 skips
			// the check; a missing ret, data or key throws JSONException, which is only printed
			// below, so no re-login happens.
			if (jsonObject != null && jsonObject.getInt("ret") != 200) {
				JSONObject data = jsonObject.getJSONObject("data");
				if (data != null) {
					if ("nologin".equals(data.getString("key"))) {
						Log.e(TAG, "user should re-login");
						forceRelogin(jsonObject);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Throwable throwable, JSONObject responseData) {

	}

	@Override
	public void onFailure(Throwable arg0, JSONArray arg1) {
	}

	@Override
	public void onSuccess(JSONArray arg0) {
		super.onSuccess(arg0);
	}

	/**
	 * The status code is dropped, and the reply goes through the same nologin check.
	 */
	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		onSuccess(response);
	}

	@Override
	public void onSuccess(int statusCode, JSONArray response) {
		onSuccess(response);
	}

}
