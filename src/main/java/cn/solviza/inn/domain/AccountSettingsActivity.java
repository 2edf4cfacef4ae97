/*
 * Edits the inn's account profile. On creation it requests the current user with user.getUser; the
 * load callback stores the parsed profile in the app instance, fills every input and snapshots
 * them with readInputs. Saving hides the keyboard, snapshots the inputs again and posts each
 * non-empty value under its server key with user.setUser, showing a loading dialog during the
 * request and a toast with the server message afterwards. Tapping the map image opens a location
 * picker for a result, and a returned position overwrites the latitude and longitude inputs. The
 * copy button places the last snapshotted weixinUrl on the clipboard.
 */
package cn.solviza.inn.domain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.api.ServerApi;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.InnProfile;

import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AccountSettingsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AccountSettingsActivity.class.getSimpleName();
    
    NavigationBar navigationBar;
    ImageView mapView;
    EditText contactPhoneInput;
    EditText emailInput;
    EditText innNameInput;
    EditText innAddressInput;
    TextView weixinUrlView;
    Button copyButton;
    EditText longitudeInput;
    EditText latitudeInput;
    EditText defaultOnlyMoneyInput;
    EditText defaultAllMoneyInput;
    EditText orderNotesInput;
    EditText smsPaySuccessInput;
    EditText smsCheckinReminderInput;
    
    /**
     * Snapshot of the inputs taken by readInputs; saveUser sends these strings, not the live
     * views, so every save must read the inputs first.
     */
    String contactPhone;
    String email;
    String innName;
    String innAddress;
    String weixinUrl;
    String longitude;
    String latitude;
    String defaultOnlyMoney;
    String defaultAllMoney;
    String orderNotes;
    String smsPaySuccessText;
    String smsCheckinReminderText;
    
    /**
     * Coordinates used to seed the location picker; they start at 0.0 and are updated by
     * readInputs when the fields parse and by the picker result.
     */
    double selectedLatitude;
    double selectedLongitude;
    
    /**
     * Set from the picker result; stays null until a location is chosen.
     */
    LatLng selectedLocation = null;
    String selectedAddress = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_settings_layout);
        
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        TextView titleView = navigationBar.getTitleView();
        mapView = (ImageView) findViewById(R.id.mapView);
        contactPhoneInput = (EditText) findViewById(R.id.contact_phone);
        emailInput = (EditText) findViewById(R.id.email);
        innNameInput = (EditText) findViewById(R.id.inn_name);
        innAddressInput = (EditText) findViewById(R.id.inn_address);
        weixinUrlView = (TextView) findViewById(R.id.weixin_url);
        copyButton = (Button) findViewById(R.id.copy_to_clipboard);
        longitudeInput = (EditText) findViewById(R.id.longitude);
        latitudeInput = (EditText) findViewById(R.id.latitude);
        defaultOnlyMoneyInput = (EditText) findViewById(R.id.defaultonlymoney);
        defaultAllMoneyInput = (EditText) findViewById(R.id.defaultallmoney);
        orderNotesInput = (EditText) findViewById(R.id.order_notes);
        smsPaySuccessInput = (EditText) findViewById(R.id.sms_pay_success_template);
        smsCheckinReminderInput = (EditText) findViewById(R.id.sms_checkin_reminder_template);

        titleView.setText(R.string.account_settings);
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
        
        navigationBar.setRightBtnText(R.string.save);
        navigationBar.getRightBtn().setVisibility(View.VISIBLE);
        navigationBar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                saveUser();
            }
        });
        
        mapView.setOnClickListener(this);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager myClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // weixinUrl holds the text captured by the last readInputs call, which first runs
                // once the profile has loaded.
                myClipboard.setText(weixinUrl);
                Toast.makeText(AccountSettingsActivity.this, getResources().getString(R.string.already_copy_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        });
        
        //load user settings
        fetchUser();
    }

    void readInputs() {
        contactPhone = contactPhoneInput.getText().toString();
        email = emailInput.getText().toString();
        innName = innNameInput.getText().toString();
        innAddress = innAddressInput.getText().toString();
        weixinUrl = weixinUrlView.getText().toString();
        longitude = longitudeInput.getText().toString();
        latitude = latitudeInput.getText().toString();
        // Double.valueOf throws on empty or malformed text; for example an empty longitude field
        // throws first and leaves both selected coordinates at their previous values.
        try {
            selectedLongitude = Double.valueOf(longitude);
            selectedLatitude = Double.valueOf(latitude);
        } catch (NumberFormatException e) {
            // 经纬度为空或不完整时保留原来选定的位置（空字段不提交）
        }
        defaultOnlyMoney = defaultOnlyMoneyInput.getText().toString();
        defaultAllMoney = defaultAllMoneyInput.getText().toString();
        orderNotes = orderNotesInput.getText().toString();
        smsPaySuccessText = smsPaySuccessInput.getText().toString();
        smsCheckinReminderText = smsCheckinReminderInput.getText().toString();
    }
    
    /**
     * HIDE_NOT_ALWAYS hides the soft keyboard unless the user opened it explicitly; the decor
     * view's token targets this window whichever input has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    void saveUser() {
        hideKeyboard();
        readInputs();
        // keys and values are parallel arrays matched by index, so an entry added to one must go
        // at the same position in the other; for example index 8 pairs before_pay_inform with the
        // order notes.
        String[] keys = new String[] {
                "contactphone", 
                "email", 
                "innname", 
                "innadr", 
                "lon", 
                "lat", 
                "defaultonlymoney", 
                "defaultallmoney", 
                "before_pay_inform", 
                "sms_pay_success_template", 
                "sms_checkin_reminder_template"
                };
        String[] values = new String[] {
                contactPhone,
                email,
                innName,
                innAddress,
                longitude,
                latitude,
                defaultOnlyMoney,
                defaultAllMoney,
                orderNotes,
                smsPaySuccessText,
                smsCheckinReminderText
        };
        List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
        for (int i = 0; i < values.length; i++) {
            // Empty values are left out of the request, so clearing a field sends no pair for it
            // and only non-empty fields are posted.
            if (!TextUtils.isEmpty(values[i])) {
                postParams.add(new BasicNameValuePair(keys[i], values[i]));
                Log.d(TAG, "key|value: " + keys[i] + "|"+ values[i]);
            }
        }
        // saveCallback receives the reply and decides whether the screen closes.
        ServerApi.postCmdToInn(this, "user.setUser", postParams, saveCallback);
    }
    
    /**
     * Shows a loading dialog for the request's duration and reports the outcome in a toast.
     */
    com.loopj.android.http.JsonHttpResponseHandler saveCallback = new JsonResponseHandler() {

        @Override
        public void onStart() {
            showLoading(getResources().getString(R.string.loading));
        }

        @Override
        public void onFinish() {
            dismissLoading();
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            // Starts as the generic failure text and is replaced by the server's msg only when ret
            // is the string 200 and data parses; the finally block shows whichever message
            // results, even after a JSON exception.
            String message = getResources().getString(R.string.request_failed);
            try {
                if ("200".equals(response.getString("ret"))) {
                    JSONObject data = response.getJSONObject("data");
                    Log.d(TAG, "" + data.toString(2));
                    message = data.getString("msg");
                    // Only code 1 in data closes the screen; any other code keeps the form open
                    // while the server message is shown.
                    if (data.getInt("code") == 1) {
                        closeActivity();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Toast.makeText(AccountSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }

    };
    
    /**
     * Passes null parameters, so only the command identifies the request.
     */
    void fetchUser() {
        ServerApi.postCmdToInn(this, "user.getUser", null, loadCallback);
    }
    
    /**
     * Its empty onStart and onFinish show no loading dialog for the initial load, unlike
     * saveCallback.
     */
    com.loopj.android.http.JsonHttpResponseHandler loadCallback = new JsonResponseHandler() {

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            try {
                // throws when "ret" is missing
                response.getString("ret");
                // optInt also converts a string ret such as "200" to 200, so both string and
                // numeric codes pass.
                if (200 == response.optInt("ret")) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONObject userObject = data.optJSONObject("user");
                        if (userObject != null) {
                            InnProfile innData = InnProfile.fromJson(userObject);
                            // Stores the parsed profile and the data's static_url in
                            // application-wide fields.
                            YLQApp.getInstance().currentUser = innData;
                            YLQApp.staticUrl = response.optJSONObject("data").optString("static_url");
                            contactPhoneInput.setText(innData.contactPhone);
                            emailInput.setText(innData.email);
                            innNameInput.setText(innData.innName);
                            innAddressInput.setText(innData.innAddress);
                            weixinUrlView.setText(innData.weixinUrl);
                            // Coordinates are shown with String.valueOf, so 30.5 appears as
                            // "30.5", whereas a picker result is formatted with six decimals.
                            latitudeInput.setText(String.valueOf(innData.lat));
                            longitudeInput.setText(String.valueOf(innData.lon));
                            // Money amounts go through the shared number formatter rather than
                            // String.valueOf.
                            defaultOnlyMoneyInput.setText(
                                    AppUtils.getNumberFormat().format(innData.defaultOnlyMoney));
                            defaultAllMoneyInput.setText(
                                    AppUtils.getNumberFormat().format(innData.defaultAllMoney));
                            orderNotesInput.setText(innData.beforePayInform);
                            smsPaySuccessInput.setText(innData.smsPaySuccessTemplate);
                            smsCheckinReminderInput.setText(innData.smsCheckinReminderTemplate);
                        }
                    }
                    // Runs whenever ret is 200, even without user data, so the snapshot fields and
                    // selected coordinates match what the inputs now hold.
                    readInputs();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }
    
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 201 with an intent is used; the request code is not checked, and any
        // other result leaves the inputs unchanged.
        if (resultCode == 201 && data != null) {
            selectedLocation = data.getParcelableExtra("latlng");
            selectedAddress = data.getStringExtra("address");
            // The picker must put a latlng extra in its result intent, since its fields are read
            // directly.
            selectedLatitude = selectedLocation.latitude;
            selectedLongitude = selectedLocation.longitude;
            try {
                // %6f sets a minimum width of six with the default six decimals, so 30.5 becomes
                // "30.500000".
                latitude = String.format("%6f", selectedLatitude);
                longitude = String.format("%6f", selectedLongitude);
            } catch (IllegalFormatException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "lat: " + latitude + ", lon: " + longitude);
            latitudeInput.setText(latitude);
            longitudeInput.setText(longitude);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mapView:
            Intent intent = new Intent(this, ChooseLocation.class);
            LatLng latlng = new LatLng(selectedLatitude, selectedLongitude);
            // A 0,0 position is treated as unset, so the picker opens without a starting point
            // until a location is known; 101 is the request code sent.
            if ((latlng.latitude != 0) || (latlng.longitude != 0)) {
                intent.putExtra("latlng", latlng);
            }
            startActivityForResult(intent, 101);
            break;
        default:
            
            break;
        }
    }
}
