/*
 * Collects a withdrawal request and posts it to the server. onCreate binds the four inputs and
 * sets up the navigation bar: the left button closes the screen with a slide-down, and the right
 * "done" button calls submitWithdraw. submitWithdraw sends the trimmed fields as the command
 * "inn.withdraw" through ServerApi.postCmdToInn with withdrawHandler. That handler shows a loading
 * indicator while the request runs and toasts the server's message. Only on success does it also
 * set RESULT_OK and close.
 */
package cn.solviza.inn.domain;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
 * 提现申请: amount, account, account owner and bank branch
 */
public class WithDrawActivity extends BaseActivity {
    NavigationBar navigationBar;
    /**
     * These inputs are read only when submitWithdraw runs, so what is sent is whatever is typed at
     * the moment done is tapped.
     */
    EditText moneyInput, accountInput, accountOwnerInput, branchNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_activity);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        moneyInput = (EditText) findViewById(R.id.money);
        accountInput = (EditText) findViewById(R.id.account);
        accountOwnerInput = (EditText) findViewById(R.id.account_owner);
        branchNameInput = (EditText) findViewById(R.id.branch_name);
        navigationBar.getTitleView().setText(R.string.withdraw_title);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
            }
        });
        navigationBar.setRightBtnText(R.string.done);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWithdraw();
            }
        });
    }

    /**
     * Each input is trimmed and sent under its server parameter name with no local check, so an
     * empty field goes out as an empty string.
     */
    void submitWithdraw() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("money", moneyInput.getText().toString().trim()));
        params.add(new BasicNameValuePair("account", accountInput.getText().toString().trim()));
        params.add(new BasicNameValuePair("account_owner", accountOwnerInput.getText().toString().trim()));
        params.add(new BasicNameValuePair("branch_name", branchNameInput.getText().toString().trim()));
        ServerApi.postCmdToInn(this, "inn.withdraw", params, withdrawHandler);
    }

    /**
     * One handler object serves every submission and works on this activity's loading dialog,
     * result and toast.
     */
    JsonResponseHandler withdrawHandler = new JsonResponseHandler() {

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
            // The message starts as the generic request-failed text and stays so when the reply
            // has no "data" object.
            String message = getResources().getString(R.string.request_failed);
            JSONObject data = resp.optJSONObject("data");
            if (data != null) {
                // The message prefers data.msg, then data.value, then the failure text:
                // {"msg":"ok"} gives "ok", and {"value":"x"} gives "x".
                message = data.optString("msg", data.optString("value", message));
                // Success needs ret to be "200" at the top level (a numeric 200 also reads as
                // "200" through optString) and data.code to be 1. A missing code reads as 0, so it
                // counts as failure.
                if ("200".equals(resp.optString("ret")) && data.optInt("code") == 1) {
                    setResult(RESULT_OK);
                    closeActivity();
                    overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
                }
            }
            // The toast shows on success and failure alike, after the activity may already have
            // been asked to close.
            Toast.makeText(WithDrawActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    };
}
