/*
 * Drives the app's account flows end to end under Robolectric against the replacement server from
 * the base class. The flows are: login with a saved account at start, the sign-in form, phone
 * registration with an SMS code, password reset and change, sign-out, and a session the server no
 * longer knows. Each test clicks views, follows the activities they start and runs the main looper
 * until the server replies arrive. It then checks the screen, the server's records (received
 * commands, accounts, sessions) and the "config" and "accounts" preferences. The @Before step
 * gives every test one account for PHONE and a tour already marked as seen.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.solviza.backend.Accounts;
import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

    /**
     * Phone of the account created before each test; the registration and reset tests use other
     * numbers to reach the taken, free and unknown cases.
     */
    static final String PHONE = "13800138000";

    /**
     * The server-side record for PHONE; tests set its fields before starting the app and read its
     * password afterwards to see what the server changed.
     */
    Accounts.Account account;

    @Before
    public void anAccountAndNoTour() {
        account = server.accounts.create(PHONE, "secret1", "小林");
        // Points the account's picMiddle at a file under the replacement server's files/ path, so
        // the header's image request goes to the same server.
        account.picMiddle = server.url() + "files/" + server.appBackground;
        // FirstLaunch false marks the tour as seen for every test, the same setting
        // startWithSavedLogin writes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FirstLaunch", false).commit();
    }

    /**
     * The private preference file where the app keeps server_url and the saved username and
     * password; tests read and write it directly.
     */
    SharedPreferences config() {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Gives the field focus, then replaces its whole text in one step, as typing into it would.
     */
    static void type(EditText edit, String text) {
        edit.requestFocus();
        edit.setText(text);
    }

    /**
     * Answers the field's error as a String, or null when none is set, so assertEquals can compare
     * it with a resource string.
     */
    String error(EditText edit) {
        return edit.getError() == null ? null : edit.getError().toString();
    }

    /**
     * Resolves a string resource, so expectations follow the app's own texts.
     */
    String text(int id) {
        return context.getString(id);
    }

    /** Types the phone into the sign-up form and waits for the server's check (3 s after the last keystroke). */
    void checkPhone(SignUpActivity signUp, String phone, String expectedError) {
        type(signUp.usernameEdit, phone);
        // Moving the looper clock on by 3000 ms lets the delayed phone check fire; waitFor then
        // runs the looper until its reply is applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A null expectedError means the number must be accepted, shown by the verified icon;
        // otherwise the field must carry exactly that error text.
        waitFor(() -> expectedError == null ? signUp.verifiedIcon.getVisibility() == View.VISIBLE
                : expectedError.equals(error(signUp.usernameEdit)));
    }

    @Test
    public void theSavedAccountLogsInAtStartAndShowsTheHeaderAndTheMerchantMenu() {
        // Set on the server record before start, so the login reply brings shop status 1 into
        // YLQApp.shopStatus.
        account.shopStatus = 1;
        MainFragmentActivity main = startWithSavedLogin(PHONE);
        assertTrue(server.received.contains("user.login"));
        assertEquals("小林", ((TextView) main.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_info).getVisibility());
        // Four menu items once logged in, against two when logged out in the tests below.
        assertEquals(4, main.menuItems.size());
        assertEquals(1, YLQApp.getInstance().shopStatus);
        assertEquals(PHONE, YLQApp.getInstance().currentUser.userName);
        assertFalse(YLQApp.roomTypes.isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_travel_note).getVisibility());
        // Several fragments can be attached; the merchant menu counts as shown if any
        // MerchantMenuFragment with a view has its logged-in panel visible.
        boolean merchantShown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MerchantMenuFragment && f.getView() != null) {
                merchantShown |= f.getView().findViewById(R.id.logined_view).getVisibility() == View.VISIBLE;
            }
        }
        assertTrue(merchantShown);
    }

    @Test
    public void aSavedPasswordTheServerRefusesShowsItsMessageAndStaysLoggedOut() {
        // The saved password differs from the server's "secret1", so the automatic login at start
        // is refused.
        config().edit().putString("username", PHONE).putString("password", "wrong").commit();
        MainFragmentActivity main = startApp();
        // The server's refusal text appears as a toast; waiting for it also runs the looper until
        // the reply has arrived.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(YLQApp.isLoggedIn());
        // Logged out, the menu has two items and the sign-in entry stays visible.
        assertEquals(2, main.menuItems.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.signin).getVisibility());
    }

    @Test
    public void signInChecksTheFieldsShowsARefusalAndLogsInWithTheRightPassword() {
        MainFragmentActivity main = startApp();
        main.findViewById(R.id.signin).performClick();
        WelcomeActivity welcome = follow(main, WelcomeActivity.class).get();
        welcome.findViewById(R.id.login).performClick();
        SignInActivity signIn = follow(welcome, SignInActivity.class).get();

        // With both fields empty only the username is flagged; the password error appears once a
        // username has been typed.
        signIn.loginButton.performClick();
        assertEquals(text(R.string.error_field_required), error(signIn.usernameEdit));
        type(signIn.usernameEdit, PHONE);
        signIn.loginButton.performClick();
        assertEquals(text(R.string.error_field_required), error(signIn.passwordEdit));

        type(signIn.passwordEdit, "nope");
        // A refused password leaves the sign-in screen open.
        signIn.loginButton.performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());

        type(signIn.passwordEdit, "secret1");
        signIn.loginButton.performClick();
        waitFor(signIn::isFinishing);
        // A successful sign-in finishes with result code 320, saves the pair in "config" and
        // stores the password under the phone in "accounts".
        assertEquals(320, shadowOf(signIn).getResultCode());
        assertEquals(PHONE, config().getString("username", ""));
        assertEquals("secret1", context.getSharedPreferences("accounts", Context.MODE_PRIVATE).getString(PHONE, ""));
        // The header on the main screen updates by itself, so the wait runs the looper until it
        // turns visible.
        waitFor(() -> main.findViewById(R.id.user_info).getVisibility() == View.VISIBLE);
        assertEquals("小林", ((TextView) main.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals(4, main.menuItems.size());
        assertTrue(server.accounts.isSessionOpen(YLQApp.getInstance().getSessionId()));
    }

    @Test
    public void registrationByPhoneChecksTheFormAndNeedsTheCodeTheServerSent() {
        MainFragmentActivity main = startApp();
        main.findViewById(R.id.signup).performClick();
        WelcomeActivity welcome = follow(main, WelcomeActivity.class).get();
        welcome.findViewById(R.id.mobile_signup).performClick();
        SignUpActivity signUp = follow(welcome, SignUpActivity.class).get();

        // An empty phone gets the required-field error before any server check.
        signUp.doneButton.performClick();
        assertEquals(text(R.string.error_field_required), error(signUp.usernameEdit));
        // A taken number gets the server's error and keeps the code button disabled; pressing done
        // then flags the phone as not correct.
        checkPhone(signUp, PHONE, "该手机号已被注册");
        assertFalse(signUp.vcodeButton.isEnabled());
        signUp.doneButton.performClick();
        assertEquals(text(R.string.username_not_correct), error(signUp.usernameEdit));

        String phone = "13900139000";
        // A free number passes the check and enables the code button.
        checkPhone(signUp, phone, null);
        assertTrue(signUp.vcodeButton.isEnabled());
        signUp.doneButton.performClick();
        assertEquals(text(R.string.error_field_required), error(signUp.vcodeEdit));
        // Nothing answers on loopback port 1, so this code request fails; the button must come
        // back enabled with its original text before the real address is restored.
        serverUrl("http://127.0.0.1:1/");
        signUp.vcodeButton.performClick();
        waitFor(() -> signUp.vcodeButton.isEnabled());
        assertEquals(text(R.string.get_vcode), signUp.vcodeButton.getText().toString());
        serverUrl(server.url());
        signUp.vcodeButton.performClick();
        waitFor(() -> "验证码已发送，请查收短信".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the code it sent to each phone, so the test can type the right one.
        String code = server.accounts.codeSentTo(phone);
        type(signUp.vcodeEdit, code);
        // Phone and code given but no password, so the password field is the one flagged.
        signUp.doneButton.performClick();
        assertEquals(text(R.string.error_field_required), error(signUp.passwordEdit));

        type(signUp.passwordEdit, "newpass");
        // Picks a code sure to differ from the sent one: 654321 when the sent code is 123456,
        // otherwise 123456; the server refuses it and creates no account.
        type(signUp.vcodeEdit, code.equals("123456") ? "654321" : "123456");
        signUp.doneButton.performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.accounts.find(phone));

        type(signUp.vcodeEdit, code);
        // The right code creates the account with the typed password and saves the new phone and
        // password in "config".
        signUp.doneButton.performClick();
        waitFor(signUp::isFinishing);
        assertEquals("newpass", server.accounts.find(phone).password);
        assertEquals(text(R.string.sign_up_success), ShadowToast.getTextOfLatestToast());
        assertEquals(phone, config().getString("username", ""));
        assertEquals("newpass", config().getString("password", ""));
    }

    @Test
    public void aForgottenPasswordIsResetWithTheSmsCodeAndOnlyTheNewOneSignsIn() {
        MainFragmentActivity main = startApp();
        main.findViewById(R.id.signin).performClick();
        WelcomeActivity welcome = follow(main, WelcomeActivity.class).get();
        welcome.findViewById(R.id.login).performClick();
        SignInActivity signIn = follow(welcome, SignInActivity.class).get();
        // The forgot-password link opens SignUpActivity again, used here as the reset form.
        signIn.forgotPasswordView.performClick();
        SignUpActivity reset = follow(signIn, SignUpActivity.class).get();

        // In the reset form the check is the other way round: an unknown number is flagged and the
        // existing PHONE is accepted.
        checkPhone(reset, "13700137000", "该帐户不存在");
        checkPhone(reset, PHONE, null);
        reset.vcodeButton.performClick();
        waitFor(() -> "验证码已发送，请查收短信".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.received.contains("user.findpass"));
        type(reset.vcodeEdit, server.accounts.codeSentTo(PHONE));
        type(reset.passwordEdit, "secret2");
        reset.doneButton.performClick();
        // The reset form finishes back onto the sign-in screen still open beneath it, whose fields
        // are filled next.
        waitFor(reset::isFinishing);
        assertEquals(text(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());

        // The old password is now refused; only secret2 signs in.
        type(signIn.usernameEdit, PHONE);
        type(signIn.passwordEdit, "secret1");
        signIn.loginButton.performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(signIn.passwordEdit, "secret2");
        signIn.loginButton.performClick();
        waitFor(signIn::isFinishing);
        assertTrue(YLQApp.isLoggedIn());
    }

    @Test
    public void changingThePasswordFromTheProfileNeedsTheRightOldOne() {
        MainFragmentActivity main = startWithSavedLogin(PHONE);
        main.findViewById(R.id.user_info).performClick();
        // Clicking the header puts ProfileFragment into the container.
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        profile.getView().findViewById(R.id.change_password).performClick();
        ChangePasswordActivity change = follow(main, ChangePasswordActivity.class).get();

        type(change.oldPasswordInput, "secret1");
        type(change.newPasswordInput, "secret3");
        // A confirmation that differs from the new password is caught with the mismatch toast.
        type(change.confirmPasswordInput, "secret4");
        change.navigationBar.getRightBtn().performClick();
        assertEquals(text(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        // Matching new passwords but a wrong old one: the server refuses, the stored password
        // stays secret1 and the screen stays open.
        type(change.oldPasswordInput, "guess");
        type(change.newPasswordInput, "secret3");
        type(change.confirmPasswordInput, "secret3");
        change.navigationBar.getRightBtn().performClick();
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", account.password);
        assertFalse(change.isFinishing());

        // The new-password fields still hold secret3, so only the old password changes; the server
        // record and "config" both end up with secret3.
        type(change.oldPasswordInput, "secret1");
        change.navigationBar.getRightBtn().performClick();
        waitFor(change::isFinishing);
        assertEquals("secret3", account.password);
        assertEquals("secret3", config().getString("password", ""));
    }

    @Test
    public void signingOutClearsTheLoginAndEndsTheServersSession() {
        MainFragmentActivity main = startWithSavedLogin(PHONE);
        // Kept so the server can be asked about this session after the app has signed out.
        String session = YLQApp.getInstance().getSessionId();
        main.findViewById(R.id.user_info).performClick();
        ProfileFragment profile = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        profile.getView().findViewById(R.id.signout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the server closing the session and the header returning to the sign-in
        // entry.
        waitFor(() -> !server.accounts.isSessionOpen(session)
                && main.findViewById(R.id.signin).getVisibility() == View.VISIBLE);
        assertFalse(YLQApp.isLoggedIn());
        // The saved username is cleared, the menu is back to two items and the container falls
        // back to CircleFragment.
        assertEquals("", config().getString("username", ""));
        assertEquals(2, main.menuItems.size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CircleFragment);
    }

    @Test
    public void aRequestTheServerHasNoSessionForSendsTheUserBackToSplash() {
        MainFragmentActivity main = startWithSavedLogin(PHONE);
        // With its sessions ended on the server, the next request the app sends, the profile load
        // on clicking the header, meets an unknown session.
        server.accounts.endSessions(PHONE);
        main.findViewById(R.id.user_info).performClick();
        waitFor(main::isFinishing);
        Intent next;
        // Activities started through the application are taken in order until the Splash one;
        // others before it are skipped, and running out fails on the null check.
        do {
            next = shadowOf((Application) context).getNextStartedActivity();
            assertNotNull(next);
        } while (!Splash.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(text(R.string.please_relogin), ShadowToast.getTextOfLatestToast());
    }
}
