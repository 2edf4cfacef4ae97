/*
 * Lists saved accounts and lets the user switch between them. The last row of the list is treated
 * as an add-login entry: tapping it opens the welcome screen in new-login mode. Tapping any other
 * account copies its saved name and password into the config preferences, returns result code 319
 * and finishes. The right navigation button toggles the adapter between its normal and editing
 * modes. Credentials live in the private "accounts" preferences keyed by username, and the active
 * user is the "username" entry of "config".
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.solviza.inn.R;
import cn.solviza.inn.adapter.AccountAdapter;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;

public class AccountManagementActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = AccountManagementActivity.class.getSimpleName();
    
    NavigationBar navigationBar;
    ListView accountList;
    AccountAdapter accountAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_management);
        
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        accountList = (ListView) findViewById(R.id.account_list);
        accountAdapter = new AccountAdapter(this);
        accountList.setAdapter(accountAdapter);
        accountList.setOnItemClickListener(this);
        
        navigationBar.getTitleView().setText(R.string.switch_account);
        navigationBar.getLeftBtn().setBackgroundResource(R.drawable.back);
        navigationBar.getLeftBtn().setVisibility(View.VISIBLE);
        navigationBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                closeActivity();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
            }
        });

        navigationBar.setRightBtnText(R.string.edit);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        // Each tap flips the mode and the button label together, then notifyDataSetChanged makes
        // the list rebind its rows so they redraw in the new mode.
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                // mode 0 is normal, mode 1 is editing
                if (accountAdapter.getMode() == 0) {
                    accountAdapter.setMode(1);
                    navigationBar.setRightBtnText(R.string.save);
                    accountAdapter.notifyDataSetChanged();
                } else {
                    accountAdapter.setMode(0);
                    navigationBar.setRightBtnText(R.string.edit);
                    accountAdapter.notifyDataSetChanged();
                }
            }
        });


    }

    @Override
    public void onResume() {
        SharedPreferences config = getSharedPreferences("config",
                Context.MODE_PRIVATE);
        String currentUser = config.getString("username", "");
        SharedPreferences accounts = getSharedPreferences("accounts",
                Context.MODE_PRIVATE);
        String currentPwd = accounts.getString(currentUser, "");
        if (TextUtils.isEmpty(currentPwd)) {
            Log.v(TAG, "");
            
        }
        for ( String user: accounts.getAll().keySet()) {
            Log.v(TAG, "user: " + user);
        }
        Log.d(TAG, "onResume");
        super.onResume();
    }
    
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "position: " + position + " Count: " + parent.getCount());
        // The last position is the add-login entry; for example with four rows, position 3 starts
        // a new login and positions 0 to 2 are accounts.
        if (position == (parent.getCount() - 1)) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra("newLogin", true);
            startActivity(intent);
        } else {
            SharedPreferences config = getSharedPreferences("config",
                    Context.MODE_PRIVATE);
            String currentUser = config.getString("username", "");
            // Tapping the account already in use leaves preferences and the result untouched.
            if (currentUser.equals(parent.getItemAtPosition(position))) {
                Log.d(TAG, "current account, do nothing");
            } else {
                String user = (String) parent.getItemAtPosition(position);
                SharedPreferences accounts = getSharedPreferences("accounts",
                        Context.MODE_PRIVATE);
                // A missing entry yields an empty password, which is then stored as the config
                // password.
                String password = accounts.getString(user, "");
                SharedPreferences.Editor editor = config.edit();
                // Each commit writes synchronously, so both values are saved before the result is
                // set and the activity finishes.
                editor.putString("username", user).commit();
                editor.putString("password", password).commit();
                // Result code 319 is returned to the caller only on an actual switch.
                setResult(319);
                finish();
            }
        }
    }
}
