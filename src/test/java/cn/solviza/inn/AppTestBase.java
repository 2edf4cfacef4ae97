package cn.solviza.inn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import cn.solviza.backend.Accounts;
import cn.solviza.backend.ReplacementServer;
import cn.solviza.inn.domain.MainFragmentActivity;
import cn.solviza.inn.domain.Splash;
import cn.solviza.inn.model.Voucher;

import com.woxthebox.draglistview.DragListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the replacement server on a free loopback port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReplacementServer server;
    protected Context context;
    protected ActivityController<MainFragmentActivity> mainScreen;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port.
        server = ReplacementServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Set before any activity starts, so the app's first request already goes to this server.
        serverUrl(server.url());
    }

    /** Points the app at that server address (its `server_url` setting); a dead one is "http://127.0.0.1:1/". */
    protected void serverUrl(String url) {
        // commit() writes synchronously, so the setting is in place before the next line of the
        // test.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("server_url", url).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the HTTP replies arrive on it), at most 30 s. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round runs what has reached the main looper, then
        // sleeps 20 ms so background HTTP threads can post more.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }

    /** Launches Splash as the launcher does and follows it to the main screen (its controller kept in mainScreen). */
    protected MainFragmentActivity startApp() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash's next started activity is read only after 2500 ms of main-looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        mainScreen = Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
        return mainScreen.get();
    }

    /** Posts a command to the inn gateway with the app's session, as the app does; answers the reply. */
    protected JSONObject post(String cmd, String... params) throws Exception {
        // params are key/value pairs. Keys are sent as given and values are URL-encoded. The app
        // must already hold a session id.
        StringBuilder body = new StringBuilder("cmd=" + cmd + "&session_id="
                + URLEncoder.encode(YLQApp.getInstance().getSessionId(), "UTF-8"));
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "inn/gateway").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A reply status of 400 or above makes getInputStream throw.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /**
     * Creates an account with that shop status on the server, saves it as the app's account (the tour already seen)
     * and starts the app, which logs in with it; answers the main screen once the login and the inn profile are in.
     */
    protected MainFragmentActivity startLoggedIn(String phone, int shopStatus) {
        // The password must be "secret1", the one startWithSavedLogin stores.
        Accounts.Account account = server.accounts.create(phone, "secret1", "小林");
        account.shopStatus = shopStatus;
        return startWithSavedLogin(phone);
    }

    /**
     * Saves that phone with the password "secret1" as the app's account (the tour already seen) and starts the app,
     * which logs in with it; answers the main screen once the login and the inn profile are in.
     */
    protected MainFragmentActivity startWithSavedLogin(String phone) {
        // FirstLaunch false makes the app skip the tour.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FirstLaunch", false).commit();
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("username", phone).putString("password", "secret1").commit();
        MainFragmentActivity main = startApp();
        // Waits for both the login and the user profile. The final idle runs whatever their
        // replies queued.
        waitFor(() -> YLQApp.isLoggedIn() && YLQApp.getInstance().currentUser != null);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Drops the activities that `from` has started so far. */
    protected static void drainStarted(Activity from) {
        // Empties the queue so a later follow() sees only activities started after this.
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
    }

    /** Clicks button `which` (DialogInterface.BUTTON_*) of the alert dialog shown last and idles the main looper. */
    protected static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks item `index` of the list dialog shown last and idles the main looper. */
    protected static void pickDialogItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a w x h JPEG of one colour to the file. */
    protected static void writeJpeg(File f, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The post editor's photo grid (R.id.maopao_photos in that activity), measured and laid out 480 wide. */
    protected static RecyclerView photoGrid(Activity editor) {
        // RecyclerView creates its child views only when laid out. The AT_MOST 800 caps the
        // height.
        RecyclerView grid = ((DragListView) editor.findViewById(R.id.maopao_photos)).getRecyclerView();
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        return grid;
    }

    /** The position in a room-status grid of the cell (a Voucher) with that goods id. */
    protected static int cellOfGoods(AdapterView<?> grid, long goodsId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // The first matching cell wins.
            if (item instanceof Voucher && ((Voucher) item).getGoodsId() == goodsId) {
                return i;
            }
        }
        throw new AssertionError("no cell for goods " + goodsId);
    }

    /** Starts the activity that `from` started last, as the system would. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Expects an explicit intent naming that activity class.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }
}
