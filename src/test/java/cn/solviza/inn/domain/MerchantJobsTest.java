/*
 * Robolectric tests for the merchant side: applying for a shop with three uploaded photos, the
 * pending-status screen, the menu's screens and order lookup by code, the inn's details with a map
 * point, withdrawals against a balance and a minimum, and the micro-site style settings. Each test
 * signs in, reaches a screen through tapMerchantMenu or a screen's own buttons, follows the
 * activities it starts with follow, and passes their results back by hand with receiveResult.
 * Photo flows go through the camera or album chooser dialog and, for the shop, a crop step, with
 * JPEGs written into the cache directory as the images returned. Assertions check both the screens
 * and the records the test server keeps.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.solviza.backend.Accounts;
import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MerchantJobsTest extends AppTestBase {

    /** Signs in with that shop status and taps the merchant menu's button (the menu page that shows it). */
    private MainFragmentActivity tapMerchantMenu(MainFragmentActivity main, int button) {
        drainStarted(main);
        // Searches every fragment for a merchant menu whose view exists, passing over any without
        // a view.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MerchantMenuFragment && f.getView() != null) {
                f.getView().findViewById(button).performClick();
                // Idles the main looper so the click's fragment change and posted work finish
                // before the caller inspects the container.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return main;
            }
        }
        // Fails the test when no merchant menu with a view is present.
        throw new AssertionError("no merchant menu");
    }

    private Fragment content(MainFragmentActivity main) {
        // The fragment in the container, which the menu's buttons replace.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps an item of the camera/album chooser (select_dialog) that the screen just showed. */
    private static void choosePhotoSource(int position) {
        // In the chooser's list, position 0 leads to the camera and position 1 to the album, as
        // the actions asserted in uploadShopPhoto show.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, position, position);
    }

    /** Picks a photo for one of OpenShop's three pictures (camera or album), crops it and waits for the upload. */
    private void uploadShopPhoto(OpenShop shop, int view, boolean camera, String field) throws Exception {
        shop.findViewById(view).performClick();
        choosePhotoSource(camera ? 0 : 1);
        Intent source = shadowOf(shop).getNextStartedActivity();
        Intent picked = null;
        // The camera path writes to the shop's own photoUri; the album path returns a cache file
        // through the result intent's data.
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
            assertEquals(shop.photoUri, source.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            assertFalse(shop.photoUri.getPath().endsWith("gallery.jpg")); // an earlier album pick keeps the camera's file
        } else {
            assertEquals(Intent.ACTION_PICK, source.getAction());
            File gallery = new File(context.getCacheDir(), "gallery.jpg");
            writeJpeg(gallery, 40, 30, Color.GREEN);
            picked = new Intent().setData(Uri.fromFile(gallery));
        }
        // For the camera the result intent is null, the image being already at photoUri.
        shadowOf(shop).receiveResult(source, Activity.RESULT_OK, picked);
        Intent crop = shadowOf(shop).getNextStartedActivity();
        // Either source then leads to the system crop action on the image just obtained.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera ? shop.photoUri : picked.getData(), crop.getData());
        // The crop output is written to tempFileUri before the crop result comes back, so that
        // file is what gets uploaded.
        writeJpeg(new File(shop.tempFileUri.getPath()), 40, 30, Color.RED);
        shadowOf(shop).receiveResult(crop, Activity.RESULT_OK, null);
        // Done once the matching picture field in shopInfo holds a URL under the server's files
        // path.
        waitFor(() -> shop.shopInfo != null && !field(shop, field).isEmpty());
        assertTrue(field(shop, field).startsWith(server.url() + "files/"));
    }

    private static String field(OpenShop shop, String name) {
        // gongshang_pic maps to the licence picture, shenfen_pic1 to the ID front, and any other
        // name to the ID back.
        return name.equals("gongshang_pic") ? shop.shopInfo.businessLicensePic
                : name.equals("shenfen_pic1") ? shop.shopInfo.idCardFrontPic : shop.shopInfo.idCardBackPic;
    }

    @Test
    public void applyingForAShopUploadsTheThreePhotosAndMovesTheAccountToApplying() throws Exception {
        // With status 4 the open_shop button leads to the application form; with 2, in the next
        // test, it opens the pending status screen.
        MainFragmentActivity main = tapMerchantMenu(startLoggedIn("13800000001", 4), R.id.open_shop);
        OpenShop shop = follow(main, OpenShop.class).get();
        Spinner subtypes = (Spinner) shop.findViewById(R.id.food_and_beverage_subtype);
        // Waits for the five food subtypes and for shopInfo to load; the subtype row stays hidden
        // until the food type is chosen.
        waitFor(() -> subtypes.getAdapter().getCount() == 5 && shop.shopInfo != null);
        assertEquals(View.GONE, shop.findViewById(R.id.subtype).getVisibility());

        // An empty submit sets the not-empty error on name and contact method and shows the toast
        // asking for the ID back photo.
        shop.findViewById(R.id.rightBtn).performClick();
        String empty = context.getString(R.string.empty_value_not_allow);
        assertEquals(empty, ((EditText) shop.findViewById(R.id.merchant_name)).getError().toString());
        assertEquals(empty, ((EditText) shop.findViewById(R.id.contact_method)).getError().toString());
        assertEquals(context.getString(R.string.upload_id_back), ShadowToast.getTextOfLatestToast());

        uploadShopPhoto(shop, R.id.business_license, false, "gongshang_pic");
        uploadShopPhoto(shop, R.id.id_copy_front, true, "shenfen_pic1");
        uploadShopPhoto(shop, R.id.id_copy_back, true, "shenfen_pic2");
        // Uploading the photos alone does not submit the application.
        assertFalse(server.received.contains("shop.applyShop"));

        ((EditText) shop.findViewById(R.id.merchant_name)).setText("湖畔小馆");
        ((EditText) shop.findViewById(R.id.contact)).setText("林先生");
        ((EditText) shop.findViewById(R.id.contact_method)).setText("13800000001");
        shop.findViewById(R.id.food).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.subtype).getVisibility());
        // Subtype index 2 is sent as type_ext 2, and choosing food puts 1 at element 1 of
        // shop_type.
        subtypes.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shop.findViewById(R.id.rightBtn).performClick();
        // A successful submit finishes the form and opens the status screen, and the account's
        // shop status becomes 2.
        waitFor(shop::isFinishing);
        follow(shop, ApplyShopStatus.class);

        Accounts.Account account = server.accounts.find("13800000001");
        assertEquals(2, account.shopStatus);
        JSONObject applied = new JSONObject(String.valueOf(server.shop.application(account.uid)));
        assertEquals("湖畔小馆", applied.getString("title"));
        assertEquals("林先生", applied.getString("person"));
        assertEquals(1, applied.getJSONArray("shop_type").getInt(1));
        assertEquals(2, applied.getInt("type_ext"));
    }

    @Test
    public void whileTheApplicationIsPendingOpenShopShowsItsStatus() {
        // Status 2 marks an application as pending, so open_shop shows its status; the left button
        // closes it.
        MainFragmentActivity main = tapMerchantMenu(startLoggedIn("13800000002", 2), R.id.open_shop);
        ApplyShopStatus status = follow(main, ApplyShopStatus.class).get();
        status.findViewById(R.id.leftBtn).performClick();
        assertTrue(status.isFinishing());
    }

    @Test
    public void theOpenShopMenuOpensItsScreensAndOrderSearchLooksUpTheGuestsCode() {
        MainFragmentActivity main = startLoggedIn("13800000003", 1);
        // Screens and buttons pair by index: each button must leave its own fragment in the
        // container.
        Class<?>[] screens = {RoomManagementListFragment.class, RoomStatusFragment.class, WithdrawFragment.class,
                MerchantInfoFragment.class, OrderSearchFragment.class};
        int[] buttons = {R.id.room_management, R.id.room_status, R.id.money_management, R.id.merchants_info,
                R.id.search_order};
        for (int i = 0; i < buttons.length; i++) {
            tapMerchantMenu(main, buttons[i]);
            assertEquals(screens[i], content(main).getClass());
        }

        // The last screen opened is order search.
        View search = content(main).getView();
        // An empty code shows the required-field error and starts nothing.
        search.findViewById(R.id.search).performClick();
        assertEquals(context.getString(R.string.error_field_required),
                ((EditText) search.findViewById(R.id.vcode)).getError().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.vcode)).setText(" 000000 ");
        // The code typed with spaces around it arrives trimmed as the vcode extra, and the detail
        // screen queries the server with it.
        search.findViewById(R.id.search).performClick();
        OrderDetailActivity detail = follow(main, OrderDetailActivity.class).get();
        assertEquals("000000", detail.getIntent().getStringExtra("vcode"));
        waitFor(() -> detail.findViewById(R.id.tips).getVisibility() == View.VISIBLE);
        assertTrue(server.received.contains("order.queryInfoByVcode"));
    }

    @Test
    public void theInnsDetailsLoadTakeAMapPointAndComeBackSaved() throws Exception {
        MainFragmentActivity main = startLoggedIn("13800000004", 1);
        Accounts.Account account = server.accounts.find("13800000004");
        // Seeds the account's inn record with the fields the settings screen shows.
        account.inn.put("innname", "湖畔客栈").put("innadr", "西湖区北山路1号").put("email", "inn@example.com")
                .put("defaultonlymoney", 80).put("defaultallmoney", 1200).put("before_pay_inform", "请提前一天预订")
                .put("sms_pay_success_template", "已付款").put("sms_checkin_reminder_template", "明日入住");
        tapMerchantMenu(main, R.id.merchants_info);
        content(main).getView().findViewById(R.id.inn_info).performClick();
        AccountSettingsActivity settings = follow(main, AccountSettingsActivity.class).get();
        EditText innName = (EditText) settings.findViewById(R.id.inn_name);
        waitFor(() -> innName.getText().toString().equals("湖畔客栈"));
        // Amounts display with two decimals, so 1200 reads as 1200.00.
        assertEquals("1200.00", ((EditText) settings.findViewById(R.id.defaultallmoney)).getText().toString());
        assertEquals("明日入住",
                ((EditText) settings.findViewById(R.id.sms_checkin_reminder_template)).getText().toString());
        // Compared with whatever the account's record already holds, since the test does not set
        // this field.
        assertEquals(account.inn.getString("weixin_url"),
                ((TextView) settings.findViewById(R.id.weixin_url)).getText().toString());

        settings.findViewById(R.id.mapView).performClick();
        Intent toMap = shadowOf(settings).peekNextStartedActivity();
        ChooseLocation chooser = follow(settings, ChooseLocation.class).get();
        ((MapView) chooser.findViewById(R.id.map)).getMap().simulateMapLongClick(new LatLng(30.259, 120.13));
        chooser.findViewById(R.id.rightBtn).performClick();
        // Confirming the long-pressed point finishes the map screen with result code 201, which
        // settings accepts.
        assertEquals(201, shadowOf(chooser).getResultCode());
        shadowOf(settings).receiveResult(toMap, 201,
                shadowOf(chooser).getResultIntent());
        // After the map pick the latitude shows with six decimals.
        assertEquals("30.259000", ((EditText) settings.findViewById(R.id.latitude)).getText().toString());

        innName.setText("湖畔客栈二店");
        shadowOf(settings).setCurrentFocus(innName);
        settings.findViewById(R.id.rightBtn).performClick();
        waitFor(settings::isFinishing);
        // Saving updates the name and coordinates while the unchanged amounts keep their values.
        assertEquals("湖畔客栈二店", account.inn.getString("innname"));
        assertEquals(120.13, account.inn.getDouble("lon"), 1e-6);
        assertEquals(1200, account.inn.getDouble("defaultallmoney"), 1e-6);
        assertEquals(80, account.inn.getDouble("defaultonlymoney"), 1e-6);

        content(main).getView().findViewById(R.id.inn_info).performClick();
        AccountSettingsActivity again = follow(main, AccountSettingsActivity.class).get();
        waitFor(() -> ((EditText) again.findViewById(R.id.inn_name)).getText().toString().equals("湖畔客栈二店"));
        // Reloaded from the server the latitude reads 30.259 without the padding the map pick
        // showed, while amounts still show two decimals.
        assertEquals("30.259", ((EditText) again.findViewById(R.id.latitude)).getText().toString());
        assertEquals("1200.00", ((EditText) again.findViewById(R.id.defaultallmoney)).getText().toString());
        assertEquals("80.00", ((EditText) again.findViewById(R.id.defaultonlymoney)).getText().toString());

        ((EditText) again.findViewById(R.id.latitude)).setText(""); // a cleared field is not sent
        again.findViewById(R.id.rightBtn).performClick();
        waitFor(again::isFinishing);
        // The latitude keeps its saved value of 30.259.
        assertEquals(30.259, account.inn.getDouble("lat"), 1e-6);
    }

    /** The withdrawal rows the money screen's list shows (headers and footers aside). */
    private static int withdrawals(ListView rows) {
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    @Test
    public void aWithdrawalNeedsTheMinimumAndStaysWithinTheBalanceAndOlderOnesStillLoadAfterIt() throws Exception {
        MainFragmentActivity main = startLoggedIn("13800000005", 1);
        long uid = server.accounts.find("13800000005").uid;
        // Eleven withdrawals of 100 from 1500 leave 400, the balance the money screen shows.
        server.shop.setRemainingBalance(uid, 1500);
        for (int i = 0; i < 11; i++) {
            post("inn.withdraw", "money", "100", "account", "6222020000000000", "account_owner", "林小",
                    "branch_name", "工商银行西湖支行");
        }
        tapMerchantMenu(main, R.id.money_management);
        View money = content(main).getView();
        TextView remaining = (TextView) money.findViewById(R.id.remaining_balance);
        waitFor(() -> remaining.getText().toString().equals("400.00"));
        assertEquals("100.00", ((TextView) money.findViewById(R.id.lowest_available_withdraw_cash)).getText().toString());
        assertTrue(money.findViewById(R.id.withdraw).isEnabled());
        PullToRefreshListView list = (PullToRefreshListView) money.findViewById(R.id.pull_to_refresh_view);
        ListView rows = list.getRefreshableView();
        // The first page holds 10 withdrawals; a bottom pull adds the 11th.
        waitFor(() -> withdrawals(rows) == 10);
        assertTrue(list.performPull(false));
        waitFor(() -> withdrawals(rows) == 11);

        money.findViewById(R.id.withdraw).performClick();
        // The main screen is paused while the withdrawal screen is in front, so resuming it later
        // brings the new figures.
        mainScreen.pause();
        WithDrawActivity withdraw = follow(main, WithDrawActivity.class).get();
        ((EditText) withdraw.findViewById(R.id.account)).setText("6222020000000000");
        ((EditText) withdraw.findViewById(R.id.account_owner)).setText("林小");
        ((EditText) withdraw.findViewById(R.id.branch_name)).setText("工商银行西湖支行");
        // 900 exceeds the 400 balance and 50 is under the 100 minimum; each gets a toast and the
        // screen stays open.
        for (String refused : new String[] {"900", "50"}) {
            ((EditText) withdraw.findViewById(R.id.money)).setText(refused);
            // Reset so that the wait sees a toast from this click and not one from before.
            ShadowToast.reset();
            withdraw.findViewById(R.id.rightBtn).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertFalse(withdraw.isFinishing());
        }
        // Neither refused attempt changed the balance.
        assertEquals(400, server.shop.remainingBalance(uid), 0.001);

        ((EditText) withdraw.findViewById(R.id.money)).setText("320.50");
        withdraw.findViewById(R.id.rightBtn).performClick();
        waitFor(withdraw::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());

        // back on the money screen: below the minimum now, and the 12 withdrawals still load page by page
        mainScreen.resume();
        // 400 - 320.50 = 79.50, now under the 100 minimum, so the withdraw button turns off; the
        // total is 11 × 100 + 320.50 = 1,420.50 with a grouping comma.
        waitFor(() -> remaining.getText().toString().equals("79.50"));
        assertEquals("1,420.50", ((TextView) money.findViewById(R.id.total_withdraw_cash)).getText().toString());
        assertFalse(money.findViewById(R.id.withdraw).isEnabled());
        // The reloaded list shows a first page of 10 again, and one pull brings all 12.
        assertEquals(10, withdrawals(rows));
        assertTrue(list.performPull(false));
        waitFor(() -> withdrawals(rows) == 12);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked background is shown with ImageView.setImageURI, which decodes it
    public void theMicroSiteStyleChangesByDialogColourAndImageAndComesBackSaved() throws Exception {
        MainFragmentActivity main = startLoggedIn("13800000006", 1);
        tapMerchantMenu(main, R.id.merchants_info);
        // the server unreachable, the style never loads: the plates and save say so
        serverUrl("http://127.0.0.1:1/");
        content(main).getView().findViewById(R.id.micro_site_style).performClick();
        MicroSiteStyleSettings offline = follow(main, MicroSiteStyleSettings.class).get();
        // Picking a plate colour or a style before anything has loaded leads nowhere: saving shows
        // the style-not-loaded toast and starts no activity.
        offline.findViewById(R.id.plate_2_bg).performClick();
        offline.findViewById(R.id.site_style).performClick();
        pickDialogItem(1);
        offline.findViewById(R.id.rightBtn).performClick();
        assertEquals(context.getString(R.string.style_not_loaded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
        serverUrl(server.url());

        content(main).getView().findViewById(R.id.micro_site_style).performClick();
        MicroSiteStyleSettings style = follow(main, MicroSiteStyleSettings.class).get();
        TextView siteStyle = (TextView) style.findViewById(R.id.site_style);
        // The loaded style shows its name and plate 2's saved colour.
        waitFor(() -> siteStyle.getText().toString().equals("蓝色风格"));
        assertEquals(Color.parseColor("#3ad59f"),
                ((ColorDrawable) style.findViewById(R.id.plate_2_container).getBackground()).getColor());

        // Saving with no change shows the no-change toast and sends no setUserStyle request.
        style.findViewById(R.id.rightBtn).performClick();
        assertEquals(context.getString(R.string.no_change), ShadowToast.getTextOfLatestToast());
        assertFalse(server.received.contains("user.setUserStyle"));

        siteStyle.performClick();
        // Dialog item 1 picks the other style, whose name shows at once.
        pickDialogItem(1);
        assertEquals("按钮风格", siteStyle.getText().toString());

        style.findViewById(R.id.plate_2_bg).performClick();
        Intent toPicker = shadowOf(style).peekNextStartedActivity();
        ColorPickerActivity picker = follow(style, ColorPickerActivity.class).get();
        // The colour picker opens with plate 2's current colour.
        assertEquals(Color.parseColor("#3ad59f"), picker.getIntent().getIntExtra("color", 0));
        ((ColorPicker) picker.findViewById(R.id.picker)).setColor(Color.rgb(0x11, 0x22, 0x33));
        picker.findViewById(R.id.rightBtn).performClick();
        shadowOf(style).receiveResult(toPicker, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        style.findViewById(R.id.upload_image).performClick();
        choosePhotoSource(1);
        Intent album = shadowOf(style).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = new File(context.getCacheDir(), "site_bg.jpg");
        shadowOf(style).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(context.getString(R.string.image_open_failed), ShadowToast.getTextOfLatestToast()); // no file yet
        // Once the file is written, the same result is handed back again and this time accepted.
        writeJpeg(picked, 40, 30, Color.BLUE);
        shadowOf(style).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        style.findViewById(R.id.rightBtn).performClick();
        waitFor(style::isFinishing);
        // Saving the changes finishes the screen with result code 201.
        assertEquals(201, shadowOf(style).getResultCode());

        content(main).getView().findViewById(R.id.micro_site_style).performClick();
        ActivityController<MicroSiteStyleSettings> againScreen = follow(main, MicroSiteStyleSettings.class);
        MicroSiteStyleSettings again = againScreen.get();
        waitFor(() -> ((TextView) again.findViewById(R.id.site_style)).getText().toString().equals("按钮风格"));
        assertEquals(Color.rgb(0x11, 0x22, 0x33),
                ((ColorDrawable) again.findViewById(R.id.plate_2_container).getBackground()).getColor());
        // The background image is stored on the server under a name starting with style_, and the
        // reopened screen holds that same name.
        assertEquals(again.style.getBackgroundImage(), server.shop.style(server.accounts.find("13800000006").uid)
                .getString("background_image"));
        assertTrue(again.style.getBackgroundImage().startsWith("style_"));

        // recreated while the camera app is in front: the photo still comes back
        again.findViewById(R.id.upload_image).performClick();
        // The camera source; the output uri the screen chose is where the test writes the photo.
        choosePhotoSource(0);
        Uri photo = shadowOf(again).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(photo.getPath()), 40, 30, Color.RED);
        // recreate destroys and rebuilds the screen, as can happen while the camera app is in
        // front; the new instance must still know where the photo is.
        MicroSiteStyleSettings back = againScreen.recreate().get();
        // The result goes straight to the rebuilt instance with code 400 and no data, the camera
        // having written to the output uri; imagePath being set shows the path survived
        // recreation.
        back.onActivityResult(400, Activity.RESULT_OK, null);
        assertNotNull(back.imagePath);
    }
}
