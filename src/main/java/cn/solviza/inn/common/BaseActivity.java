/*
 * Base for the app's activities: it shows a floating loading tip, sets a view background from a
 * cached image file, and answers app-wide broadcasts. The finish receiver lives from onCreate to
 * onDestroy. The push receiver lives only from onResume to onPause. The close receiver lives only
 * while a subclass holds it through registerCloseReceiver. All three share one filter, and each
 * acts only on its own action. Back presses and closeActivity end the activity with a right-slide
 * animation.
 */
package cn.solviza.inn.common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.solviza.inn.R;
import cn.solviza.inn.domain.OrderDetailActivity;

import java.io.File;

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity {

	private ProgressDialog progressDialog = null;
	@SuppressWarnings("unused")
	private int pendingCount = 0;
	/**
	 * Created in onCreate and re-created on demand by the show methods; dismissLoading relies on
	 * it already existing.
	 */
	private FloatingTip loader;
	private CloseReceiver  closeReceiver = new CloseReceiver();
	private FinishReceiver finishReceiver = new FinishReceiver();
	private PushReceiver pushReceiver = new PushReceiver();
	
	@SuppressLint("NewApi")
	public void setBackground(View view) {
        File imgCache = AppUtils.getBlurCacheFile(this);
        
        // No cache file yet, so fall back to the bundled background resource.
        if (!imgCache.exists()) {
        	view.setBackgroundResource(R.drawable.login_bg);
        } else {
        	// If the file exists but cannot be decoded, createFromPath yields null and the view
        	// keeps its current background.
        	Drawable bg = Drawable.createFromPath(imgCache.getPath());
            if (bg != null) {
                int sdk = Build.VERSION.SDK_INT;
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable; the NewApi suppression covers this guarded call.
                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                	view.setBackgroundDrawable(bg);
                } else {
                	view.setBackground(bg);
                }
            }
        }
	}
	
	/**
	 * Shared by all three receivers, so each one hears every listed action but reacts to just one.
	 */
	public static final IntentFilter actionFilter = createActionFilter();
	
	private static IntentFilter createActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.solviza.ACTION_CLOSE");
		filter.addAction("cn.solviza.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		filter.addAction("cn.solviza.VIEW_PUSH_CONTENT_ACTION");
		return filter;
	}

	/**
	 * A subclass that calls this must later call unregisterCloseReceiver exactly once, because
	 * Android throws when unregistering a receiver that is not registered.
	 */
	protected void registerCloseReceiver() {
		registerReceiver(closeReceiver, actionFilter);
	}

	protected void unregisterCloseReceiver() {
		unregisterReceiver(closeReceiver);
	}

	protected void registerReceivers() {
		registerReceiver(finishReceiver, actionFilter);
	}

	protected void unregisterReceivers() {
		unregisterReceiver(finishReceiver);
	}
	
	public class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.solviza.VIEW_PUSH_CONTENT_ACTION")) {
				// A push without an order id opens the detail screen with id 0.
				long orderId = intent.getLongExtra("order_id", 0L);
				openOrderDetail(orderId);
			}
		}
	}

	public class CloseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("cn.solviza.ACTION_CLOSE")) {
				finish();
			}
		}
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
	
	/**
	 * The slide-left transition has to follow startActivity directly to apply to this screen
	 * change.
	 */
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
		// Kept for the activity's whole life, so a finish-all broadcast also closes activities
		// that are in the background.
		registerReceivers();
		loader = new FloatingTip(this);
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
	
	// The resource id is not applied; the tip keeps its current text.
	public void showLoadingIndicator(int stringResId) {
		if (loader == null) {
			loader = new FloatingTip(this);
		}
		
		loader.show();
	}

	public void dismissLoading() {
		loader.hide();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key and skips the default finish, so closeActivity's
		// slide animation is used instead.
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
		com.umeng.analytics.MobclickAgent.onResume(BaseActivity.this);
		// Registered only while in the foreground, so just the visible activity opens the order
		// screen for a push.
		registerReceiver(pushReceiver, actionFilter);
	}
	
	@Override
	protected void onPause() {
		// Unregistered before super.onPause, pairing one-for-one with the registration in
		// onResume.
		unregisterReceiver(pushReceiver);
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPause(BaseActivity.this);
	}
}
