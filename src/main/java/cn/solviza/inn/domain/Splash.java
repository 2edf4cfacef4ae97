/*
 * Shows a full-screen splash layout for 2.5 seconds, then starts MainFragmentActivity and finishes
 * itself. The delayed start is posted on a handler that onDestroy clears, so a destroyed instance
 * never launches the main screen.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.solviza.inn.R;
import cn.solviza.inn.common.BaseActivity;

public class Splash extends BaseActivity {
    private final String TAG = "Splash";
    private final Handler mStartLaunchHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        Bundle extras = getIntent().getExtras();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.v(TAG, "DisplayMetrics: " + dm);

        // Both window changes come before setContentView, which requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash);

        // 2500 ms delay, posted on mStartLaunchHandler so onDestroy can remove it.
        mStartLaunchHandler.postDelayed(new Runnable() {
            public void run() {
                startMainActivity();
            }
        }, 2500);
    }

    @Override
    protected void onDestroy() {
        // a recreated splash (rotation) posts its own start
        mStartLaunchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startMainActivity() {
        startActivity(new Intent(this, MainFragmentActivity.class));
        // Finishing drops the splash from the back stack, so back from the main screen does not
        // return here.
        this.finish();
    }

    /**
     * The base key handling is never called: back returns false and every other key returns true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.v(TAG, "block KEYCODE_BACK on welcome screen");
            ret = false;
        }

        return ret;
    }
}
