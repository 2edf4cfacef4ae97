// Stand-in for the WeChat SDK (libammsdk) class com.tencent.mm.sdk.openapi.WXAPIFactory. The IWXAPI it makes talks to no
// WeChat app: it records every request handed to sendReq (see getSentRequests, for tests) and answers isWXAppInstalled
// from the device's package manager (package com.tencent.mm).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {
	private static final String TAG = "WXAPIFactory";
	static final String WECHAT_PACKAGE = "com.tencent.mm";

	private static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context, appId);
	}

	/** For tests: the requests handed to sendReq by every IWXAPI made here, oldest first. */
	public static List<BaseReq> getSentRequests() {
		synchronized (sentRequests) {
			return new ArrayList<BaseReq>(sentRequests);
		}
	}

	/** For tests: forget the recorded requests. */
	public static void clearSentRequests() {
		synchronized (sentRequests) {
			sentRequests.clear();
		}
	}

	private static final class WXApi implements IWXAPI {
		private final Context context;
		private String appId;
		private boolean registered;

		WXApi(Context context, String appId) {
			this.context = context == null ? null : context.getApplicationContext() != null
					? context.getApplicationContext() : context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String id) {
			if (id == null || id.length() == 0) {
				return false;
			}
			if (appId != null && appId.length() > 0 && !appId.equals(id)) {
				Log.w(TAG, "registerApp: " + id + " differs from the app id " + appId);
				return false;
			}
			appId = id;
			registered = true;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			if (context == null) {
				return false;
			}
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null) {
				return false;
			}
			synchronized (sentRequests) {
				sentRequests.add(req);
			}
			boolean ok = registered && req.checkArgs();
			Log.d(TAG, "sendReq " + req + " -> " + ok);
			return ok;
		}
	}
}
