/*
 * Exercises a merchant's check-in work end to end against the fake server: checking in from an
 * order or from the room-status grid, settlement and checkout, consumption and ledger entries, the
 * paged ledger list, room-group check-ins, and the server's refusals. Before each test a merchant
 * is logged in and two rooms are created; the uid and room ids are kept in fields for the helpers.
 * The helpers read room-day records back from the server by uid, room and date, find grid cells by
 * their goods id, and tap cells and drain the main looper. Screens opened by the app are reached
 * through follow. Results that a real activity would receive are handed over by calling
 * onActivityResult directly.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;
import cn.solviza.inn.YLQApp;
import cn.solviza.inn.model.BillRecord;
import cn.solviza.inn.model.CheckinInfo;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CheckinJobsTest extends AppTestBase {

    static final String PHONE = "13800138111";
    /**
     * Today and tomorrow as ISO yyyy-MM-dd strings, which is the form the server's room-day
     * lookups take; both are fixed when the class loads.
     */
    static final String D0 = LocalDate.now().toString();
    static final String D1 = LocalDate.now().plusDays(1).toString();

    MainFragmentActivity main;
    long uid;
    long roomA;
    long roomB;

    @Before
    public void aMerchantWithTwoRooms() throws Exception {
        main = startLoggedIn(PHONE, 1);
        // The uid comes from the fake server's account record, so every room and room-day lookup
        // below is scoped to this merchant.
        uid = server.accounts.find(PHONE).uid;
        roomA = server.rooms.addRoom(uid, "海景房", "看海", 300);
        roomB = server.rooms.addRoom(uid, "山景房", "看山", 200);
    }

    String goods(long roid, String date) throws Exception {
        // Returned as a string because the registration's info field is a JSON array of goods-id
        // strings.
        return String.valueOf(server.rooms.roomDay(uid, roid, date).getLong("goods_id"));
    }

    JSONObject day(long roid, String date) throws Exception {
        return server.rooms.roomDay(uid, roid, date);
    }

    /** Checks in room A on D0 through the server (deposit 500); answers the check-in id. */
    long checkInA() throws Exception {
        // Registers one guest on room A for D0 with no order (order_id 0), a 300 room total, a 500
        // deposit and cash payment methods, and lists only that room-day's goods id in info.
        JSONObject reply = post("order.registration", "name", "张三", "phone", "13900002222", "id_card", "",
                "total_price", "300", "type", "0", "paid_earnest", "0", "need_pay_money", "300", "deposit", "500",
                "earnest_payment_method", "", "need_pay_money_payment_method", "现金", "deposit_payment_method", "现金",
                "info", "[\"" + goods(roomA, D0) + "\"]", "order_id", "0");
        assertEquals(1, reply.getJSONObject("data").getInt("code"));
        // The check-in id is read back from the room-day record rather than from the reply.
        return day(roomA, D0).getLong("checkin_id");
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The main screen's room-status grid (the merchant menu's handler), loaded. */
    GridView roomStatusGrid() {
        // Switches the main screen to the room-status fragment, then polls until the grid adapter
        // holds at least 60 cells before returning it.
        main.onMenuItemSelected(RoomStatusFragment.class);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        GridView grid = ((PullToRefreshGridView) root.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 60);
        return grid;
    }

    /** The grid position of that room-day (found by its goods id). */
    int cell(AdapterView<?> grid, long roid, String date) throws Exception {
        // Positions change with the date window, so cells are located by the goods id the server
        // gave that room-day.
        return cellOfGoods(grid, Long.parseLong(goods(roid, date)));
    }

    void tap(AdapterView<?> grid, int position) {
        // Clicks with a null view; draining the main looper lets any work posted by the click run
        // before the next step.
        grid.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registrationFromAnOrderTakesTheRePickedRoomsAndTheGridShowsThemCheckedIn() throws Exception {
        // The order books room A for D0 and D1; the final flag passed to addOrder is true.
        Map<Long, List<String>> rooms = new HashMap<Long, List<String>>();
        rooms.put(roomA, Arrays.asList(D0, D1));
        long orid = server.orders.addOrder(uid, "王五", "13900001111", rooms, true);
        // Opens the order detail with from set to 2 and waits until the guest name has loaded from
        // the server.
        Intent open = new Intent(context, OrderDetailActivity.class).putExtra("orid", orid).putExtra("from", 2);
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.guest_name).contains("王五"));

        detail.findViewById(R.id.registration).performClick();
        RegistrationActivity registration = follow(detail, RegistrationActivity.class).get();
        // The registration form comes prefilled with the order's guest phone and name and lists
        // the D1 room-day.
        assertEquals("13900001111", text(registration, R.id.phone));
        assertEquals("王五", text(registration, R.id.name));
        assertTrue(text(registration, R.id.room_detail).contains("[" + D1 + "]"));

        // re-pick: drop room A on D1, take room B on D1
        registration.findViewById(R.id.room_detail).performClick();
        RoomStatusGridActivity picker = follow(registration, RoomStatusGridActivity.class).get();
        GridView pickerGrid = ((PullToRefreshGridView) picker.findViewById(R.id.pull_to_refresh_view))
                .getRefreshableView();
        waitFor(() -> pickerGrid.getAdapter().getCount() >= 60);
        // Room A on D1 comes into the picker already flagged because the order holds it, so the
        // first tap deselects it and the second tap selects room B on D1.
        assertTrue(((CheckinInfo) pickerGrid.getAdapter().getItem(cell(pickerGrid, roomA, D1))).isFlagged());
        tap(pickerGrid, cell(pickerGrid, roomA, D1));
        tap(pickerGrid, cell(pickerGrid, roomB, D1));
        picker.findViewById(R.id.confirm_rooms).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is passed to the registration form by hand, using request code 1.
        registration.onActivityResult(1, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(text(registration, R.id.room_detail).contains("[" + D1 + "]山景房"));

        type(registration.getWindow().getDecorView(), R.id.deposit, "500");
        // Dialog item 0 sets the deposit payment method; the server later reports it as the cash
        // string asserted below.
        registration.findViewById(R.id.deposit_pay_method).performClick();
        pickDialogItem(0);
        registration.findViewById(R.id.confirm_registration).performClick();
        waitFor(registration::isFinishing);
        // Registering from an order finishes with result code 210; registering from the grid
        // finishes with 200.
        assertEquals(210, shadowOf(registration).getResultCode());

        long checkinId = day(roomA, D0).getLong("checkin_id");
        // Room A on D0 and room B on D1 both take status 9 under one check-in id, while the
        // dropped room A on D1 keeps status 3.
        assertEquals(9, day(roomA, D0).getInt("status"));
        assertEquals(9, day(roomB, D1).getInt("status"));
        assertEquals(checkinId, day(roomB, D1).getLong("checkin_id"));
        assertEquals(3, day(roomA, D1).getInt("status"));
        JSONObject info = post("order.getRegistrationInfo", "id", String.valueOf(checkinId))
                .getJSONObject("data").getJSONObject("info");
        assertEquals(orid, info.getLong("order_id"));
        assertEquals(500, info.getDouble("deposit"), 0);
        assertEquals("现金", info.getString("deposit_payment_method"));

        // The grid, reloaded from the server, must show the same status and check-in id as the
        // server-side records.
        GridView grid = roomStatusGrid();
        assertEquals(9, ((CheckinInfo) grid.getAdapter().getItem(cell(grid, roomB, D1))).getStatus());
        assertEquals(checkinId, ((CheckinInfo) grid.getAdapter().getItem(cell(grid, roomA, D0))).getCheckinId());
    }

    @Test
    public void registrationFromTheGridChecksInThePickedDaysWithoutAnOrder() throws Exception {
        GridView grid = roomStatusGrid();
        // Tapping two free cells selects both room-days; bottomButton1 then opens the registration
        // form for them.
        tap(grid, cell(grid, roomB, D0));
        tap(grid, cell(grid, roomB, D1));
        View root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        root.findViewById(R.id.bottomButton1).performClick();
        RegistrationActivity registration = follow(main, RegistrationActivity.class).get();
        assertTrue(text(registration, R.id.room_detail).contains("山景房"));
        type(registration.getWindow().getDecorView(), R.id.name, "李四");
        type(registration.getWindow().getDecorView(), R.id.phone, "13900003333");
        registration.findViewById(R.id.confirm_registration).performClick();
        waitFor(registration::isFinishing);
        assertEquals(200, shadowOf(registration).getResultCode());

        assertEquals(9, day(roomB, D0).getInt("status"));
        // Both picked days share one check-in id, the stored order_id is 0, and the info object
        // holds exactly two entries, one per picked day.
        assertEquals(day(roomB, D0).getLong("checkin_id"), day(roomB, D1).getLong("checkin_id"));
        JSONObject info = post("order.getRegistrationInfo", "id", String.valueOf(day(roomB, D0).getLong("checkin_id")))
                .getJSONObject("data").getJSONObject("info");
        assertEquals(0, info.getLong("order_id"));
        assertEquals("李四", info.getString("name"));
        assertEquals(2, info.getJSONObject("info").length());
    }

    @Test
    public void registrationInfoShowsTheSettlementAndBalanceAndChecksOutAfterThePrompt() throws Exception {
        long checkinId = checkInA();
        // Adds a 30 charge against the check-in, so the balance becomes the 500 deposit minus 30,
        // which is 470.
        post("account.addBillingEntry", "title", "啤酒", "total_price", "30", "payment_method", "", "remark", "两瓶",
                "checkin_id", String.valueOf(checkinId), "bill_type", "1", "time", "");
        GridView grid = roomStatusGrid();
        // Tapping a checked-in cell opens its registration info instead of selecting the cell.
        tap(grid, cell(grid, roomA, D0));
        RegistrationInfoActivity info = follow(main, RegistrationInfoActivity.class).get();
        // The consumption list is loaded asynchronously; one row means the 30 charge has arrived.
        waitFor(() -> ((ListView) info.findViewById(R.id.consume_item_list)).getAdapter().getCount() == 1);
        assertEquals("张三", text(info, R.id.name));
        assertEquals("500.00", text(info, R.id.deposit));
        assertTrue(text(info, R.id.room_detail).contains("[" + D0 + "]海景房"));
        assertEquals("470.00", text(info, R.id.balance));
        assertEquals(View.VISIBLE, info.findViewById(R.id.add_consume_item).getVisibility());

        info.findViewById(R.id.confirm_checkout).performClick();
        // Cancelling the checkout prompt leaves the room-day at status 9; only the positive button
        // checks out.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(9, day(roomA, D0).getInt("status"));
        info.findViewById(R.id.confirm_checkout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(info::isFinishing);
        assertEquals(200, shadowOf(info).getResultCode());
        // After checkout the room-day shows status 10 and the server stores the 470 balance as
        // checkout_amount.
        assertEquals(10, day(roomA, D0).getInt("status"));
        JSONObject settlement = post("order.getRegistrationInfo", "id", String.valueOf(checkinId))
                .getJSONObject("data").getJSONObject("info");
        assertEquals(10, settlement.getInt("status"));
        assertEquals(470, settlement.getDouble("checkout_amount"), 0);

        // checked out: the grid opens it with status 10, read-only
        GridView again = roomStatusGrid();
        tap(again, cell(again, roomA, D0));
        RegistrationInfoActivity closed = follow(main, RegistrationInfoActivity.class).get();
        waitFor(() -> ((ListView) closed.findViewById(R.id.consume_item_list)).getAdapter().getCount() == 1);
        // When reopened at status 10 the screen hides checkout and add-entry and disables the
        // balance, while the balance still reads 470.00.
        assertEquals(View.GONE, closed.findViewById(R.id.confirm_checkout).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.add_consume_item).getVisibility());
        assertFalse(closed.findViewById(R.id.balance).isEnabled());
        assertEquals("470.00", text(closed, R.id.balance));
    }

    /**
     * Opens registration info directly with status 9 and waits until the billing list has been
     * requested and the balance field is filled.
     */
    RegistrationInfoActivity openRegistrationInfo(long checkinId) {
        Intent open = new Intent(context, RegistrationInfoActivity.class).putExtra("checkin_id", checkinId)
                .putExtra("status", 9L);
        RegistrationInfoActivity info = Robolectric.buildActivity(RegistrationInfoActivity.class, open).setup().get();
        waitFor(() -> server.received.contains("account.getBillingEntryList") && text(info, R.id.balance).length() > 0);
        return info;
    }

    @Test
    public void aConsumptionEntryIsAddedShownReadOnlyAndDeletedAfterItsPromptWithTheBalanceFollowing()
            throws Exception {
        long checkinId = checkInA();
        RegistrationInfoActivity info = openRegistrationInfo(checkinId);
        // With no entries yet, the balance equals the 500 deposit.
        assertEquals("500.00", text(info, R.id.balance));

        info.findViewById(R.id.add_consume_item).performClick();
        AddBillingEntryActivity add = follow(info, AddBillingEntryActivity.class).get();
        type(add.getWindow().getDecorView(), R.id.consume_item_name, "洗衣");
        type(add.getWindow().getDecorView(), R.id.consume_price, "45.5");
        type(add.getWindow().getDecorView(), R.id.remark, "三件");
        add.findViewById(R.id.confirm_add).performClick();
        waitFor(add::isFinishing);
        assertEquals(200, shadowOf(add).getResultCode());
        // The add form's 200 result is delivered by hand; that reloads the list, and the balance
        // becomes 500 - 45.5 = 454.50.
        info.onActivityResult(1, 200, null);
        ListView list = (ListView) info.findViewById(R.id.consume_item_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("454.50", text(info, R.id.balance));

        // Tapping a row opens the same form for that entry with the check-in id; the confirm
        // button is hidden, so the form is read-only.
        list.performItemClick(null, 0, 0);
        AddBillingEntryActivity view = follow(info, AddBillingEntryActivity.class).get();
        assertEquals(checkinId, view.getIntent().getLongExtra("checkin_id", 0));
        assertEquals("洗衣", text(view, R.id.consume_item_name));
        assertEquals("45.50", text(view, R.id.consume_price));
        assertEquals(View.GONE, view.findViewById(R.id.confirm_add).getVisibility());
        // The right navigation button asks for confirmation with a message naming the entry;
        // accepting it deletes the entry on the server.
        view.navigationBar.getRightBtn().performClick();
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("洗衣"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(view::isFinishing);
        // Delivering the result again reloads the list, which is now empty, and the balance
        // returns to 500.00.
        info.onActivityResult(1, 200, null);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("500.00", text(info, R.id.balance));
        assertEquals(0, post("account.getBillingEntryList", "id", String.valueOf(checkinId))
                .getJSONObject("data").getJSONArray("list").length());
    }

    @Test
    public void aLedgerEntryFromTheMenuGoesUpWithItsTypeDateAndPaymentMethod() throws Exception {
        main.findViewById(R.id.take_one_note).performClick();
        AddBalanceActivity add = follow(main, AddBalanceActivity.class).get();
        add.findViewById(R.id.balance_type).performClick();
        // Item 1 of the type dialog stores bill_type -1, which the form later shows as the type
        // asserted below.
        pickDialogItem(1);
        // The month argument is zero-based, so 0 yields month 01 in the displayed text; the time
        // part comes from the form itself.
        add.dateSetListener.onDateSet(null, 2026, 0, 5);
        assertTrue(text(add, R.id.balance_date).matches("2026-01-05 \\d\\d:\\d\\d"));
        type(add.getWindow().getDecorView(), R.id.consume_item_name, "买菜");
        type(add.getWindow().getDecorView(), R.id.total_balance, "88");
        add.findViewById(R.id.payment_method).performClick();
        pickDialogItem(1);
        type(add.getWindow().getDecorView(), R.id.remark, "早市");
        add.findViewById(R.id.confirm_add).performClick();
        waitFor(add::isFinishing);
        assertEquals(200, shadowOf(add).getResultCode());

        // The server returns the newest ledger entry first; an entry added from the menu carries
        // checkin_id 0 and keeps the time shown on the form.
        JSONObject entry = post("inn.getBalance").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(-1, entry.getInt("bill_type"));
        assertEquals("买菜", entry.getString("title"));
        assertEquals(88, entry.getDouble("total_price"), 0);
        assertEquals("微信支付", entry.getString("payment_method"));
        assertEquals("早市", entry.getString("remark"));
        assertEquals(text(add, R.id.balance_date), entry.getString("time"));
        assertEquals(0, entry.getLong("checkin_id"));

        // an entry handed to the form (not read-only) is updated in place
        Intent edit = new Intent(context, AddBalanceActivity.class).putExtra("item", BillRecord.fromJson(entry));
        AddBalanceActivity update = Robolectric.buildActivity(AddBalanceActivity.class, edit).setup().get();
        assertEquals("支出", text(update, R.id.balance_type));
        type(update.getWindow().getDecorView(), R.id.total_balance, "99");
        update.findViewById(R.id.confirm_add).performClick();
        waitFor(update::isFinishing);
        JSONObject list = post("inn.getBalance").getJSONObject("data");
        assertEquals(1, list.getJSONArray("list").length());
        assertEquals(99, list.getJSONArray("list").getJSONObject(0).getDouble("total_price"), 0);
        assertEquals(entry.getString("time"), list.getJSONArray("list").getJSONObject(0).getString("time"));
    }

    @Test
    public void theTravelNotesListTheLedgerPagedAndARowOpensReadOnlyAndIsDeletedAfterItsPrompt() throws Exception {
        // Twelve income entries with prices 1 to 12 on consecutive days, so 记录12 is the newest.
        for (int i = 1; i <= 12; i++) {
            post("inn.addBalanceItem", "title", "记录" + i, "total_price", String.valueOf(i), "payment_method", "现金",
                    "remark", "", "bill_type", "1", "time", String.format("2026-01-%02d 08:00", i));
        }
        main.onMenuItemSelected(TravelNoteListFragment.class);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        PullToRefreshListView pull = (PullToRefreshListView) root.findViewById(R.id.pull_to_refresh_view);
        ListView list = pull.getRefreshableView();
        // Rows are counted past the list's header views; the first load gives at least 10 rows,
        // and performPull(false) loads the remaining 2.
        waitFor(() -> list.getAdapter().getCount() >= 10 + list.getHeaderViewsCount());
        pull.performPull(false);
        waitFor(() -> list.getAdapter().getCount() >= 12 + list.getHeaderViewsCount());

        int first = list.getHeaderViewsCount();
        BillRecord newest = (BillRecord) list.getAdapter().getItem(first);
        assertEquals("记录12", newest.getTitle());
        // A row opens the ledger form read-only: the amount is disabled and formatted as 12.00,
        // and bill_type 1 is shown as the income label.
        list.performItemClick(null, first, 0);
        AddBalanceActivity view = follow(main, AddBalanceActivity.class).get();
        assertEquals("记录12", text(view, R.id.consume_item_name));
        assertEquals("12.00", text(view, R.id.total_balance));
        assertEquals("收入", text(view, R.id.balance_type));
        assertFalse(view.findViewById(R.id.total_balance).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.confirm_add).getVisibility());

        view.navigationBar.getRightBtn().performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(view::isFinishing);
        assertEquals(200, shadowOf(view).getResultCode());
        JSONObject data = post("inn.getBalance").getJSONObject("data");
        // After the delete 11 entries remain, which the server reports as 2 pages, and 记录11 is now
        // the newest.
        assertEquals(2, data.getInt("pages"));
        assertEquals("记录11", data.getJSONArray("list").getJSONObject(0).getString("title"));
    }

    @Test
    public void aRoomGroupCheckInHoldsTheGroupDaysAndItsSettlementShowsTheGroup() throws Exception {
        // The group covers both rooms at a price of 450; the registration names the group's D1 day
        // by its id and uses type 1.
        long group = server.rooms.addGroup(uid, "整栋", Arrays.asList(roomA, roomB), 450);
        String shelf = String.valueOf(server.rooms.groupDay(uid, group, D1).getLong("id"));
        JSONObject reply = post("order.registration", "name", "钱七", "phone", "13900004444", "type", "1",
                "total_price", "450", "deposit", "100", "info", "[\"" + shelf + "\"]", "order_id", "0");
        assertEquals(1, reply.getJSONObject("data").getInt("code"));
        JSONObject day = server.rooms.groupDay(uid, group, D1);
        assertEquals(9, day.getInt("status"));

        RegistrationInfoActivity info = openRegistrationInfo(day.getLong("checkin_id"));
        // Registration info shows the group name for D1 instead of each room, and the balance is
        // just the 100 deposit, since there are no entries.
        assertEquals("[" + D1 + "]整栋", text(info, R.id.room_detail).trim());
        assertEquals("钱七", text(info, R.id.name));
        assertEquals("100.00", text(info, R.id.balance));
    }

    @Test
    public void theServerRefusesDoubleCheckInsDoubleCheckOutsAndOtherMerchantsRecords() throws Exception {
        long checkinId = checkInA();
        // Registering the same goods again is refused with code 0 and the message asserted below;
        // an empty info array is refused as well, and the room-day keeps its first check-in id.
        JSONObject again = post("order.registration", "name", "赵六", "phone", "", "type", "0", "deposit", "",
                "info", "[\"" + goods(roomA, D0) + "\"]", "order_id", "0");
        assertEquals(0, again.getJSONObject("data").getInt("code"));
        assertEquals("房间已入住", again.getJSONObject("data").getString("msg"));
        assertEquals(0, post("order.registration", "type", "0", "info", "[]").getJSONObject("data").getInt("code"));
        assertEquals(checkinId, day(roomA, D0).getLong("checkin_id"));

        // The first checkout succeeds with code 1; the second, for the same check-in, returns code
        // 0.
        assertEquals(1, post("order.checkOut", "id", String.valueOf(checkinId), "checkout_amount", "500",
                "checkout_amount_payment_method", "").getJSONObject("data").getInt("code"));
        assertEquals(0, post("order.checkOut", "id", String.valueOf(checkinId), "checkout_amount", "500",
                "checkout_amount_payment_method", "").getJSONObject("data").getInt("code"));

        // A non-numeric total_price is rejected inside data with code 0, whereas a billing entry
        // for an unknown check-in id fails at the envelope with ret 400.
        assertEquals(0, post("inn.addBalanceItem", "title", "x", "total_price", "abc", "bill_type", "1", "time", "")
                .getJSONObject("data").getInt("code"));
        assertEquals(400, post("account.addBillingEntry", "title", "x", "total_price", "1", "checkin_id", "999")
                .getInt("ret"));

        // another merchant sees neither the check-in nor its entries
        server.accounts.create("13800138222", "secret1", "小王");
        String other = post("user.login", "username", "13800138222", "password", "secret1").getJSONObject("data")
                .getString("session_id");
        assertNotNull(other);
        // After the session is switched, later requests act as the second merchant, who gets ret
        // 400 for the first merchant's check-in and an empty ledger.
        YLQApp.getInstance().setSessionId(other);
        assertEquals(400, post("order.getRegistrationInfo", "id", String.valueOf(checkinId)).getInt("ret"));
        assertEquals(0, post("inn.getBalance").getJSONObject("data")
                .getJSONArray("list").length());
    }
}
