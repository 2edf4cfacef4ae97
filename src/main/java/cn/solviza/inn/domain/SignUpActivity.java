/*
 * Drives phone-number sign-up and, when the "forgot_password" extra is true, password reset,
 * through the same screen and a shared set of server callbacks. Typing a username schedules a
 * server check 3 seconds after the last edit, and its answer sets usernameValid, which gates the
 * code button and the final form check. A successful code request stores a timestamp in the
 * "INN_CONFIG" preferences, and updateVcodeButton reads it to run a once-per-second countdown over
 * a 120-second resend window, so the countdown resumes when the screen is reopened. The done
 * button posts a register or reset request; on success the credentials are written to the "config"
 * and "accounts" preferences and the activity closes.
 */
package cn.solviza.inn.domain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.common.BaseActivity;
import cn.solviza.inn.http.JsonResponseHandler;
import cn.solviza.inn.api.ServerApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {
   private static final String TAG = SignUpActivity.class.getSimpleName();

   TextView titleView;
   EditText usernameEdit;
   EditText passwordEdit;
   EditText vcodeEdit;

   Button vcodeButton;
   ImageView verifiedIcon;

   Button doneButton;
   Button closeButton;

   private String username;
   private String password;
   private String vcode;

   /**
    * Set only by userCheckCallback from the server's answer; it decides whether the code button is
    * enabled and whether validateInput lets a submit through.
    */
   private boolean usernameValid = false;
   /**
    * Read once from the launching intent and never changed afterwards; the title, the server
    * commands and the success code in the username check all branch on it.
    */
   boolean forgotPassword = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Intent intent = getIntent();
      forgotPassword = intent.getBooleanExtra("forgot_password", false);

      setContentView(R.layout.signup);

      titleView = (TextView)findViewById(R.id.title);
      usernameEdit = (EditText)findViewById(R.id.username);
      verifiedIcon = (ImageView)findViewById(R.id.verified);
      passwordEdit = (EditText)findViewById(R.id.password);
      vcodeEdit = (EditText)findViewById(R.id.vcode);
      vcodeButton = (Button)findViewById(R.id.get_vcode);
      doneButton = (Button)findViewById(R.id.done);
      closeButton = (Button)findViewById(R.id.btn_close);

      // Reset mode only relabels the title and the done button; the layout and fields are shared
      // with registration.
      if (forgotPassword) {
         titleView.setText(getResources().getString(R.string.reset_password));
         doneButton.setText(getResources().getString(R.string.done));
      }

      usernameEdit.addTextChangedListener(usernameWatcher);

      verifiedIcon.setVisibility(View.INVISIBLE);

      // Starts disabled because usernameValid is false until a username check succeeds.
      vcodeButton.setEnabled(usernameValid);

      closeButton.setOnClickListener(this);
      vcodeButton.setOnClickListener(this);
      doneButton.setOnClickListener(this);
   }

   @Override
   protected void onResume() {
      // Restores the countdown from preferences each time the screen comes back, so a code sent
      // before leaving still blocks resending until its window ends.
      updateVcodeButton();

      super.onResume();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   /**
    * Sends the username field, last set by the text watcher, to "user.userCheck"; the answer goes
    * to userCheckCallback.
    */
   private void checkUsername() {
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("username", username));

      ServerApi.postCmd(this, "user.userCheck", params, userCheckCallback);
   }

   /**
    * Reset and registration codes use different commands but share vcodeCallback, so the countdown
    * behaves the same in both modes.
    */
   private void sendResetVcode() {
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("phone", username));

      ServerApi.postCmd(this, "user.findpass", params, vcodeCallback);
   }

   private void sendRegisterVcode() {
      List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
      params.add(new BasicNameValuePair("phone", username));

      ServerApi.postCmd(this, "user.sendRegVcodeBySms", params, vcodeCallback);
   }

   /**
    * Submits only when validateInput passes; validateInput also reloads username, password and
    * vcode from the fields, so the values sent are the trimmed current text. Only registration
    * adds the device id as "android_token".
    */
   private void register() {
      if (validateInput()) {
         List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
         params.add(new BasicNameValuePair("username", username));
         params.add(new BasicNameValuePair("password", password));
         params.add(new BasicNameValuePair("vcode", vcode));
         params.add(new BasicNameValuePair("android_token", AppUtils.getDeviceId(this)));

         ServerApi.postCmd(getApplicationContext(), "user.register", params, signUpCallback);
      }
   }

   /**
    * Same flow as register but posts to "user.setFindPass" without a device id, with the outcome
    * handled by findPasswordCallback.
    */
   private void resetPassword() {
      if (validateInput()) {
         List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
         params.add(new BasicNameValuePair("username", username));
         params.add(new BasicNameValuePair("password", password));
         params.add(new BasicNameValuePair("vcode", vcode));

         ServerApi.postCmd(getApplicationContext(), "user.setFindPass", params, findPasswordCallback);
      }
   }

   /**
    * Checks in a fixed order (username present, username confirmed by the server, code present,
    * password present) and stops at the first failure, so only that field shows an error. Example:
    * an empty code and an empty password mark only the code field.
    */
   private boolean validateInput() {
      boolean isValid = false;

      verifiedIcon.setVisibility(View.INVISIBLE);

      username = usernameEdit.getText().toString().trim();
      password = passwordEdit.getText().toString().trim();
      vcode = vcodeEdit.getText().toString().trim();

      if (TextUtils.isEmpty(username)) {
         usernameEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.error_field_required));
      } else if (!usernameValid) {
         usernameEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.username_not_correct));
      } else if (TextUtils.isEmpty(vcode)) {
         vcodeEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.error_field_required));
      } else if (TextUtils.isEmpty(password)) {
         passwordEdit.setError(AppUtils.buildColoredText(this, R.color.black, R.string.error_field_required));
      } else {
         isValid = true;
      }

      return isValid;
   }

   /**
    * Debounces the username check: each change cancels the pending check and, unless the trimmed
    * text is empty, schedules a new one 3000 ms later, so only the last edit in a burst is sent.
    * Empty text hides the tick and schedules nothing.
    */
   TextWatcher usernameWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         username = s.toString().trim();

         usernameCheckHandler.removeCallbacks(usernameCheckTask);

         if (TextUtils.isEmpty(username)) {
            verifiedIcon.setVisibility(View.INVISIBLE);
         } else {
            usernameCheckHandler.postDelayed(usernameCheckTask, 3000);
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
   };

   /**
    * Resend window of 120000 ms, that is 120 seconds, counted from the timestamp saved after a
    * code was sent.
    */
   private final long vcodeIntervalMillis = 120000;

   /**
    * Example: a code sent 30500 ms ago gives interval 30500, below 120000, so the button is
    * disabled and shows (120000 - 30500) / 1000 = 89, since integer division drops the .5, and
    * this method runs again a second later via countdownTask. Once the window has passed, or no
    * timestamp exists and the default 0 makes the interval huge, the pending tick is cancelled,
    * the timestamp removed and the button follows usernameValid again.
    */
   private void updateVcodeButton() {
      SharedPreferences settings = getSharedPreferences("INN_CONFIG", MODE_PRIVATE);
      long sendTimestamp = settings.getLong("SEND_VCODE_TIMESTAMP", 0);
      long interval = System.currentTimeMillis() - sendTimestamp;
      if (interval < vcodeIntervalMillis) {
         vcodeButton.setEnabled(false);

         String title = "(" + String.valueOf((vcodeIntervalMillis-interval) / 1000) + ") " + getResources().getString(R.string.get_vcode);
         vcodeButton.setText(title);
         countdownHandler.postDelayed(countdownTask, 1000);
      } else {
         countdownHandler.removeCallbacks(countdownTask);
         settings.edit().remove("SEND_VCODE_TIMESTAMP").commit();

         vcodeButton.setEnabled(usernameValid);
         vcodeButton.setText(R.string.get_vcode);
      }
   }

   /**
    * Re-enters updateVcodeButton, which reposts this task while the window is open, forming the
    * one-second countdown loop.
    */
   Runnable countdownTask = new Runnable() {
      @Override
      public void run() {
         updateVcodeButton();
      }
   };

   final Handler countdownHandler = new Handler();

   Runnable usernameCheckTask = new Runnable() {
      @Override
      public void run() {
         checkUsername();
      }
   };

   final Handler usernameCheckHandler = new Handler();

   /**
    * Success needs ret 200 plus data.code 0 in reset mode or data.code 1 in registration mode; any
    * other answer shows the server's "value" text as the field error.
    */
   com.loopj.android.http.JsonHttpResponseHandler userCheckCallback = new JsonResponseHandler() {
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
            JSONObject data = response.getJSONObject("data");
            if (forgotPassword) {
               if (200 == response.optInt("ret") && data.getInt("code") == 0) {
                  String message = data.getString("msg");

                  usernameValid = true;
                  verifiedIcon.setBackgroundResource(R.drawable.right);
                  verifiedIcon.setVisibility(View.VISIBLE);
                  usernameEdit.setError(null);
               } else {
                  String errorMsg = data.getString("value");
                  usernameValid = false;
                  verifiedIcon.setVisibility(View.INVISIBLE);
                  usernameEdit.setError(AppUtils.buildColoredText(SignUpActivity.this, R.color.black, errorMsg));
               }
            } else {
               if (200 == response.optInt("ret") && data.getInt("code") == 1) {
                  String message = data.getString("msg");

                  usernameValid = true;
                  verifiedIcon.setBackgroundResource(R.drawable.right);
                  verifiedIcon.setVisibility(View.VISIBLE);
                  usernameEdit.setError(null);
               } else {
                  String errorMsg = data.getString("value");
                  usernameValid = false;
                  verifiedIcon.setVisibility(View.INVISIBLE);
                  usernameEdit.setError(AppUtils.buildColoredText(SignUpActivity.this, R.color.black, errorMsg));
               }
            }
         } catch (Exception e) {
            e.printStackTrace();

            // A missing or malformed "data" object lands here and is treated as an invalid
            // username with a generic message.
            usernameValid = false;
            verifiedIcon.setVisibility(View.INVISIBLE);
            usernameEdit.setError(AppUtils.buildColoredText(SignUpActivity.this, R.color.black, R.string.username_not_correct));
         }

         // Runs after every outcome, so the code button follows the latest check.
         vcodeButton.setEnabled(usernameValid);
      }
   };

   /**
    * onStart locks the button while the request is in flight, and onFinish hands control back to
    * updateVcodeButton.
    */
   com.loopj.android.http.JsonHttpResponseHandler vcodeCallback = new JsonResponseHandler() {
      @Override
      public void onStart() {
         vcodeButton.setEnabled(false);
         vcodeButton.setText(R.string.vcode_sending);
      }

      @Override
      public void onFinish() {
         // The HTTP library calls this after onSuccess or after a failure, so a successful send is
         // seen here with its fresh timestamp and starts the countdown, replacing the "sent"
         // label; after a failure no timestamp exists and the button is re-enabled.
         updateVcodeButton();
      }

      @Override
      public void onSuccess(JSONObject response) {
         super.onSuccess(response);

         String message = "";

         JSONObject data = response.optJSONObject("data");
         // With ret 200 the toast shows data.msg whatever the code, otherwise data.value; only
         // code 1 saves the timestamp that opens the resend window.
         if (200 == response.optInt("ret")) {
            if (data.optInt("code") == 1) {
               message = data.optString("msg");

               vcodeButton.setText(R.string.vcode_sent);

               SharedPreferences settings = getSharedPreferences("INN_CONFIG", MODE_PRIVATE);
               settings.edit().putLong("SEND_VCODE_TIMESTAMP", System.currentTimeMillis()).commit();
            } else {
               message = data.optString("msg");
            }
         } else {
            message = data.optString("value");
         }

         Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Code 1 with ret 200 saves the new credentials and closes; any other answer only shows a
    * toast.
    */
   com.loopj.android.http.JsonHttpResponseHandler findPasswordCallback = new JsonResponseHandler() {
      @Override
      public void onStart() {
         showLoading(getResources().getString(R.string.signing_up));
      }

      @Override
      public void onFinish() {
         dismissLoading();
      }

      @Override
      public void onSuccess(JSONObject response) {
         super.onSuccess(response);

         String message = "";

         JSONObject data = response.optJSONObject("data");
         if (200 == response.optInt("ret")) {
            if (data.optInt("code") == 1) {
               // Credentials go to "config" as the current login and to "accounts" keyed by
               // username.
               SharedPreferences settings = getApplicationContext().getSharedPreferences("config", MODE_PRIVATE);
               settings.edit().putString("username", username).commit();
               settings.edit().putString("password", password).commit();

               settings = getSharedPreferences("accounts", MODE_PRIVATE);
               settings.edit().putString(username, password).commit();

               Toast.makeText(SignUpActivity.this, getResources().getString(R.string.reset_password_success), Toast.LENGTH_SHORT).show();

               closeActivity();

               return;
            } else {
               message = data.optString("msg");
            }
         } else {
            message = data.optString("value");
         }

         Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * On ret 200 and code 1 it notifies the application object, stores credentials as the reset
    * path does, broadcasts the login-state change and sets result 319 before closing.
    */
   com.loopj.android.http.JsonHttpResponseHandler signUpCallback = new JsonResponseHandler() {
      @Override
      public void onStart() {
         showLoading(getResources().getString(R.string.signing_up));
      }

      @Override
      public void onFinish() {
         dismissLoading();
      }

      @Override
      public void onSuccess(JSONObject response) {
         super.onSuccess(response);

         String message = "";

         try {
            JSONObject data = response.getJSONObject("data");
            if (200 == response.optInt("ret")) {
               if (data.getInt("code") == 1) {
                  YLQApp.getInstance().onAccountChanged();

                  SharedPreferences settings = getApplicationContext().getSharedPreferences("config", MODE_PRIVATE);
                  settings.edit().putString("username", username).commit();
                  settings.edit().putString("password", password).commit();

                  settings = getSharedPreferences("accounts", MODE_PRIVATE);
                  settings.edit().putString(username, password).commit();

                  Toast.makeText(SignUpActivity.this, getResources().getString(R.string.sign_up_success), Toast.LENGTH_SHORT).show();

                  sendBroadcast(new Intent("cn.solviza.LOGIN_STATE_CHANGED"));
                  // WelcomeActivity passes a 319 from this screen on to its own caller.
                  setResult(319);

                  closeActivity();

                  return;
               } else {
                  message = data.getString("msg");
               }
            } else {
               message = data.getString("value");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Done and get-code each pick the registration or reset request by forgotPassword.
    */
   @Override
   public void onClick(View view) {
      switch (view.getId()) {
         case R.id.done:
            if (forgotPassword) {
               resetPassword();
            } else {
               register();
            }
            break;
         case R.id.get_vcode:
            if (forgotPassword) {
               sendResetVcode();
            } else {
               sendRegisterVcode();
            }
            break;
         case R.id.btn_close:
            closeActivity();
            break;
         default:
            break;
      }
   }
}
