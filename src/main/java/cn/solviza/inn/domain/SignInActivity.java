/*
 * Signs the user in with a username and password through YLQApp.login, with a WeChat authorization
 * request and a forgotten-password flow as alternatives. The password flow opens SignUpActivity
 * for result, and a 320 result from it is passed back to this screen's caller. A successful login
 * through the shared responseHandler stores the account, broadcasts a login-state change and
 * returns 320 too. A close receiver is registered in onCreate and unregistered in onDestroy, so
 * the two must stay paired.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.http.JsonResponseHandler;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SignInActivity.class.getSimpleName();

    TextView forgotPasswordView;

    EditText usernameEdit;
    EditText passwordEdit;

    Button loginButton;
    Button weixinButton;
    String username;
    String password;
    
    Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        registerCloseReceiver();

        SharedPreferences pushPrefs = getSharedPreferences("PUSH_SERVICE_CONFIG", Context.MODE_PRIVATE);
        // Logs only whether a push token is stored, never the token itself.
        Log.v(TAG, "push token set: " + !TextUtils.isEmpty(pushPrefs.getString("android_token", "")));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.signin);

        forgotPasswordView = (TextView)findViewById(R.id.forgot_password);
        usernameEdit = (EditText)findViewById(R.id.username);
        passwordEdit = (EditText)findViewById(R.id.password);
        loginButton = (Button)findViewById(R.id.login);
        weixinButton = (Button)findViewById(R.id.weixin_signin);
        closeButton =(Button)findViewById(R.id.btn_close);

        forgotPasswordView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterCloseReceiver();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.forgot_password:
                Intent intent = new Intent(this, SignUpActivity.class);
                intent.putExtra("forgot_password", true);
                // Request code 1 is matched in onActivityResult, which forwards a 320 result and
                // finishes this screen.
                startActivityForResult(intent, 1);
                break;
            case R.id.login:
                login();
                break;
            case R.id.weixin_signin:
                weixinLogin();
                break;
            case R.id.btn_close:{
                closeActivity();
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Stores the trimmed values in the fields and flags only the first empty one. For example, a
     * username of "  " trims to empty and marks the username field, and the password is not
     * checked.
     */
    private boolean validateInput() {
    	boolean valid = false;
    	username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        
        if(TextUtils.isEmpty(username)) {
        	usernameEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.error_field_required));
        } else if(TextUtils.isEmpty(password)) {
        	passwordEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.error_field_required));
        } else {
        	valid = true;
        }
        
        return valid;
    }

    private void login() {
        
    	if(!validateInput()) {
    		return;
    	}
    	
        // The success handler saves these fields as the account, so they must hold exactly the
        // submitted values.
        username = usernameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        ServerApi.setSecure(this, true);

        YLQApp.login(getApplicationContext(), username, password, responseHandler);
    }

    /**
     * Asks WeChat for user-info scope with a fixed state value; this method handles nothing after
     * sending the request.
     */
    private void weixinLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";

        YLQApp.getInstance().wxApi.sendReq(req);
    }

    com.loopj.android.http.JsonHttpResponseHandler responseHandler = new JsonResponseHandler() {

        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.login_progress_signing_in));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                JSONObject data;
                int code;
                // optInt gives 0 when ret is missing, which shows the generic login error. If data
                // is absent, the optString call throws a NullPointerException, which is caught and
                // only printed.
                if (200 == response.optInt("ret")) {
                    data = response.optJSONObject("data");
                    String msg = data.optString("msg");
                    code = data.optInt("code");
                    if (1 == code) {
                        // The account saved is the trimmed username and password captured when
                        // login started.
                        YLQApp.onLoginSuccess(getApplicationContext(), data);
                        YLQApp.saveAccount(getApplicationContext(), username, password);

                        hideSoftInput();

                        // Other components listening for this action learn that the login state
                        // changed.
                        sendBroadcast(new Intent("cn.solviza.LOGIN_STATE_CHANGED"));

                        // Same code that onActivityResult forwards from the password flow, so
                        // callers see one success code for both paths.
                        setResult(320);
                        closeActivity();
                    } else {
                        YLQApp.showLoginError(SignInActivity.this, msg);
                    }
                } else {
                    YLQApp.showLoginError(SignInActivity.this, null);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    };

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager)getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 256 only logs the returned intent on RESULT_OK; other request codes are ignored.
        switch (requestCode) {
        case 1:

            if(resultCode == 320) {
                setResult(resultCode);
                finish();
            }

        break;

        case 256:

            if(resultCode == RESULT_OK) {
                Log.d(TAG, "weixin result: " + data);
            }

        break;

        default:

        break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
