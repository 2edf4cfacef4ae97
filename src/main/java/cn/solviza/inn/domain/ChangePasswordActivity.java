/*
 * Lets the user change their password. The save button reads the three fields and rejects a
 * mismatch between the new password and its confirmation locally. Otherwise it posts the non-empty
 * values to the server command user.setUser. The response handler shows a loading indicator while
 * the request runs and toasts either the server's message or a generic failure text. On success
 * code 1 it stores the new password locally and closes the screen.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.http.JsonResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 密码修改
 */
public class ChangePasswordActivity extends BaseActivity {
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();
    NavigationBar navigationBar;
    EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * Filled by readInputs on each save tap; the response handler later reads newPassword, so it
     * holds the value that was actually sent.
     */
    String oldPassword, newPassword, confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        TextView title = navigationBar.getTitleView();
        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_new_password);
        title.setText(R.string.account_change_password);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        // The transition is set right after closing, so this screen slides down while the previous
        // one stays in place.
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
            }
        });

        navigationBar.setRightBtnText(R.string.save);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });
    }

    /**
     * Copies the current text of the three fields into the String fields; it must run before any
     * validation or request building.
     */
    void readInputs() {
        oldPassword = oldPasswordInput.getText().toString();
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();
    }

    //提交密码修改req
    void submitPasswordChange() {
        readInputs();
        // The two new-password fields are compared only with each other, so if both are empty they
        // match and the check passes.
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        // keys and vals are parallel arrays, and index i of one pairs with index i of the other,
        // so their orders must stay aligned.
        String[] keys = new String[]{"password", "passwordold"};
        String[] vals = new String[]{newPassword, oldPassword};
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        for (int i = 0; i < vals.length; i++) {
            // Empty values are left out rather than sent blank; for example, an empty old password
            // yields a request carrying only password.
            if (!TextUtils.isEmpty(vals[i])) {
                params.add(new BasicNameValuePair(keys[i], vals[i]));
            }
        }
        // The reply is handled in userRequestHandler; nothing more happens here.
        ServerApi.postCmd(this, "user.setUser", params, userRequestHandler);
    }

    //响应处理类
    com.loopj.android.http.JsonHttpResponseHandler userRequestHandler = new JsonResponseHandler() {

        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject resp) {
            super.onSuccess(resp);
            // Default text shown when ret is not "200" or parsing fails; it is replaced by the
            // server's msg otherwise.
            String message = getResources().getString(R.string.request_failed);
            try {
                if ("200".equals(resp.getString("ret"))) {
                    JSONObject data = resp.getJSONObject("data");
                    Log.d(TAG, "" + data.toString(2));
                    message = data.getString("msg");
                    // Only code 1 counts as success; any other code still toasts the server
                    // message but keeps the screen open.
                    if (data.getInt("code") == 1) {//密码更新成功
                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
                        sharedPref.edit().putString("password", newPassword).commit();
                        closeActivity();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including a JSON exception, so the user always sees either
                // the generic failure text or the last message read.
                Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
