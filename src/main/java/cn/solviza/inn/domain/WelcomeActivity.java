/*
 * Entry screen offering sign-up through an SDK auth request, phone sign-up, login, or closing.
 * Phone sign-up and login start with request code 1, and a child result of 319 or 320 is copied to
 * this screen's own result before it finishes, so a completed flow closes both screens. A close
 * receiver is registered in onCreate and unregistered in onDestroy, tying its lifetime to the
 * activity.
 */
package cn.solviza.inn.domain;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.common.BaseActivity;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    Button weixinSignupButton;
    Button mobileSignupButton;
    Button loginButton;
    Button closeButton;
    
    private boolean loginPending = false;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerCloseReceiver();

        Log.d(TAG, "onCreate");

        // The push token is read only for logging; the default is an empty string when none is
        // stored.
        SharedPreferences settings = getSharedPreferences("PUSH_SERVICE_CONFIG", MODE_PRIVATE);
        String pushToken = settings.getString("android_token", "");
        Log.v(TAG, "push token: " + pushToken);

        setContentView(R.layout.welcome);

        weixinSignupButton = (Button)findViewById(R.id.weixin_signup);
        mobileSignupButton = (Button)findViewById(R.id.mobile_signup);
        loginButton = (Button)findViewById(R.id.login);
        closeButton = (Button)findViewById(R.id.btn_close);

        weixinSignupButton.setOnClickListener(this);
        mobileSignupButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // Any loading indicator is dismissed whenever the screen loses the foreground.
        dismissLoading();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory");

        super.onDestroy();

        unregisterCloseReceiver();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }

    /**
     * Builds an auth request with scope "snsapi_userinfo" and sends it through the application's
     * shared API object.
     */
    public void weixinSignup() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        YLQApp.getInstance().wxApi.sendReq(req);
    }

    /**
     * Uses request code 1, the code onActivityResult checks for 319 and 320.
     */
    public void openMobileSignup() {
        startActivityForResult(new Intent(this, SignUpActivity.class), 1);
        overridePendingTransition(R.anim.slide_left_in, R.anim.stay);
    }

    public void openLogin() {
        startActivityForResult(new Intent(this, SignInActivity.class), 1);
        overridePendingTransition(R.anim.slide_left_in, R.anim.stay);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.weixin_signup:
                weixinSignup();
                break;
            case R.id.mobile_signup:
                openMobileSignup();
                break;
            case R.id.login:
                openLogin();
                break;
            case R.id.btn_close:
                closeActivity();
                break;
        }
    }

    @Override
    protected void closeActivity() {
        // The transition override comes right after finish, so the exit slides down instead of
        // using the default animation.
        finish();

        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
    }

    /**
     * Back is consumed on key-up and never reaches the base class; other keys fall through to
     * super.onKeyUp.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        Log.d(TAG, "event: " + event);

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ret = true;
        }

        if (!ret) {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 256 with RESULT_OK is only logged.
            case 256:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "weixin result: " + data);
                }
                break;
            case 1:
                // SignUpActivity returns 319 after a successful registration; either code is
                // passed up unchanged before finishing.
                if (resultCode == 320 || resultCode == 319) {
                    setResult(resultCode);
                    finish();
                }
                break;
        }
    }
}
