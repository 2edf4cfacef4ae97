/*
 * Checks what a fresh launch does: it lands on the square screen with the logged-out menu, shows
 * the intro tour only on the first start, asks the fake server for its version and background, and
 * reacts to the replies. Each test calls startApp and then reads the resulting screen, shadow
 * dialogs, default preferences or the server's received-request log. Server replies arrive
 * asynchronously, so every server-driven check first polls with waitFor and asserts only
 * afterwards.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends AppTestBase {

    @Test
    public void launchReachesTheSquareWithTheLoggedOutMenuAndShowsTheTourOnce() {
        MainFragmentActivity main = startApp();
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("Reached " + main.getClass().getSimpleName() + " showing "
                + content.getClass().getSimpleName() + ", menu pages " + main.menuItems.size());
        // While logged out the menu holds exactly two pages and the sign-in entry is visible.
        assertTrue(content instanceof SquareFragment);
        assertEquals(2, main.menuItems.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.signin).getVisibility());

        // The first launch opens IntroActivity; follow returns that started activity so the tour
        // can be driven.
        IntroActivity intro = follow(main, IntroActivity.class).get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        // Moves the pager to its final page (count - 1) before tapping enterNowView.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        intro.enterNowView.performClick();
        assertTrue(intro.isFinishing());

        // A second launch starts no activity, which proves the tour is shown only once.
        MainFragmentActivity again = startApp();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aNewerServerVersionShowsTheUpdateDialogWithItsNote() {
        // The fake server reports version 2.0 with a note, which this test treats as newer than
        // the app.
        server.androidVersion = "2.0";
        server.androidNote = "新增订单搜索";
        startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The note text must appear unchanged in the dialog's mark_txt view.
        assertEquals("新增订单搜索", ((TextView) dialog.findViewById(R.id.mark_txt)).getText().toString());
    }

    @Test
    public void theSameVersionShowsNoDialog() {
        startApp();
        // Waits until both start-up requests have reached the server, then drains the main looper
        // so that any dialog posted from their replies would already exist before the null check.
        waitFor(() -> server.received.contains("version.getVersion") && server.received.contains("version.getAppBG"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theServersBackgroundIsDownloadedBlurredAndShown() {
        MainFragmentActivity main = startApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Both cache paths become non-empty only after the original image has been saved and its
        // blurred copy written.
        waitFor(() -> !prefs.getString("app_bg_cache", "").isEmpty()
                && !prefs.getString("app_bg_blur_cache", "").isEmpty());
        assertTrue(new File(prefs.getString("app_bg_cache", "")).length() > 0);
        assertTrue(new File(prefs.getString("app_bg_blur_cache", "")).exists());
        ImageView bg = (ImageView) main.findViewById(R.id.bg);
        // The background view is filled later than the preferences are, so the test polls again
        // for a real bitmap.
        waitFor(() -> bg.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) bg.getDrawable()).getBitmap() != null);
        assertNotNull(((BitmapDrawable) bg.getDrawable()).getBitmap());
        assertFalse(prefs.getString("app_bg_url", "").isEmpty());
    }
}
