/*
 * End-to-end Robolectric tests drive the inn app's room-management screens against the test server
 * that the base class holds. They cover the room and group lists, adding, editing and deleting
 * rooms and groups, room photos, the month calendars of rooms and groups, the thirty-day status
 * grid, and calendars opened for an order. Each test first calls signIn, which records the
 * merchant's uid; the later server.rooms and server.orders calls need that uid to seed data and to
 * read back what the screens saved. Small helpers open menu pages, press the navigation bar's
 * right button, match toasts and read the calendar's per-day maps.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.common.NavigationBar;
import cn.solviza.inn.model.Room;
import cn.solviza.inn.model.RoomGroupInfo;

import android.support.v4.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import hirondelle.date4j.DateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RoomJobsTest extends AppTestBase {

    /**
     * Set by signIn from the account with the signed-in phone number. Every server.rooms and
     * server.orders call passes it, so it holds a usable value only after signIn has run in the
     * same test.
     */
    private long uid;

    /** Signs in as a merchant with an open shop and opens the merchant menu's page `menuId`. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T openFromMenu(MainFragmentActivity main, int menuId, Class<T> type) {
        drainStarted(main);
        main.findViewById(menuId).performClick();
        // A one-slot array lets the lambda below write its result, because a lambda can only
        // capture effectively final locals. Java cannot create a T[] directly, so a Fragment[] is
        // cast; this is sound only because each stored element has passed type.isInstance.
        T[] found = (T[]) new Fragment[1];
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists, since callers go straight to
                // getView(). If several fragments match, the last one in the manager's list wins.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = (T) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Starts the main screen signed in and captures the uid that the server assigned to that
     * login.
     */
    private MainFragmentActivity signIn() {
        MainFragmentActivity main = startLoggedIn("13800000001", 1);
        // The phone number must match the one passed to startLoggedIn; otherwise uid would belong
        // to another account and every seeded room would land elsewhere.
        uid = server.accounts.find("13800000001").uid;
        return main;
    }

    @Test
    public void roomListShowsRoomsAndGroupsAndOpensTheirCalendarsAndAnEmptyListShowsTheHelp() {
        MainFragmentActivity main = signIn();
        RoomManagementListFragment list = openFromMenu(main, R.id.room_management, RoomManagementListFragment.class);
        // The first load finds no rooms, so a help dialog appears. Its right button must dismiss
        // it before the list can be used.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.rightBtn).performClick();
        assertFalse(help.isShowing());

        // The room and group are added on the server after the list has already loaded, so only
        // the pull below brings them into list.rooms.
        long roid = server.rooms.addRoom(uid, "海景房", "面朝大海", 288);
        server.rooms.addGroup(uid, "整栋", Arrays.asList(roid), 999);
        PullToRefreshListView ptr = list.getView().findViewById(R.id.pull_to_refresh_view);
        ptr.performPull(true);
        waitFor(() -> list.rooms.size() == 1);
        Room room = (Room) list.rooms.get(0);
        assertEquals("海景房", room.getName());
        assertEquals(roid, room.getId());
        ListView listView = ptr.getRefreshableView();
        // Position 1 is the first room: list.rooms.get(0) is the room whose id the started intent
        // carries, so position 0 is the pull-to-refresh list's header.
        listView.performItemClick(null, 1, 0);
        Intent status = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(roid, ((Room) status.getSerializableExtra("room")).getId());

        // The top-right button switches the list to groups. The condition waits until the single
        // entry is a RoomGroupInfo and not the room that was there before.
        list.getView().findViewById(R.id.nav_top_right).performClick();
        waitFor(() -> list.rooms.size() == 1 && list.rooms.get(0) instanceof RoomGroupInfo);
        // The same list view now holds groups, so position 1 opens the group's calendar rather
        // than the room's.
        listView.performItemClick(null, 1, 0);
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupStatusActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("整栋", ((RoomGroupInfo) group.getSerializableExtra("group")).getName());
    }

    /**
     * Finds the NavigationBar anywhere under the given view and clicks its right button.
     * Activities pass their decor view so the bar is found wherever it sits in the window.
     */
    private static void rightButton(View screen) {
        ((NavigationBar) screen.findViewById(R.id.navigation_bar)).getRightBtn().performClick();
    }

    private void waitForToast(int text) {
        String expected = context.getString(text);
        // A prefix match is used, so a toast that adds text after the resource string still
        // matches. While no toast has been shown, the null check keeps the condition false. An
        // older toast with the same text also satisfies it, which is why the grid test resets the
        // toasts before checking the same message twice.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(expected));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved photo is shown with ImageView.setImageURI, which decodes it
    public void aRoomIsAddedWithItsOptionsThenEditedAndDeletedFromItsCalendar() throws Exception {
        MainFragmentActivity main = signIn();
        RoomManagementListFragment list = openFromMenu(main, R.id.room_management, RoomManagementListFragment.class);
        rightButton(list.getView());
        org.robolectric.android.controller.ActivityController<EditRoomActivity> adding = follow(main, EditRoomActivity.class);
        EditRoomActivity add = adding.get();
        // The first-launch prompt shows on an empty add form.
        assertEquals(View.VISIBLE, add.findViewById(R.id.prompt_at_first_launch).getVisibility());
        // Saving an empty form reports the missing name first. Only after the name is filled does
        // the missing description surface, so the form checks name before description.
        rightButton(add.getWindow().getDecorView());
        waitForToast(R.string.room_name_empty);
        ((EditText) add.findViewById(R.id.room_name)).setText("山景房");
        rightButton(add.getWindow().getDecorView());
        waitForToast(R.string.room_desc_empty);
        ((EditText) add.findViewById(R.id.room_desc)).setText("推窗见山");

        add.findViewById(R.id.bed_type_row).performClick();
        // Item 1 of the bed-type dialog is the label asserted below; the server later stores
        // typeid 2 for it.
        pickDialogItem(1);
        assertEquals("双人间", ((TextView) add.findViewById(R.id.bed_type)).getText().toString());
        add.findViewById(R.id.devices_row).performClick();
        // Items 0 and 2 are ticked in a multi-choice dialog and confirmed. The field joins their
        // labels with a comma, and the server stores them as device keys "1" and "3", one above
        // each index.
        pickDialogItem(0);
        pickDialogItem(2);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("WiFi,热水", ((TextView) add.findViewById(R.id.devices)).getText().toString());

        // a photo from the album: the last cell ("add"), then the chooser's second item
        com.devsmart.android.ui.HorizontalListView pics = add.findViewById(R.id.room_pics);
        // With no photos yet, the "add" cell is the only one, so it sits at position 0.
        pics.performItemClick(null, 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // The intent is only peeked, not taken, so the same object can be handed back to
        // receiveResult as the album's answer.
        Intent album = shadowOf(add).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = new File(context.getFilesDir(), "album.jpg");
        // A real 40 by 30 JPEG is written so that the form can decode it; the class's native
        // graphics mode makes that decode real.
        writeJpeg(picked, 40, 30, Color.BLUE);
        shadowOf(add).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Two cells: the picked photo and the trailing "add" cell.
        assertEquals(2, pics.getAdapter().getCount());
        assertNotNull(((android.widget.ImageView) pics.getAdapter().getView(0, null, pics)
                .findViewById(R.id.thumb_image)).getDrawable());
        // Request code 300 is sent with a URI to a file that was never written; the count staying
        // at 2 shows the failed read is dropped.
        add.onActivityResult(300, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(context.getFilesDir(), "gone.jpg"))));
        assertEquals(2, pics.getAdapter().getCount()); // a picture that can't be read adds nothing

        rightButton(add.getWindow().getDecorView());
        // Saving finishes the form with result code 201.
        waitFor(add::isFinishing);
        assertEquals(201, shadowOf(add).getResultCode());
        // The add screen's lifecycle is ended before the list reloads.
        adding.pause().stop().destroy();
        PullToRefreshListView ptr = list.getView().findViewById(R.id.pull_to_refresh_view);
        ptr.performPull(true);
        waitFor(() -> list.rooms.size() == 1);
        Room room = (Room) list.rooms.get(0);
        assertEquals("山景房", room.getName());
        // roomState returns the server's record of the room. Its fields typeid, devices and images
        // are checked against the choices made in the form.
        JSONObject info = server.rooms.roomState(uid, room.getId());
        assertEquals(2, info.getInt("typeid"));
        // The device object's key names, in order, are exactly the two ticked items shifted up by
        // one: index 0 became "1" and index 2 became "3".
        assertEquals("[\"1\",\"3\"]", info.getJSONObject("devices").names().toString());
        assertEquals(1, info.getJSONArray("images").length());
        // Each image entry is a one-key object. The key is the stored image id, which the edit
        // form later uses as the item id, and the value is the file name served under files/.
        String stored = info.getJSONArray("images").getJSONObject(0).keys().next();
        // The upload is fetched back over the server's URL and decoded, which shows that the
        // stored bytes form an image.
        try (java.io.InputStream in = new java.net.URL(server.url() + "files/"
                + info.getJSONArray("images").getJSONObject(0).getString(stored)).openStream()) {
            assertNotNull(android.graphics.BitmapFactory.decodeStream(in));
        }

        // edit: from the room's calendar, its edit menu
        ptr.getRefreshableView().performItemClick(null, 1, 0);
        RoomStatusActivity calendar = follow(main, RoomStatusActivity.class).get();
        rightButton(calendar.getWindow().getDecorView());
        // Item 0 of the calendar's edit menu opens EditRoomActivity with extra "request" set to
        // 200. That intent is kept so the calendar can later receive the edit's result.
        pickDialogItem(0);
        Intent editIntent = shadowOf(calendar).peekNextStartedActivityForResult().intent;
        assertEquals(200, editIntent.getIntExtra("request", 0));
        EditRoomActivity edit = follow(calendar, EditRoomActivity.class).get();
        // The edit form fills in after loading, so the bed type is awaited before the fields are
        // read.
        waitFor(() -> "双人间".equals(((TextView) edit.findViewById(R.id.bed_type)).getText().toString()));
        assertEquals("WiFi,热水", ((TextView) edit.findViewById(R.id.devices)).getText().toString());

        // the server's photo is shown; tapped and confirmed, it is deleted
        com.devsmart.android.ui.HorizontalListView editPics = edit.findViewById(R.id.room_pics);
        // Two cells again: the server's photo and the "add" cell.
        assertEquals(2, editPics.getAdapter().getCount());
        // The adapter's item id for the photo is the stored key parsed as a long, which links the
        // cell to the server's image.
        assertEquals(Long.parseLong(stored), editPics.getAdapter().getItemId(0));
        // Tapping an existing photo asks for confirmation; the positive button deletes it on the
        // server, leaving only the "add" cell.
        editPics.performItemClick(null, 0, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> editPics.getAdapter().getCount() == 1);
        assertEquals(0, server.rooms.roomState(uid, room.getId()).getJSONArray("images").length());

        // Deleting the room finishes the form with code 200, and the server then has no record for
        // it.
        edit.findViewById(R.id.delete_room).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(edit::isFinishing);
        assertEquals(200, shadowOf(edit).getResultCode());
        assertEquals(null, server.rooms.roomState(uid, room.getId()));
        // Handing code 200 back to the room's calendar makes the calendar finish too, so no
        // calendar stays open for a deleted room.
        shadowOf(calendar).receiveResult(editIntent, 200, null);
        assertTrue(calendar.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraPhotoTakenWhileTheRoomFormWasRecreatedIsAdded() throws Exception {
        signIn();
        // The form is built directly, with no room extra, so it opens in add mode.
        org.robolectric.android.controller.ActivityController<EditRoomActivity> form = org.robolectric.Robolectric
                .buildActivity(EditRoomActivity.class, new Intent(context, EditRoomActivity.class)).setup();
        ((com.devsmart.android.ui.HorizontalListView) form.get().findViewById(R.id.room_pics)).performItemClick(null, 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Uri photo = shadowOf(form.get()).getNextStartedActivityForResult().intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(photo.getPath()), 40, 30, Color.RED);
        // The activity is destroyed and rebuilt before the result arrives, as after a
        // configuration change.
        form.recreate();
        // The result has no data intent, so the recreated form can only find the photo through the
        // output path it still knows. A count of 2 (photo plus "add") shows the photo was added.
        form.get().onActivityResult(400, Activity.RESULT_OK, null);
        assertEquals(2, ((com.devsmart.android.ui.HorizontalListView) form.get().findViewById(R.id.room_pics)).getAdapter().getCount());
    }

    /**
     * GregorianCalendar months start at 0, so month 3 is passed as 2. The time is midnight in the
     * default zone, matching a date a calendar tap would give.
     */
    private static Date date(LocalDate d) {
        return new java.util.GregorianCalendar(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth()).getTime();
    }

    /**
     * date4j months start at 1 and the time parts are zeroed, so the value can equal the DateTime
     * keys of the calendar's maps in lookups.
     */
    private static DateTime dateTime(LocalDate d) {
        return new DateTime(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 0, 0, 0, 0);
    }

    /** The day's entry in the calendar's status map (what its cell shows). */
    private static cn.solviza.inn.model.CheckinInfo shown(CalendarFragment calendar, LocalDate d) {
        // The entry stays null until the day's month has been loaded, so the tests use a non-null
        // result as the sign that a month's data has arrived.
        return (cn.solviza.inn.model.CheckinInfo) ((Map<?, ?>) calendar.getExtraData().get("_roomStatusForDateTimeMap")).get(dateTime(d));
    }

    /** The drawable the calendar gives the day's cell. */
    @SuppressWarnings("unchecked")
    private static Integer background(CalendarFragment calendar, LocalDate d) throws Exception {
        // The background map is a private field, read by reflection; renaming it in
        // CalendarFragment breaks this helper.
        java.lang.reflect.Field field = CalendarFragment.class.getDeclaredField("backgroundResourceForDateTimeMap");
        field.setAccessible(true);
        return ((Map<DateTime, Integer>) field.get(calendar)).get(dateTime(d));
    }

    /**
     * The status number is an index into the room_status_color typed array. A missing entry yields
     * 0, and recycle frees the array after the single read.
     */
    private int statusDrawable(int status) {
        android.content.res.TypedArray colors = context.getResources().obtainTypedArray(R.array.room_status_color);
        int id = colors.getResourceId(status, 0);
        colors.recycle();
        return id;
    }

    @Test
    public void aRoomsMonthCalendarShowsItsDaysSetsPricesShelvesOpensOrdersAndTakesMonthPrices() throws Exception {
        MainFragmentActivity main = signIn();
        long roid = server.rooms.addRoom(uid, "海景房", "面朝大海", 288);
        // Next month is used so that days 10 to 13 are all reached by one calendar.nextMonth()
        // call.
        YearMonth month = YearMonth.now().plusMonths(1);
        LocalDate sold = month.atDay(10), checkedIn = month.atDay(11), free = month.atDay(12), off = month.atDay(13);
        // Seeded day states: 3 with order 77 (sold), 9 with check-in 55 (checked in), and 0 (off
        // sale). Day 12 is left unset, so it appears free.
        server.rooms.roomDay(uid, roid, sold.toString()).put("status", 3).put("orid", 77);
        server.rooms.roomDay(uid, roid, checkedIn.toString()).put("status", 9).put("checkin_id", 55);
        server.rooms.roomDay(uid, roid, off.toString()).put("status", 0);

        RoomManagementListFragment list = openFromMenu(main, R.id.room_management, RoomManagementListFragment.class);
        waitFor(() -> list.rooms.size() == 1);
        ((PullToRefreshListView) list.getView().findViewById(R.id.pull_to_refresh_view)).getRefreshableView()
                .performItemClick(null, 1, 0);
        org.robolectric.android.controller.ActivityController<RoomStatusActivity> controller = follow(main, RoomStatusActivity.class);
        RoomStatusActivity screen = controller.get();
        CalendarFragment calendar = (CalendarFragment) screen.getSupportFragmentManager().findFragmentById(R.id.calendar);
        TextView shelve = screen.findViewById(R.id.on_off_shelve);
        String onShelve = context.getString(R.string.on_shelve), offShelve = context.getString(R.string.off_shelve);
        // The shelve label names the next click's action. The current month has no off-sale day
        // and reads "off shelve"; the next month has day 13 at status 0 and reads "on shelve".
        waitFor(() -> offShelve.equals(shelve.getText().toString()));
        calendar.nextMonth();
        waitFor(() -> shown(calendar, off) != null && onShelve.equals(shelve.getText().toString()));
        assertEquals(statusDrawable(3), (int) background(calendar, sold));
        // The unset day shows status 1 with the room's base price of 288.
        assertEquals(statusDrawable(1), (int) background(calendar, free));
        assertEquals(statusDrawable(0), (int) background(calendar, off));
        assertEquals(288, ((cn.solviza.inn.model.Voucher) shown(calendar, free)).getMoney(), 0);

        // a free day: adjust its price, then a manual order for it
        calendar.getCaldroidListener().onSelectDate(date(free), null);
        // Menu item 1 adjusts price and earnest. The cell shows the new price of 300, and the
        // server stores earnest 50.
        pickDialogItem(1);
        Dialog adjust = ShadowDialog.getLatestDialog();
        ((EditText) adjust.findViewById(R.id.price)).setText("300");
        ((EditText) adjust.findViewById(R.id.earnest)).setText("50");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ((cn.solviza.inn.model.Voucher) shown(calendar, free)).getMoney() == 300);
        assertEquals(50, server.rooms.roomDay(uid, roid, free.toString()).getDouble("earnest"), 0);
        calendar.getCaldroidListener().onSelectDate(date(free), null);
        // Item 0 starts a manual order for the day, passing its date string and the adjusted price
        // of 300, not the base 288.
        pickDialogItem(0);
        Intent manual = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetManualOrderActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(free.toString(), manual.getStringExtra("date"));
        assertEquals(300, manual.getDoubleExtra("totalPrice", 0), 0);

        // sold and checked-in days open their order and registration
        calendar.getCaldroidListener().onSelectDate(date(sold), null);
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(77, order.getLongExtra("orid", 0));
        calendar.getCaldroidListener().onSelectDate(date(checkedIn), null);
        Intent registration = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegistrationInfoActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(55, registration.getLongExtra("checkin_id", 0));

        // shelving: the off day goes on sale, then the free days of the month go off
        shelve.performClick();
        waitFor(() -> offShelve.equals(shelve.getText().toString()));
        assertEquals(1, server.rooms.roomDay(uid, roid, off.toString()).getInt("status"));
        shelve.performClick();
        waitFor(() -> onShelve.equals(shelve.getText().toString()));
        assertEquals(0, server.rooms.roomDay(uid, roid, free.toString()).getInt("status"));
        assertEquals(3, server.rooms.roomDay(uid, roid, sold.toString()).getInt("status"));

        // month prices from the edit menu: Saturdays at the weekend price
        rightButton(screen.getWindow().getDecorView());
        pickDialogItem(1);
        EditMonthPriceActivity prices = follow(screen, EditMonthPriceActivity.class).get();
        ((android.widget.GridView) prices.findViewById(R.id.weekdaysView)).performItemClick(null, 6, 6);
        // Saving with the normal price empty sets an error on that field rather than submitting.
        rightButton(prices.getWindow().getDecorView());
        EditText normal = prices.findViewById(R.id.normal_price);
        assertEquals(context.getString(R.string.empty_value_not_allow), String.valueOf(normal.getError()));
        normal.setText("180");
        ((EditText) prices.findViewById(R.id.weekend_price)).setText("260");
        ((EditText) prices.findViewById(R.id.normal_earnest)).setText("20");
        ((EditText) prices.findViewById(R.id.weekend_earnest)).setText("30");
        rightButton(prices.getWindow().getDecorView());
        waitFor(prices::isFinishing);
        waitForToast(R.string.edit_success);
        // The first Saturday on or after the month's first day.
        LocalDate saturday = month.atDay(1).with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
        // A pause and resume makes the calendar show the new prices; the condition below relies on
        // that refresh.
        controller.pause().resume();
        waitFor(() -> ((cn.solviza.inn.model.Voucher) shown(calendar, saturday)).getMoney() == 260);
        // Two days after that Saturday is a Monday, which takes the normal price of 180. The
        // Saturday gets the weekend price of 260 and weekend earnest of 30.
        assertEquals(180, ((cn.solviza.inn.model.Voucher) shown(calendar, saturday.plusDays(2))).getMoney(), 0);
        assertEquals(30, server.rooms.roomDay(uid, roid, saturday.toString()).getDouble("earnest"), 0);

        // the form is remembered for the room
        rightButton(screen.getWindow().getDecorView());
        pickDialogItem(1);
        EditMonthPriceActivity again = follow(screen, EditMonthPriceActivity.class).get();
        // Reopening the month-price form for the same room shows the weekend price entered before.
        assertEquals("260", ((EditText) again.findViewById(R.id.weekend_price)).getText().toString());
    }

    /** From the group list, the group's calendar, then its edit menu's first item: AddGroupActivity for the group. */
    private AddGroupActivity editGroup(MainFragmentActivity main, RoomManagementListFragment list) {
        PullToRefreshListView ptr = list.getView().findViewById(R.id.pull_to_refresh_view);
        // Pulling first makes the list reflect the latest server state before the group is opened;
        // position 1 is the first group after the header.
        ptr.performPull(true);
        waitFor(() -> list.rooms.size() == 1 && list.rooms.get(0) instanceof RoomGroupInfo);
        ptr.getRefreshableView().performItemClick(null, 1, 0);
        GroupStatusActivity calendar = follow(main, GroupStatusActivity.class).get();
        rightButton(calendar.getWindow().getDecorView());
        // Item 0 of the group calendar's edit menu opens AddGroupActivity for that group.
        pickDialogItem(0);
        return follow(calendar, AddGroupActivity.class).get();
    }

    /** Opens the room picker from the group form, taps the rows and returns the choice with "done". */
    private void pickRooms(AddGroupActivity form, int... rows) {
        form.findViewById(R.id.chooseRoom).performClick();
        // The picker intent is peeked so that its "list" extra, the rooms the form already holds,
        // can be inspected and the intent reused for the result.
        Intent pick = shadowOf(form).peekNextStartedActivityForResult().intent;
        RoomListActivity picker = follow(form, RoomListActivity.class).get();
        ListView rooms = picker.findViewById(R.id.listView);
        // The condition expects exactly two rooms, so this helper fits only tests that added two.
        waitFor(() -> rooms.getAdapter().getCount() == 2);
        for (int row : rows) {
            rooms.performItemClick(null, row, row);
        }
        rightButton(picker.getWindow().getDecorView());
        // With no rows tapped and an empty "list", the picker only shows a toast and returns
        // nothing, so no result is delivered. In every other case the picker's result code and
        // intent are forwarded to the form.
        if (rows.length == 0 && ((java.util.List<?>) pick.getSerializableExtra("list")).isEmpty()) {
            waitForToast(R.string.please_choose_room);
            return;
        }
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aRoomGroupIsAddedWithItsRoomsThenEditedAndDeleted() throws Exception {
        MainFragmentActivity main = signIn();
        long first = server.rooms.addRoom(uid, "101", "一楼", 100);
        long second = server.rooms.addRoom(uid, "102", "一楼", 120);
        RoomManagementListFragment list = openFromMenu(main, R.id.room_management, RoomManagementListFragment.class);
        list.getView().findViewById(R.id.nav_top_right).performClick();
        rightButton(list.getView());
        AddGroupActivity add = follow(main, AddGroupActivity.class).get();
        EditText name = add.findViewById(R.id.group_name);
        rightButton(add.getWindow().getDecorView());
        // Saving with no name sets an error on the name field.
        assertEquals(context.getString(R.string.empty_value_not_allow), String.valueOf(name.getError()));
        name.setText("一楼整层");
        rightButton(add.getWindow().getDecorView());
        // With a name but no rooms, saving shows please_choose_room.
        waitForToast(R.string.please_choose_room);
        // An empty pick takes the toast path; the following pick selects row 0, the first room.
        pickRooms(add);
        pickRooms(add, 0);
        rightButton(add.getWindow().getDecorView());
        waitFor(add::isFinishing);
        // Later assertions read this same object after the edits without fetching it again.
        JSONObject group = server.rooms.groupState(uid, 501);
        assertEquals("一楼整层", group.getString("room_group_name"));
        assertEquals("[\"" + first + "\"]", group.getJSONArray("room_id").toString());

        AddGroupActivity edit = editGroup(main, list);
        // The form's room list loads asynchronously; one row (the first room) must be shown before
        // saving.
        waitFor(() -> ((ListView) edit.findViewById(R.id.roomListView)).getAdapter().getCount() == 1);
        rightButton(edit.getWindow().getDecorView());
        // Saving an unchanged group reports no_change instead of finishing.
        waitForToast(R.string.no_change);
        // Row 1 adds the second room, so room_id lists the first and then the second.
        pickRooms(edit, 1);
        rightButton(edit.getWindow().getDecorView());
        waitFor(edit::isFinishing);
        assertEquals("[\"" + first + "\",\"" + second + "\"]", group.getJSONArray("room_id").toString());

        AddGroupActivity rename = editGroup(main, list);
        ((EditText) rename.findViewById(R.id.group_name)).setText("整层");
        rightButton(rename.getWindow().getDecorView());
        waitFor(rename::isFinishing);
        assertEquals("整层", group.getString("room_group_name"));

        AddGroupActivity delete = editGroup(main, list);
        // Deletion needs confirmation and finishes with code 200, after which the server has no
        // such group.
        delete.findViewById(R.id.delete_group).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(delete::isFinishing);
        assertEquals(200, shadowOf(delete).getResultCode());
        assertEquals(null, server.rooms.groupState(uid, 501));
    }

    @Test
    public void theStatusGridShowsThirtyDaysFlagsFreeDaysRefusesOverlappingGroupsAndOpensOrders() throws Exception {
        MainFragmentActivity main = signIn();
        long first = server.rooms.addRoom(uid, "101", "一楼", 100);
        long second = server.rooms.addRoom(uid, "102", "一楼", 120);
        // The whole-floor group holds both rooms and the single group holds only the first, so the
        // two share the first room.
        long whole = server.rooms.addGroup(uid, "整层", Arrays.asList(first, second), 200);
        long single = server.rooms.addGroup(uid, "单间", Arrays.asList(first), 90);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The second room is sold tomorrow, and the single group is at status 4 with order 88 the
        // day after.
        server.rooms.roomDay(uid, second, tomorrow.toString()).put("status", 3).put("orid", 77);
        server.rooms.groupDay(uid, single, tomorrow.plusDays(1).toString()).put("status", 4).put("order_id", 88);

        RoomStatusFragment grid = openFromMenu(main, R.id.room_status, RoomStatusFragment.class);
        View view = grid.getView();
        android.widget.GridView days = ((com.handmark.pulltorefresh.library.PullToRefreshGridView)
                view.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        // Sixty cells are two rows of thirty days, laid out row by row, so room r on column c sits
        // at r * 30 + c.
        waitFor(() -> days.getAdapter().getCount() == 60);
        assertEquals(30, days.getNumColumns());
        assertEquals(30, ((android.widget.GridView) view.findViewById(R.id.columnHeaderView)).getAdapter().getCount());
        // Tomorrow is at column 2, so column 0 is yesterday and column 1 is today.
        cn.solviza.inn.model.CheckinInfo cell = (cn.solviza.inn.model.CheckinInfo) days.getAdapter().getItem(2);
        assertEquals(tomorrow.toString(), cell.getCheckInDate());

        // rooms: a sold day opens its order; free days are flagged and go to the manual order
        days.performItemClick(null, 30 + 2, 0);
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(77, order.getLongExtra("orid", 0));
        View bottomBar = view.findViewById(R.id.bottomBar);
        assertEquals(View.GONE, bottomBar.getVisibility());
        // Tapping the first room's free cells for tomorrow and the day after flags them and shows
        // the bottom bar.
        days.performItemClick(null, 2, 0);
        days.performItemClick(null, 3, 0);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        view.findViewById(R.id.bottomButton2).performClick();
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(SetManualOrderActivity.class.getName(), manual.getComponent().getClassName());
        // selectedGoods carries the two days' goods ids in tap order. The total is 200, the first
        // room's price of 100 taken twice.
        assertEquals(Arrays.asList(server.rooms.roomDay(uid, first, tomorrow.toString()).getString("goods_id"),
                server.rooms.roomDay(uid, first, tomorrow.plusDays(1).toString()).getString("goods_id")),
                manual.getStringArrayListExtra("selectedGoods"));
        assertEquals(200, manual.getDoubleExtra("totalPrice", 0), 0);
        view.findViewById(R.id.bottomButton1).performClick();
        Intent registration = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());

        // groups: one that shares a room with a flagged or sold group on the day is refused
        view.findViewById(R.id.nav_top_right).performClick();
        waitFor(() -> days.getAdapter().getCount() == 60
                && days.getAdapter().getItem(0) instanceof cn.solviza.inn.model.RoomGroupDay);
        // Group rows are in the order the groups were added, so whole is row 0 and single is row
        // 1.
        int wholeRow = 0, singleRow = 1; // in the order they were added
        days.performItemClick(null, singleRow * 30 + 2, 0);
        // Once single is flagged for tomorrow, whole is refused for the same day because both hold
        // the first room. Whole stays unflagged and single stays flagged.
        days.performItemClick(null, wholeRow * 30 + 2, 0);
        waitForToast(R.string.have_intersection);
        assertFalse(((cn.solviza.inn.model.CheckinInfo) days.getAdapter().getItem(wholeRow * 30 + 2)).isFlagged());
        assertTrue(((cn.solviza.inn.model.CheckinInfo) days.getAdapter().getItem(singleRow * 30 + 2)).isFlagged());
        // Without the reset, the next waitForToast would be satisfied by the toast just shown.
        ShadowToast.reset();
        // The day after, single is at status 4, so whole is refused again. Tapping single's day
        // opens its order 88.
        days.performItemClick(null, wholeRow * 30 + 3, 0);
        waitForToast(R.string.have_intersection);
        days.performItemClick(null, singleRow * 30 + 3, 0);
        Intent groupOrder = shadowOf(main).getNextStartedActivity();
        assertEquals(88, groupOrder.getLongExtra("orid", 0));

        // pulling sideways moves 30 days on
        ((com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView) view.findViewById(R.id.horizontalScrollView))
                .performPull(false);
        waitFor(() -> tomorrow.plusDays(30).toString().equals(
                ((cn.solviza.inn.model.CheckinInfo) days.getAdapter().getItem(2)).getCheckInDate()));
    }

    @Test
    public void aGroupsMonthCalendarTogglesBlockBookingSetsADayPriceShelvesAndOpensRegistrations() throws Exception {
        MainFragmentActivity main = signIn();
        long roid = server.rooms.addRoom(uid, "101", "一楼", 100);
        long group = server.rooms.addGroup(uid, "整层", Arrays.asList(roid), 400);
        YearMonth month = YearMonth.now().plusMonths(1);
        LocalDate free = month.atDay(10), checkedIn = month.atDay(11);
        server.rooms.groupDay(uid, group, checkedIn.toString()).put("status", 9).put("checkin_id", 66);
        RoomManagementListFragment list = openFromMenu(main, R.id.room_management, RoomManagementListFragment.class);
        waitFor(() -> list.rooms.size() == 1); // the room list's load is over before the tab changes
        list.getView().findViewById(R.id.nav_top_right).performClick();
        waitFor(() -> list.rooms.size() == 1 && list.rooms.get(0) instanceof RoomGroupInfo);
        ((PullToRefreshListView) list.getView().findViewById(R.id.pull_to_refresh_view)).getRefreshableView()
                .performItemClick(null, 1, 0);
        GroupStatusActivity screen = follow(main, GroupStatusActivity.class).get();
        CalendarFragment calendar = (CalendarFragment) screen.getSupportFragmentManager().findFragmentById(R.id.calendar);
        // nextMonth is called only once the group status request has reached the server.
        waitFor(() -> server.received.contains("status_v2.getRoomGroupStatus"));
        calendar.nextMonth();
        waitFor(() -> shown(calendar, checkedIn) != null);

        calendar.getCaldroidListener().onSelectDate(date(free), null);
        // Item 2 of the group day's menu sets block booking, shown as status 2.
        pickDialogItem(2);
        waitFor(() -> shown(calendar, free).getStatus() == 2);
        calendar.getCaldroidListener().onSelectDate(date(free), null);
        // Item 1 sets the day's price and earnest; the cell then shows the price of 500.
        pickDialogItem(1);
        Dialog adjust = ShadowDialog.getLatestDialog();
        ((EditText) adjust.findViewById(R.id.price)).setText("500");
        ((EditText) adjust.findViewById(R.id.earnest)).setText("100");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ((cn.solviza.inn.model.RoomGroupDay) shown(calendar, free)).getPrice() == 500);

        calendar.getCaldroidListener().onSelectDate(date(checkedIn), null);
        Intent registration = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegistrationInfoActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals(66, registration.getLongExtra("checkin_id", 0));

        // Shelving off sets the free day to 0 and marks the month's first day off shelf on the
        // server, while the checked-in day keeps status 9.
        screen.findViewById(R.id.on_off_shelve).performClick();
        waitFor(() -> shown(calendar, free).getStatus() == 0);
        assertEquals(0, server.rooms.groupDay(uid, group, month.atDay(1).toString()).getInt("on_shelf"));
        assertEquals(9, server.rooms.groupDay(uid, group, checkedIn.toString()).getInt("status"));
    }
    /** The grid position of the room's day (found by its goods id). */
    private int cell(android.widget.GridView cells, long roid, LocalDate d) throws Exception {
        // The server must hold a goods_id for the room's day; JSONObject.getLong throws when the
        // key is missing.
        return cellOfGoods(cells, server.rooms.roomDay(uid, roid, d.toString()).getLong("goods_id"));
    }

    @Test
    public void calendarsOpenedForAnOrderSaveItsDaysWithoutARoomOrGivenDates() throws Exception {
        signIn();
        long roid = server.rooms.addRoom(uid, "101", "一楼", 100);
        long group = server.rooms.addGroup(uid, "整层", Arrays.asList(roid), 200);
        LocalDate d1 = LocalDate.now().plusDays(1);
        // The order holds only d1 for the room.
        long orid = server.orders.addOrder(uid, "王五", "13900001111",
                java.util.Collections.singletonMap(roid, Arrays.asList(d1.toString())), true);
        Room room = new Room();
        room.setId(roid);
        RoomGroupInfo roomGroup = new RoomGroupInfo();
        roomGroup.setId(group);
        // the order's room (group) without its dates
        org.robolectric.Robolectric.buildActivity(RoomStatusActivity.class, new Intent(context, RoomStatusActivity.class)
                .putExtra("room", room).putExtra("room_id", roid)).setup();
        org.robolectric.Robolectric.buildActivity(GroupStatusActivity.class, new Intent(context, GroupStatusActivity.class)
                .putExtra("group", roomGroup).putExtra("room_id", group)).setup();
        // from page 4 with the order's dates and no room: "save" sends the change
        Intent open = new Intent(context, RoomStatusActivity.class).putExtra("from", 4).putExtra("order_id", orid)
                .putExtra("orderdates", new java.util.ArrayList<Date>(Arrays.asList(date(d1))));
        for (Class<? extends Activity> type : Arrays.asList(RoomStatusActivity.class, GroupStatusActivity.class)) {
            // The same intent object is retargeted for each screen type with setClass.
            Activity screen = org.robolectric.Robolectric.buildActivity(type, open.setClass(context, type)).setup().get();
            rightButton(screen.getWindow().getDecorView());
            waitFor(screen::isFinishing);
            assertEquals(210, shadowOf(screen).getResultCode());
        }
    }

    @Test
    public void anOrdersEditRePicksItsRoomDaysInTheGridAndTheServerOrderFollows() throws Exception {
        signIn();
        long first = server.rooms.addRoom(uid, "101", "一楼", 100);
        long second = server.rooms.addRoom(uid, "102", "一楼", 120);
        LocalDate d1 = LocalDate.now().plusDays(1), d2 = d1.plusDays(1);
        java.util.Map<Long, java.util.List<String>> days = new java.util.HashMap<Long, java.util.List<String>>();
        // The third day lies forty days ahead, outside the grid's thirty columns.
        days.put(first, Arrays.asList(d1.toString(), d2.toString(), d1.plusDays(40).toString()));
        long orid = server.orders.addOrder(uid, "王五", "13900001111", days, true);
        // Extra "from" is 1; the result check at the end depends on it.
        Intent open = new Intent(context, OrderDetailActivity.class).putExtra("orid", orid).putExtra("from", 1);
        OrderDetailActivity detail = org.robolectric.Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
        waitFor(() -> "王五".equals(((TextView) detail.findViewById(R.id.guest_name)).getText().toString()));

        rightButton(detail.getWindow().getDecorView());
        // The edit intent is kept so the grid's 210 can be fed back to the detail screen.
        Intent editIntent = shadowOf(detail).peekNextStartedActivityForResult().intent;
        RoomStatusGridActivity grid = follow(detail, RoomStatusGridActivity.class).get();
        android.widget.GridView cells = ((com.handmark.pulltorefresh.library.PullToRefreshGridView)
                grid.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        waitFor(() -> cells.getAdapter().getCount() == 60);
        assertEquals(30, ((android.widget.GridView) grid.findViewById(R.id.columnHeaderView)).getAdapter().getCount());
        java.util.function.IntPredicate flagged = i -> ((cn.solviza.inn.model.CheckinInfo) cells.getAdapter().getItem(i)).isFlagged();
        // The order's days for the first room are flagged, and the second room's d2 is not.
        assertTrue(flagged.test(cell(cells, first, d1)));
        assertTrue(flagged.test(cell(cells, first, d2)));
        assertFalse(flagged.test(cell(cells, second, d2)));

        // room 101 gives d2 to room 102
        cells.performItemClick(null, cell(cells, first, d2), 0);
        cells.performItemClick(null, cell(cells, second, d2), 0);
        grid.findViewById(R.id.confirm_rooms).performClick();
        waitFor(grid::isFinishing);
        assertEquals(210, shadowOf(grid).getResultCode());
        assertEquals(orid, server.rooms.roomDay(uid, first, d1.toString()).getLong("orid"));
        // After confirming, the first room's d2 is free again (status 1) and the second room's d2
        // carries the order.
        assertEquals(1, server.rooms.roomDay(uid, first, d2.toString()).getInt("status"));
        assertEquals(orid, server.rooms.roomDay(uid, second, d2.toString()).getLong("orid"));
        assertEquals(orid, server.rooms.roomDay(uid, first, d1.plusDays(40).toString()).getLong("orid")); // outside the grid's days
        // The new total is 100 for the first room's d1, plus 120 for the second room's d2, plus
        // 100 for the first room's day forty days out: 320.
        assertEquals(320, server.orders.order(uid, orid).getDouble("summoney"), 0);

        shadowOf(detail).receiveResult(editIntent, 210, null);
        assertTrue(detail.isFinishing());
        // Handing back 210 finishes the detail screen with 200.
        assertEquals(200, shadowOf(detail).getResultCode()); // opened from a calendar ("from" 1)
    }
}
