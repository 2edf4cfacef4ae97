/*
 * Offers two actions, clearing the cached pictures and app caches and opening the about screen.
 * Clearing runs on a new worker thread, which posts two messages to a Handler bound to the main
 * thread. The first message shows the loading indicator and the second dismisses it and shows a
 * completion toast, so the UI changes happen in order around the deletion.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.CacheUtils;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.util.CacheManager;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SettingActivity.class.getSimpleName();
    NavigationBar navigationBar;
    LinearLayout clearCacheLayout;
    LinearLayout aboutLayout;
    
    
    /**
     * These codes must be compile-time constants because the handler's switch uses them as case
     * labels.
     */
    private final int loadingMessage = 1;
    private final int clearDoneMessage = 2;
    
	/**
	 * A Handler built without a Looper binds to the constructing thread. Activities are created on
	 * the main thread, so handleMessage can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case loadingMessage:
				showLoadingIndicator(0);
				break;
			case clearDoneMessage:
				dismissLoading();
				System.gc();
				Toast.makeText(SettingActivity.this, SettingActivity.this.getResources().getString(R.string.clear_cache_done), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        setBackground(findViewById(R.id.mainContent));
        navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
        clearCacheLayout = (LinearLayout)findViewById(R.id.clear_cache);
        aboutLayout = (LinearLayout)findViewById(R.id.about);
        
    	navigationBar.getTitleView().setText(R.string.settings);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
				overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
			}
		});
        
        clearCacheLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_cache: {
			clearCache();
		}
			break;
		case R.id.about: {
			startActivity(new Intent(this, AboutActivity.class));
		}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Each run starts a new thread, so repeated taps can clear in parallel. Both messages bracket
	 * the four clearing steps, and because they run one after another on the worker, the done
	 * toast comes after all of them.
	 */
	void clearCache() {
		Thread thread = new Thread() {
			public void run() {
				// Views may not be touched from this worker thread, so the loading indicator is
				// requested through the handler.
				handler.sendEmptyMessage(loadingMessage);
				CacheUtils.deleteFiles(AppUtils.getPicturesDir(SettingActivity.this));
				CacheManager.clearMemoryCache(getApplicationContext());
				CacheManager.clearDiskCache(getApplicationContext());
				CacheManager.clearDataCache(getApplicationContext());
				handler.sendEmptyMessage(clearDoneMessage);
				
				System.gc();
			}
		};
		thread.start();
	}
    
    
}
