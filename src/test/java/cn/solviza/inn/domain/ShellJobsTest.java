/*
 * Drives the app's screens under Robolectric to check the shell's jobs: the Welcome buttons and
 * how Welcome answers a child's result, clearing the cache and the About version in Settings, and
 * a pushed order opening its detail. Each test starts the app through the base class helpers,
 * clicks views by id, then reads intents from the Robolectric shadow of the activity expected to
 * start them. The order of clicks and reads matters, since each getNextStartedActivity call takes
 * the oldest recorded intent not yet read.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.common.AppUtils;
import cn.solviza.inn.push.SolvizaPushService;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class ShellJobsTest extends AppTestBase {

    /** Starts the app, leaves the first-launch tour behind and opens Welcome from the menu's `signin`. */
    private WelcomeActivity openWelcome(MainFragmentActivity main) {
        drainStarted(main);
        main.findViewById(R.id.signin).performClick();
        return follow(main, WelcomeActivity.class).get();
    }

    @Test
    public void welcomeOpensSignUpAndSignInSendsTheWechatRequestAndCloses() {
        WelcomeActivity welcome = openWelcome(startApp());

        welcome.findViewById(R.id.mobile_signup).performClick();
        // Read right after its own click, so this intent belongs to mobile_signup and the next
        // read belongs to login.
        Intent signUp = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        welcome.findViewById(R.id.login).performClick();
        Intent signIn = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

        // Clearing the recorded WeChat requests first makes the size check of 1 count only what
        // the weixin_signup click sent.
        WXAPIFactory.clearSentRequests();
        welcome.findViewById(R.id.weixin_signup).performClick();
        List<BaseReq> sent = WXAPIFactory.getSentRequests();
        assertEquals(1, sent.size());
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        // Checked before the close click, so the later true can come only from btn_close and not
        // from the clicks above.
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.btn_close).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aSignedInChildClosesWelcomeWith320AndOtherResultsKeepItOpen() {
        WelcomeActivity welcome = openWelcome(startApp());
        welcome.findViewById(R.id.login).performClick();
        Intent signIn = shadowOf(welcome).getNextStartedActivity();

        // A cancelled child must leave Welcome open; only the 320 result below finishes it, and
        // Welcome passes 320 on as its own result.
        shadowOf(welcome).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(welcome.isFinishing());

        shadowOf(welcome).receiveResult(signIn, 320, null);
        assertTrue(welcome.isFinishing());
        assertEquals(320, shadowOf(welcome).getResultCode());
    }

    @Test
    public void clearCacheEmptiesTheCachedFilesAndAboutShowsTheVersion() throws Exception {
        MainFragmentActivity main = startApp();
        drainStarted(main);
        main.findViewById(R.id.settings).performClick();
        SettingActivity settings = follow(main, SettingActivity.class).get();

        // Writes three bytes into one file in the pictures folder and one in the cache folder, so
        // the checks below see real files disappear.
        File picture = new File(AppUtils.getPicturesDir(context), "IMG_cached.jpg");
        File cached = new File(context.getCacheDir(), "cached.tmp");
        for (File f : new File[] {picture, cached}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
        settings.findViewById(R.id.clear_cache).performClick();
        String done = context.getString(R.string.clear_cache_done);
        // Waits until the latest toast shows the done text before checking the files, so the file
        // checks run only after the clear has reported done.
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(picture.exists());
        assertFalse(cached.exists());

        settings.findViewById(R.id.about).performClick();
        AboutActivity about = follow(settings, AboutActivity.class).get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void aPushedOrderOpensItsDetailOnceFromTheActivityInFront() {
        // as startApp, but the finished Splash and the covered main screen go through their lifecycle as on a device
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Advancing the main looper 2.5 seconds lets the splash's pending work run, so the intent
        // for the next screen has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        // The main screen is built from the very intent the splash started, so it gets the same
        // extras a device would deliver.
        ActivityController<MainFragmentActivity> mainController = Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
        MainFragmentActivity main = mainController.get();
        drainStarted(main);
        main.findViewById(R.id.settings).performClick();
        // Pausing main as if Settings covers it leaves Settings as the activity in front, which is
        // where the detail must open.
        mainController.pause();
        SettingActivity settings = follow(main, SettingActivity.class).get();

        // The service gets the device token with start id 1, then the same controller delivers the
        // pushed message with order_id 42 as start id 2.
        ServiceController<SolvizaPushService> service = Robolectric.buildService(SolvizaPushService.class,
                new Intent(context, SolvizaPushService.class).putExtra("token", "device-token")).create().startCommand(0, 1);
        service.withIntent(new Intent(context, SolvizaPushService.class).putExtra("message", "{\"order_id\":42}"))
                .startCommand(0, 2);
        // Runs the work the service posted to the main thread, so any start of the detail has
        // happened before the reads below.
        shadowOf(Looper.getMainLooper()).idle();

        Intent detail = shadowOf(settings).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The 0 defaults make a missing extra fail: the JSON order_id 42 must arrive as the long
        // "orid" and the source as "from" 2.
        assertEquals(42L, detail.getLongExtra("orid", 0));
        assertEquals(2, detail.getIntExtra("from", 0));
        // A second read giving null shows the push opened the detail only once.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
