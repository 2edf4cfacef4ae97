/*
 * Covers further account flows under Robolectric against the replacement server: switching between
 * saved accounts, the result chain after registration and a refused code request. It also covers
 * editing the profile, uploading an avatar from the gallery or the camera through a crop, and
 * logging in with a saved WeChat token. Helpers count the commands the server received and build
 * list rows straight from the adapters to tap them. Activity results are fed back by hand with
 * receiveResult, since each activity here is built on its own and a finished one's result does not
 * reach its caller. Each test then checks the server's account records, the "config", "accounts"
 * and "weixin" preferences and YLQApp's login state.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.backend.Accounts;
import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.api.AccessToken;

import com.tencent.mm.sdk.openapi.WXOAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountMoreJobsTest extends AppTestBase {

    /**
     * Phone of the logged-in account in the tests that call startLoggedIn.
     */
    static final String PHONE = "13800138000";

    /**
     * Opens a private preference file by name; the tests use "config", "accounts" and "weixin".
     */
    SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Marks the tour as seen for tests that call startApp directly, since only startWithSavedLogin
     * does this itself.
     */
    void noTour() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FirstLaunch", false).commit();
    }

    /** Opens the profile from the menu header and waits for user.getUser to fill it. */
    ProfileFragment openProfile(MainFragmentActivity main) {
        // Counted before the click, so the wait needs a user.getUser sent after it, not one from
        // the login; the nickname must also be filled, which shows the reply reached the form.
        int loads = count("user.getUser");
        main.findViewById(R.id.user_info).performClick();
        // Idling commits the fragment transaction, so findFragmentById finds the profile.
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> count("user.getUser") > loads && profile.nickName.getText().length() > 0);
        return profile;
    }

    /**
     * How many times the server has received that command since it started, counting every repeat.
     */
    int count(String cmd) {
        int n = 0;
        for (String c : server.received) {
            n += c.equals(cmd) ? 1 : 0;
        }
        return n;
    }

    /**
     * Builds a fresh row from the adapter instead of reading the list's children, so no layout
     * pass is needed and the row follows the adapter's current state.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Passes the position as both position and id to the list's item-click handling.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    @Test
    public void switchingAccountsFromTheProfileSignsInAsTheChosenAccountWithItsOwnPassword() {
        // A second account with its own password, so a switch must use the password saved for it.
        Accounts.Account other = server.accounts.create("13900139000", "other22", "老王");
        MainFragmentActivity main = startLoggedIn(PHONE, 4);
        // Three saved accounts, including 13700137000, which has no account on the server; rows
        // come out with it first and PHONE second.
        prefs("accounts").edit().putString(PHONE, "secret1").putString(other.username, "other22")
                .putString("13700137000", "third33").commit();
        ProfileFragment profile = openProfile(main);
        profile.getView().findViewById(R.id.switch_account).performClick();
        AccountManagementActivity manage = follow(main, AccountManagementActivity.class).get();
        ListView list = manage.accountList;
        // Three saved accounts plus the last row for adding one.
        assertEquals(4, list.getCount());
        assertEquals("13700137000", ((TextView) row(list, 0).findViewById(R.id.account_name)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.current_account).getVisibility());

        // edit mode: each account can be removed, and the button toggles back
        Button edit = manage.navigationBar.getRightBtn();
        // Edit mode turns the button into save, hides the current-account mark and offers delete
        // on each row.
        edit.performClick();
        assertEquals(context.getString(R.string.save), edit.getText().toString());
        View first = row(list, 0);
        assertEquals(View.GONE, first.findViewById(R.id.current_account).getVisibility());
        // Deleting removes the entry from "accounts" at once and the list drops to three rows.
        first.findViewById(R.id.delete_account).performClick();
        assertFalse(prefs("accounts").contains("13700137000"));
        assertEquals(3, list.getCount());
        edit.performClick();
        assertEquals(context.getString(R.string.edit), edit.getText().toString());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete_account).getVisibility());

        // the last row adds an account through Welcome; the current account's row does nothing
        tap(list, 2);
        assertTrue(follow(manage, WelcomeActivity.class).getIntent().getBooleanExtra("newLogin", false));
        tap(list, 0);
        assertFalse(manage.isFinishing());

        // Row 1 is now the other account; choosing it finishes with 319 and writes its phone and
        // saved password into "config".
        tap(list, 1);
        assertTrue(manage.isFinishing());
        assertEquals(319, shadowOf(manage).getResultCode());
        assertEquals(other.username, prefs("config").getString("username", ""));
        assertEquals("other22", prefs("config").getString("password", ""));
        // Handing 319 to the main screen makes it log in again with the new saved pair.
        shadowOf(main).receiveResult(new Intent(main, AccountManagementActivity.class), 319, null);
        waitFor(() -> YLQApp.loginUser != null && other.username.equals(YLQApp.loginUser.username));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("老王", ((TextView) main.findViewById(R.id.user_nickname)).getText().toString());
        // The session the app now holds is open on the server, so the switch ended with a real
        // login.
        assertTrue(server.accounts.isSessionOpen(YLQApp.getInstance().getSessionId()));
    }

    @Test
    public void aRegistrationCountsDownTheCodeButtonClosesWelcomeAndSignsInAsTheNewAccount() {
        noTour();
        MainFragmentActivity main = startApp();
        main.findViewById(R.id.signup).performClick();
        WelcomeActivity welcome = follow(main, WelcomeActivity.class).get();
        welcome.findViewById(R.id.mobile_signup).performClick();
        SignUpActivity signUp = follow(welcome, SignUpActivity.class).get();

        String phone = "13900139000";
        signUp.usernameEdit.requestFocus();
        signUp.usernameEdit.setText(phone);
        // Moves the looper clock on 3 s so the delayed phone check fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(signUp.vcodeButton::isEnabled);
        signUp.vcodeButton.performClick();
        waitFor(() -> "验证码已发送，请查收短信".equals(ShadowToast.getTextOfLatestToast()));
        // the reply leaves the 120 s countdown running
        assertFalse(signUp.vcodeButton.isEnabled());
        // Only the prefix is checked, so the assertion holds whichever second the countdown has
        // reached by now.
        assertTrue(signUp.vcodeButton.getText().toString().startsWith("(1"));

        signUp.vcodeEdit.setText(server.accounts.codeSentTo(phone));
        signUp.passwordEdit.setText("newpass");
        signUp.doneButton.performClick();
        waitFor(signUp::isFinishing);
        // The 319 is passed up by hand: SignUp to Welcome, which finishes with the same code, then
        // Welcome to the main screen, which signs in as the new phone.
        assertEquals(319, shadowOf(signUp).getResultCode());
        shadowOf(welcome).receiveResult(new Intent(welcome, SignUpActivity.class), 319, null);
        assertTrue(welcome.isFinishing());
        assertEquals(319, shadowOf(welcome).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, WelcomeActivity.class), 319, null);
        waitFor(() -> YLQApp.isLoggedIn() && YLQApp.loginUser != null && phone.equals(YLQApp.loginUser.username));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_info).getVisibility());
    }

    @Test
    public void aRefusedCodeRequestHandsTheButtonBackAtOnce() {
        noTour();
        MainFragmentActivity main = startApp();
        main.findViewById(R.id.signup).performClick();
        WelcomeActivity welcome = follow(main, WelcomeActivity.class).get();
        welcome.findViewById(R.id.mobile_signup).performClick();
        SignUpActivity signUp = follow(welcome, SignUpActivity.class).get();

        String phone = "13900139000";
        signUp.usernameEdit.requestFocus();
        signUp.usernameEdit.setText(phone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(signUp.vcodeButton::isEnabled);
        // Creating the account after the check passed makes the server refuse the code request.
        server.accounts.create(phone, "taken1", ""); // registered elsewhere meanwhile
        signUp.vcodeButton.performClick();
        waitFor(() -> "该手机号已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is enabled again at once with its original text, so no
        // countdown is left running.
        assertTrue(signUp.vcodeButton.isEnabled());
        assertEquals(context.getString(R.string.get_vcode), signUp.vcodeButton.getText().toString());
    }

    @Test
    public void theProfileShowsTheServersUserSavesOnlyChangesAndTheyComeBackOnReload() {
        MainFragmentActivity main = startLoggedIn(PHONE, 4);
        Accounts.Account account = server.accounts.find(PHONE);
        // Set on the server record before the profile opens, so the form must show them; sex 1
        // shows as male.
        account.sex = 1;
        account.birth = "1990-5-3";
        account.sign = "你好";
        ProfileFragment profile = openProfile(main);
        assertEquals("小林", profile.nickName.getText().toString());
        assertTrue(profile.male.isChecked());
        assertEquals("1990-5-3", profile.birthDate.getText().toString());
        assertEquals("你好", profile.signature.getText().toString());

        // Saving without edits shows the no-change toast and sends no user.setProfile.
        int saves = count("user.setProfile");
        profile.navBar.getRightBtn().performClick();
        assertEquals(context.getString(R.string.no_change), ShadowToast.getTextOfLatestToast());
        assertEquals(saves, count("user.setProfile"));

        profile.nickName.setText("小林子");
        profile.female.setChecked(true);
        profile.birthDate.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2001, 1, 9) is February 9 and the field shows
        // 2001-2-9, unpadded like 1990-5-3.
        picker.updateDate(2001, 1, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2001-2-9", profile.birthDate.getText().toString());
        profile.navBar.getRightBtn().performClick();
        waitFor(() -> "资料已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The save is followed by a reload, seen when YLQApp.loginUser takes the new nick.
        waitFor(() -> "小林子".equals(YLQApp.loginUser.nick)); // the profile reloads itself
        assertEquals("小林子", account.nick);
        // Female is stored as sex 2; the untouched signature keeps its value on the server.
        assertEquals(2, account.sex);
        assertEquals("2001-2-9", account.birth);
        assertEquals("你好", account.sign);

        // Opening the profile again loads from the server and must show the saved values.
        ProfileFragment reloaded = openProfile(main);
        assertEquals("小林子", reloaded.nickName.getText().toString());
        assertTrue(reloaded.female.isChecked());
        assertEquals("2001-2-9", reloaded.birthDate.getText().toString());
    }

    /** Writes a 60 x 60 JPEG of that colour to the file uri and answers its bytes. */
    static byte[] writeJpeg(Uri uri, int color) throws Exception {
        // Meant for file uris: the uri's path names the file written and then read back.
        File file = new File(uri.getPath());
        writeJpeg(file, 60, 60, color);
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    /** Picks camera (0) or gallery (1) in the avatar dialog; answers the intent the profile started. */
    Intent pickAvatarSource(MainFragmentActivity main, ProfileFragment profile, int choice) {
        // The avatar opens a list dialog; callers pass row 0 for the camera and row 1 for the
        // gallery.
        profile.avatar.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = (ListView) dialog.findViewById(R.id.listView);
        tap(choices, choice);
        // The profile starts its pickers through the main activity, so the request is read from
        // main's started-for-result list.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * Fetches a URL's whole body, used to compare an uploaded avatar with the bytes written for
     * it.
     */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The image view shows a loaded image, neither Glide's placeholder nor its error image. */
    static boolean shown(ImageView view) {
        // Glide's placeholder and error images are known by the resource id the drawable was
        // created from; any other drawable counts as a loaded image.
        Drawable d = view.getDrawable();
        return d != null && shadowOf(d).getCreatedFromResId() != R.drawable.loading_square
                && shadowOf(d).getCreatedFromResId() != R.drawable.no_image_square;
    }

    @Test
    public void aNewAvatarFromTheGalleryOrTheCameraIsCroppedUploadedAndShown() throws Exception {
        MainFragmentActivity main = startLoggedIn(PHONE, 4);
        Accounts.Account account = server.accounts.find(PHONE);
        ProfileFragment profile = openProfile(main);
        // The camera target is read before any pick, so the camera step can show it still writes
        // to that same uri.
        Uri cameraOutput = profile.captureUri;
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the initial image request settle before checking that no avatar is
        // shown.
        assertFalse(shown(profile.avatar)); // no avatar yet

        // gallery: the picked image goes to the crop, whose output is uploaded
        Intent pick = pickAvatarSource(main, profile, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(context.getCacheDir(), "picked.jpg");
        writeJpeg(Uri.fromFile(picked), Color.RED);
        // The gallery result carries the picked file as its data; the profile answers by starting
        // a crop on it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        assertEquals(profile.cropUri, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Written to cropUri before the crop result comes back, as a crop activity would leave its
        // output there.
        byte[] cropped = writeJpeg(profile.cropUri, Color.BLUE);
        // The crop result has no data; the upload takes the image from cropUri.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
        // The server's picMiddle for the account and the app's loginUser must agree, and the file
        // behind it must equal the cropped bytes.
        waitFor(() -> account.picMiddle.equals(YLQApp.loginUser.picMiddle));
        assertArrayEquals(cropped, download(account.picMiddle));
        waitFor(() -> shown(profile.avatar));

        // camera: it still writes to the profile's own file, which goes to the crop
        Intent capture = pickAvatarSource(main, profile, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(cameraOutput, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(cameraOutput, Color.GREEN);
        // The camera result carries no data either; the image is read from the uri given in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(cameraOutput, crop.getData());
        // Keeps the first avatar's address so the wait can tell the second upload has replaced it.
        String before = account.picMiddle;
        byte[] croppedPhoto = writeJpeg(profile.cropUri, Color.YELLOW);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> !before.equals(account.picMiddle) && account.picMiddle.equals(YLQApp.loginUser.picMiddle));
        assertArrayEquals(croppedPhoto, download(account.picMiddle));
    }

    /** Saves a WeChat token set as the app keeps it and loads it as the app does at start. */
    void saveWechatToken(String accessToken, String refreshToken, String openId) {
        // Expires 7200 s, two hours, from now, in milliseconds, so the token counts as valid at
        // start.
        long expires = System.currentTimeMillis() + 7200 * 1000L;
        prefs("weixin").edit().putString("access_token", accessToken).putString("refresh_token", refreshToken)
                .putLong("expires_time", expires).putString("open_id", openId).commit();
        // The same values are set on the running app, without the open id, which only the
        // preferences hold.
        AccessToken token = new AccessToken();
        token.setToken(accessToken);
        token.setExpireTime(expires);
        token.setRefreshToken(refreshToken);
        YLQApp.getInstance().weixinToken = token;
    }

    @Test
    public void aSavedWechatTokenLogsInTheUserBoundToItsOpenIdCreatedTheFirstTime() throws Exception {
        noTour();
        // Gets a grant for a new WeChat user with that nickname and avatar URL; its openid,
        // access_token and refresh_token go to saveWechatToken.
        JSONObject grant = WXOAuth.authorize(null, "微信小李", server.url() + "files/" + server.appBackground);
        String openId = grant.getString("openid");
        saveWechatToken(grant.getString("access_token"), grant.getString("refresh_token"), openId);

        MainFragmentActivity main = startApp();
        waitFor(() -> YLQApp.isLoggedIn() && YLQApp.getInstance().currentUser != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The login created an account bound to the openid, taking the WeChat nickname.
        Accounts.Account account = server.accounts.findByOpenId(openId);
        assertNotNull(account);
        assertEquals("微信小李", account.nick);
        assertEquals(account.uid, YLQApp.loginUser.uid);
        assertEquals("微信小李", ((TextView) main.findViewById(R.id.user_nickname)).getText().toString());
        assertTrue(server.accounts.isSessionOpen(YLQApp.getInstance().getSessionId()));
        // The token path logs in with user.open_login and never sends user.login.
        assertEquals(0, count("user.login"));

        // the next start logs in the same account
        YLQApp.getInstance().onAccountChanged();
        startApp();
        waitFor(() -> YLQApp.isLoggedIn());
        assertEquals(2, count("user.open_login"));
        assertEquals(account.uid, YLQApp.loginUser.uid);

        // a start after the access token expired: the app refreshes it and logs in on that same start
        YLQApp.getInstance().onAccountChanged();
        String expired = prefs("weixin").getString("access_token", "");
        // Back-dating expires_time and rerunning onCreate makes the app refresh the token, seen as
        // a new access_token in "weixin"; the third open_login then reaches the same account.
        prefs("weixin").edit().putLong("expires_time", System.currentTimeMillis() - 1000).commit();
        YLQApp.getInstance().onCreate();
        waitFor(() -> !expired.equals(prefs("weixin").getString("access_token", "")));
        startApp();
        waitFor(() -> YLQApp.isLoggedIn());
        assertEquals(3, count("user.open_login"));
        assertEquals(account.uid, YLQApp.loginUser.uid);
    }

    @Test
    public void aWechatTokenWechatNoLongerKnowsShowsItsErrorAndStaysLoggedOut() {
        noTour();
        // Tokens the WeChat side does not know; its error appears as a toast, no user.open_login
        // is sent and the sign-in entry stays visible.
        saveWechatToken("revoked-token", "revoked-refresh", "o-nobody");
        MainFragmentActivity main = startApp();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("access_token is invalid"));
        assertFalse(YLQApp.isLoggedIn());
        assertEquals(0, count("user.open_login"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.signin).getVisibility());
    }
}
