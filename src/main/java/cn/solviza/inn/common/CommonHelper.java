/*
 * Lazily created singleton that holds the application context. start launches the push service at
 * most once per process, and only after init has stored a context.
 */
package cn.solviza.inn.common;

import android.content.Context;

/**
 * 应用启动时的公共初始化：保存应用Context，联网时恢复推送服务
 */
public class CommonHelper {
	private static CommonHelper instance;

	private Context context;
	private boolean started = false;

	public static synchronized CommonHelper getInstance() {
		if (instance == null) {
			instance = new CommonHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void start() {
		if (context == null || started) {
			return;
		}
		// Set before the call, so a later start call does nothing even if this one throws.
		started = true;
		AppUtils.startPushService(context);
	}
}
