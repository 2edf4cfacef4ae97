package cn.solviza.inn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.solviza.backend.Accounts;
import cn.solviza.backend.ReplacementServer;
import cn.solviza.inn.domain.MainFragmentActivity;
import cn.solviza.inn.domain.Splash;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the replacement server on a free loopback port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReplacementServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on it), at most 30 s. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }

    /** Launches Splash as the launcher does and follows it to the main screen. */
    protected MainFragmentActivity startApp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
    }

    /**
     * Creates an account with that shop status on the server, saves it as the app's account (the tour already seen)
     * and starts the app, which logs in with it; answers the main screen once the login and the inn profile are in.
     */
    protected MainFragmentActivity startLoggedIn(String phone, int shopStatus) {
        Accounts.Account account = server.accounts.create(phone, "secret1", "小林");
        account.shopStatus = shopStatus;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FirstLaunch", false).commit();
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("username", phone).putString("password", "secret1").commit();
        MainFragmentActivity main = startApp();
        waitFor(() -> YLQApp.isLoggedIn() && YLQApp.getInstance().currentUser != null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts the activity that `from` started last, as the system would. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }
}
