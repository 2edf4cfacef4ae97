/*
 * Robolectric tests that drive a merchant's order screens against the test server reached through
 * AppTestBase. They cover day order lists with paging, order detail and customer history,
 * cancelling and deleting, check-in by verification code, and manual orders for single rooms and
 * for room groups. Each test first adds rooms, groups and orders straight into server, then works
 * the activities, and ends by asserting on both the views and the server's records. Activities
 * started by a click are picked up with follow, and waitFor polls until the asynchronous responses
 * have reached the views.
 */
package cn.solviza.inn.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.solviza.inn.AppTestBase;
import cn.solviza.inn.R;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderJobsTest extends AppTestBase {

    /**
     * Used by both startLoggedIn and server.accounts.find, so the logged-in session and uid refer
     * to the same merchant account.
     */
    static final String PHONE = "13800138000";

    MainFragmentActivity main;
    long uid;
    /**
     * ISO yyyy-MM-dd text from LocalDate.toString. The server keys room days by this form, and the
     * detail screen prints it inside the order-dates text. It is fixed when the test instance is
     * built.
     */
    String today = LocalDate.now().toString();

    @Before
    public void aMerchantWithAnOpenShop() {
        // The returned main activity is kept for the tests that start from its tabs or its search
        // button.
        main = startLoggedIn(PHONE, 1);
        // Every room, group and order added below goes under this uid, so the lists that the
        // logged-in app loads contain them.
        uid = server.accounts.find(PHONE).uid;
    }

    /**
     * Adds an order for exactly one room on one date: the map holds roid with a one-element date
     * list. manual is passed through to the server, which handles manual and online orders
     * differently, as the cancel test shows. Returns the new order id.
     */
    long order(long roid, String date, String name, String phone, boolean manual) {
        Map<Long, List<String>> days = new HashMap<Long, List<String>>();
        days.put(roid, Collections.singletonList(date));
        return server.orders.addOrder(uid, name, phone, days, manual);
    }

    OrderDetailActivity openOrder(long orid) {
        // setup() takes the activity through create, start and resume before it is returned.
        Intent intent = new Intent(context, OrderDetailActivity.class).putExtra("orid", orid).putExtra("from", 2);
        return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
    }

    @Test
    public void aSoldDayListsItsOrdersPageByPageAndARowOpensTheOrder() {
        // Eleven orders for today, each on its own room, so a first page of ten leaves exactly one
        // for the next page.
        for (int i = 0; i < 11; i++) {
            order(server.rooms.addRoom(uid, "房间" + i, "", 100), today, "客人" + i, "1390000000" + i, false);
        }
        // An order three days out on another room. None of the counts below include it, so the
        // list follows the validdate extra.
        order(server.rooms.addRoom(uid, "别的日子", "", 100), LocalDate.now().plusDays(3).toString(), "别人", "13911111111", false);
        Intent intent = new Intent(context, OrdersFragmentActivity.class)
                .putExtra("validdate", Date.valueOf(LocalDate.now())).putExtra("from", 1);
        OrdersFragmentActivity host = Robolectric.buildActivity(OrdersFragmentActivity.class, intent).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) host.findViewById(R.id.pull_to_refresh_view);
        ListView list = ptr.getRefreshableView();
        // Counts are two more than the number of order rows, and row 1 holds the first order. 2 +
        // 10 means the first load stopped at ten of the eleven orders.
        waitFor(() -> list.getAdapter().getCount() == 2 + 10);
        // Pulling from the end loads the next page, and the eleventh order brings the count to 2 +
        // 11.
        assertTrue(ptr.performPull(false));
        waitFor(() -> list.getAdapter().getCount() == 2 + 11);
        View first = list.getAdapter().getView(1, null, list);
        // A newly added online order shows the newView marker and the 新订单 ("new order") status.
        assertEquals(View.VISIBLE, first.findViewById(R.id.newView).getVisibility());
        assertEquals("新订单", ((TextView) first.findViewById(R.id.order_status)).getText().toString());

        // The row's adapter item id is the order id; the click passes it on, and the detail then
        // displays it.
        long orid = list.getAdapter().getItemId(1);
        list.performItemClick(first, 1, orid);
        OrderDetailActivity detail = follow(host, OrderDetailActivity.class).get();
        waitFor(() -> String.valueOf(orid).equals(((TextView) detail.findViewById(R.id.order_number)).getText().toString()));
        // Refreshing reloads from the first page (back to 2 + 10). Because the order has now been
        // opened, its row's newView becomes INVISIBLE.
        ptr.performPull(true);
        waitFor(() -> list.getAdapter().getCount() == 2 + 10
                && list.getAdapter().getView(1, null, list).findViewById(R.id.newView).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theDetailShowsTheOrderAndItsCustomersHistory() throws Exception {
        // One room at 188 with three orders: two by the same guest phone and one by another guest
        // on a later day.
        long room = server.rooms.addRoom(uid, "海景房", "", 188);
        long orid = order(room, today, "王五", "13912345678", false);
        order(room, LocalDate.now().plusDays(5).toString(), "王五", "13912345678", false);
        order(room, LocalDate.now().plusDays(7).toString(), "李四", "13700000000", false);
        OrderDetailActivity detail = openOrder(orid);
        waitFor(() -> "王五".equals(((TextView) detail.findViewById(R.id.guest_name)).getText().toString()));
        assertEquals("新订单", ((TextView) detail.findViewById(R.id.pay_info)).getText().toString());
        assertEquals("13912345678", ((TextView) detail.findViewById(R.id.mobilephone)).getText().toString());
        // Only the leading 188 is checked, the price of the single night ordered.
        assertTrue(((TextView) detail.findViewById(R.id.total_price)).getText().toString().startsWith("188"));
        // The dates text holds one "[date]room" line per booked room day, each ending with a
        // newline.
        assertEquals("[" + today + "]海景房\n", ((TextView) detail.findViewById(R.id.order_dates)).getText().toString());

        // Tapping contact opens the order history for the order's phone.
        detail.findViewById(R.id.contact).performClick();
        CustomerOrdersActivity history = follow(detail, CustomerOrdersActivity.class).get();
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        // 2 + 2: both of 王五's orders are listed and the other guest's order is not.
        waitFor(() -> list.getAdapter().getCount() == 2 + 2);
    }

    @Test
    public void anUnknownOrderShowsTipsAndAnEmptyPhoneOpensNoCallDialog() {
        // An order whose guest phone is empty.
        long orid = order(server.rooms.addRoom(uid, "小屋", "", 80), today, "无电话", "", false);
        // 999 is not an order id added here, so the detail has no order to show.
        OrderDetailActivity missing = openOrder(999);
        waitFor(() -> missing.findViewById(R.id.tips).getVisibility() == View.VISIBLE);
        // The order views stay INVISIBLE while the tips view is shown in their place.
        assertEquals(View.INVISIBLE, missing.findViewById(R.id.container).getVisibility());

        OrderDetailActivity detail = openOrder(orid);
        waitFor(() -> "无电话".equals(((TextView) detail.findViewById(R.id.guest_name)).getText().toString()));
        // Clears the last dialog Robolectric recorded, so the null check below sees only a dialog
        // opened by this click.
        ShadowAlertDialog.reset();
        detail.findViewById(R.id.mobilephone).performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void cancellingOrDeletingAnOrderFreesItsRoomDays() throws Exception {
        long room = server.rooms.addRoom(uid, "标间", "", 120);
        // Once an online order occupies the room's day, the server reports that day with status 3.
        long online = order(room, today, "甲", "13911112222", false);
        assertEquals(3, server.rooms.roomDay(uid, room, today).getInt("status"));
        OrderDetailActivity detail = openOrder(online);
        waitFor(() -> "甲".equals(((TextView) detail.findViewById(R.id.guest_name)).getText().toString()));
        // The same cancel button serves both online and manual orders, and the positive button of
        // its confirmation dialog carries out the action.
        detail.findViewById(R.id.cancel_manual_order).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The detail finishes with result code 200 once the change is made.
        waitFor(() -> shadowOf(detail).getResultCode() == 200);
        // The online order is kept, with status 6, and its room day goes back to status 1.
        assertEquals(6, server.orders.order(uid, online).getInt("status"));
        assertEquals(1, server.rooms.roomDay(uid, room, today).getInt("status"));

        long manual = order(room, today, "乙", "13911113333", true);
        // A manual order on the freed day; the room day now points at it through orid.
        assertEquals(manual, server.rooms.roomDay(uid, room, today).getLong("orid"));
        OrderDetailActivity manualDetail = openOrder(manual);
        // order_type tells manual orders apart. Waiting on it also makes sure the order has loaded
        // before the cancel click.
        waitFor(() -> "手工订单".equals(((TextView) manualDetail.findViewById(R.id.order_type)).getText().toString()));
        manualDetail.findViewById(R.id.cancel_manual_order).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(manualDetail).getResultCode() == 200);
        // Unlike the online order, the manual one is removed outright. The request log must hold
        // both a cancel and a delete call across the two orders.
        assertNull(server.orders.order(uid, manual));
        assertEquals(1, server.rooms.roomDay(uid, room, today).getInt("status"));
        assertTrue(server.received.contains("order.deleteOrder") && server.received.contains("order.cancelOrder"));
    }

    @Test
    public void theGuestsCodeFindsTheOrderAndChecksItInAWrongCodeIsRefused() throws Exception {
        long orid = order(server.rooms.addRoom(uid, "大床房", "", 200), today, "丙", "13922223333", false);
        // The code the guest would give is read from the order's record on the server.
        String vcode = server.orders.order(uid, orid).getString("vcode");
        main.findViewById(R.id.search_order).performClick();
        // Idles the main looper so the fragment transaction commits before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment search = main.getSupportFragmentManager().findFragmentByTag("OrderSearchFragment");
        ((EditText) search.getView().findViewById(R.id.vcode)).setText(vcode);
        search.getView().findViewById(R.id.search).performClick();
        OrderDetailActivity detail = follow(main, OrderDetailActivity.class).get();
        // The detail opened by the search brings up the check-in dialog without a further tap,
        // with the searched code already filled in.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog checkIn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText code = (EditText) checkIn.findViewById(R.id.vcode);
        assertEquals(vcode, code.getText().toString());
        // Any code other than vcode will do. "111111" is used only when vcode is itself "000000",
        // so the entry is always wrong.
        code.setText("000000".equals(vcode) ? "111111" : "000000");
        checkIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "操作失败,验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code gives the 操作失败,验证码错误 ("operation failed, wrong code") toast and leaves the
        // order at status 1.
        assertEquals(1, server.orders.order(uid, orid).getInt("status"));

        code.setText(vcode);
        checkIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right code in the same open dialog checks the guest in: the detail ends with 200 and
        // the order reaches status 9.
        waitFor(() -> shadowOf(detail).getResultCode() == 200);
        assertEquals(9, server.orders.order(uid, orid).getInt("status"));
    }

    /**
     * Opens the room management tab and returns its fragment. The looper is idled first, because
     * until then the fragment is not attached under its tag.
     */
    RoomManagementListFragment roomList() {
        main.findViewById(R.id.room_management).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RoomManagementListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("RoomManagementListFragment");
    }

    @Test
    public void aBatchManualOrderOfFreeDaysOccupiesThemAndIsListed() throws Exception {
        long room = server.rooms.addRoom(uid, "双床房", "", 150);
        // A second free room, so the available list below must show two rooms for today.
        server.rooms.addRoom(uid, "阁楼", "", 90);
        RoomManagementListFragment rooms = roomList();
        // Waits for the room list request, then idles so its response is applied before the
        // manual_order button is used.
        waitFor(() -> server.received.contains("inn.getRoomList"));
        shadowOf(Looper.getMainLooper()).idle();
        rooms.getView().findViewById(R.id.manual_order).performClick();
        BatchOrderActivity batch = follow(main, BatchOrderActivity.class).get();
        waitFor(() -> server.received.contains("order.getEmptyRoomCount"));
        shadowOf(Looper.getMainLooper()).idle();

        // next_step with no date selected only shows the 请选择日期 ("please select a date") toast.
        batch.findViewById(R.id.next_step).performClick();
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
        LocalDate now = LocalDate.now();
        // Yesterday is refused with the same toast. On the first of the month yesterday falls in
        // the previous month, so this step is skipped then.
        if (now.getDayOfMonth() > 1) {
            batch.calendarListener.onSelectDate(Date.valueOf(now.minusDays(1)), null);
            batch.findViewById(R.id.next_step).performClick();
            assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
        }
        // calendarListener is called directly in place of tapping the calendar.
        batch.calendarListener.onSelectDate(Date.valueOf(now), null);
        batch.findViewById(R.id.next_step).performClick();
        AvailableItemListActivity available = follow(batch, AvailableItemListActivity.class).get();
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) available.findViewById(R.id.empty_room_list);
        // One group per selected date (only today) with one child per free room: 2 children, 双床房
        // and 阁楼.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        // Confirming with no room checked gives 请选择房间 ("please select a room").
        available.navigationBar.getRightBtn().performClick();
        assertEquals("请选择房间", ShadowToast.getTextOfLatestToast());
        // Checks child 0 of group 0, which the form below shows is 双床房.
        available.onChildClick(list, null, 0, 0, 0);
        available.navigationBar.getRightBtn().performClick();

        SetManualOrderActivity form = follow(available, SetManualOrderActivity.class).get();
        // The batch summary uses the same "[date]room\n" line format as the order detail.
        assertEquals("[" + now + "]双床房\n", ((TextView) form.findViewById(R.id.batch_info)).getText().toString());
        ((EditText) form.findViewById(R.id.contact_name)).setText("丁");
        ((EditText) form.findViewById(R.id.phone)).setText("13933334444");
        // Saving without an order source gives 选择订单来源 ("choose order source"). Item 0 of the
        // source dialog is then stored as 电话预订.
        form.navigationBar.getRightBtn().performClick();
        assertEquals("选择订单来源", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.order_from).performClick();
        pickDialogItem(0);
        form.navigationBar.getRightBtn().performClick();
        // The form finishes with 210 once the manual order is made.
        waitFor(() -> shadowOf(form).getResultCode() == 210);

        // The booked day has status 3 and an orid pointing at the new order: a manual order priced
        // 150, one night of the 150 room.
        JSONObject day = server.rooms.roomDay(uid, room, now.toString());
        assertEquals(3, day.getInt("status"));
        JSONObject order = server.orders.order(uid, day.getLong("orid"));
        assertEquals(1, order.getInt("ismanual"));
        assertEquals("电话预订", order.getString("order_from"));
        assertEquals(150, order.getDouble("summoney"), 0.001);

        // The day list for today shows the single manual order, with 手工订单 in place of the
        // new-order status.
        Intent intent = new Intent(context, OrdersFragmentActivity.class)
                .putExtra("validdate", Date.valueOf(now)).putExtra("from", 1);
        OrdersFragmentActivity host = Robolectric.buildActivity(OrdersFragmentActivity.class, intent).setup().get();
        ListView orders = ((PullToRefreshListView) host.findViewById(R.id.pull_to_refresh_view)).getRefreshableView();
        waitFor(() -> orders.getAdapter().getCount() == 2 + 1);
        assertEquals("手工订单", ((TextView) orders.getAdapter().getView(1, null, orders)
                .findViewById(R.id.order_status)).getText().toString());
    }

    @Test
    public void groupsSharingARoomCantBeOrderedTogetherAGroupOrderTakesItsRooms() throws Exception {
        // Three rooms and four groups: 甲组 {一号, 二号}, 乙组 {二号, 三号}, 丙组 {三号} and 丁组 {一号}.
        long a = server.rooms.addRoom(uid, "一号", "", 100);
        long b = server.rooms.addRoom(uid, "二号", "", 100);
        long c = server.rooms.addRoom(uid, "三号", "", 100);
        long ab = server.rooms.addGroup(uid, "甲组", Arrays.asList(a, b), 300);
        server.rooms.addGroup(uid, "乙组", Arrays.asList(b, c), 300);
        server.rooms.addGroup(uid, "丙组", Arrays.asList(c), 100);
        server.rooms.addGroup(uid, "丁组", Arrays.asList(a), 100);
        Intent intent = new Intent(context, BatchOrderActivity.class).putExtra("from", 4).putExtra("request", 207);
        BatchOrderActivity batch = Robolectric.buildActivity(BatchOrderActivity.class, intent).setup().get();
        // Waits for the empty group count request, then idles so its result is applied before a
        // date is picked.
        waitFor(() -> server.received.contains("order.getEmptyRoomGroupCount"));
        shadowOf(Looper.getMainLooper()).idle();
        batch.calendarListener.onSelectDate(Date.valueOf(LocalDate.now()), null);
        batch.findViewById(R.id.next_step).performClick();
        AvailableItemListActivity available = follow(batch, AvailableItemListActivity.class).get();
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) available.findViewById(R.id.empty_room_list);
        // Four children for today, one per group.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1
                && list.getExpandableListAdapter().getChildrenCount(0) == 4);
        available.onChildClick(list, null, 0, 0, 0);
        available.onChildClick(list, null, 0, 2, 0); // 甲组, 丙组, 丁组: only the first and the last share a room
        available.onChildClick(list, null, 0, 3, 0);
        available.navigationBar.getRightBtn().performClick();
        // 甲组 and 丁组 both hold 一号, so the confirm is refused, naming that room.
        assertEquals("所选日期与已有订单冲突:一号", ShadowToast.getTextOfLatestToast());
        // A second click on a child unchecks it. 丙组 and 丁组 are dropped and 乙组 is checked, leaving
        // 甲组 and 乙组, which share 二号.
        available.onChildClick(list, null, 0, 2, 0);
        available.onChildClick(list, null, 0, 3, 0);
        available.onChildClick(list, null, 0, 1, 0);
        available.navigationBar.getRightBtn().performClick();
        assertEquals("所选日期与已有订单冲突:二号", ShadowToast.getTextOfLatestToast());
        // Unchecking 乙组 leaves only 甲组, which goes through.
        available.onChildClick(list, null, 0, 1, 0);
        available.navigationBar.getRightBtn().performClick();

        SetManualOrderActivity form = follow(available, SetManualOrderActivity.class).get();
        form.findViewById(R.id.order_from).performClick();
        pickDialogItem(1);
        form.navigationBar.getRightBtn().performClick();
        waitFor(() -> shadowOf(form).getResultCode() == 210);
        // The group's day has status 3 and an order_id. Its member room 二号's day points at the
        // same order, and that order has is_block_book 1.
        JSONObject groupDay = server.rooms.groupDay(uid, ab, LocalDate.now().toString());
        assertEquals(3, groupDay.getInt("status"));
        assertEquals(groupDay.getLong("order_id"), server.rooms.roomDay(uid, b, LocalDate.now().toString()).getLong("orid"));
        assertEquals(1, server.orders.order(uid, groupDay.getLong("order_id")).getInt("is_block_book"));
    }
}
