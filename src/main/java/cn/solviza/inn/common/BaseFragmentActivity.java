/*
 * Base for fragment-hosting activities, with the same loading tip, back handling and broadcast
 * handling as the plain base activity but without the close action. The finish receiver is held
 * from onCreate to onDestroy. The push receiver is held only between onResume and onPause, so only
 * the foreground activity answers a push by opening the order detail screen.
 */
package cn.solviza.inn.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.solviza.inn.R;
import cn.solviza.inn.domain.OrderDetailActivity;

import roboguice.activity.RoboFragmentActivity;

public abstract class BaseFragmentActivity extends RoboFragmentActivity {

	@SuppressWarnings("unused")
	private int pendingCount = 0;
	private FloatingTip loader;

	private FinishReceiver finishReceiver = new FinishReceiver();
	private PushReceiver pushReceiver = new PushReceiver();

	/**
	 * Both receivers get both actions, and each checks for its own.
	 */
	public static final IntentFilter actionFilter = createActionFilter();
	
	private static IntentFilter createActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.solviza.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		filter.addAction("cn.solviza.VIEW_PUSH_CONTENT_ACTION");
		return filter;
	}

	protected void registerReceivers() {
		registerReceiver(finishReceiver, actionFilter);
	}

	protected void unregisterReceivers() {
		unregisterReceiver(finishReceiver);
	}
	
	public class FinishReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.solviza.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
				finish();
			}
		}
		
	}
	
	public class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.solviza.VIEW_PUSH_CONTENT_ACTION")) {
				long orderId = intent.getLongExtra("order_id", 0L);
				// If the broadcast has no order_id, id 0 is passed on.
				openOrderDetail(orderId);
			}
		}
	}
	
	private void openOrderDetail(long orderId) {
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("orid", orderId);
		intent.putExtra("from", 2);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loader = new FloatingTip(this);
		// Undone in onDestroy; a subclass overriding either method must keep them paired.
		registerReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	public void showLoading(String msg) {
		if (loader == null) {
			loader = new FloatingTip(this);
		}
		loader.tipText.setText(msg);
		loader.show();
	}

	public void dismissLoading() {
		// Needs onCreate to have run first, since only the show method and onCreate create the
		// tip.
		loader.hide();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the right-slide exit animation replaces the default finish.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void closeActivity() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onResume(BaseFragmentActivity.this);
		registerReceiver(pushReceiver, actionFilter);
	}
	
	@Override
	protected void onPause() {
		// Unregistered before super.onPause so the receiver never outlives the foreground period
		// it was registered for.
		unregisterReceiver(pushReceiver);
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(BaseFragmentActivity.this);
	}
	
	
	
}
