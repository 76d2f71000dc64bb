package com.mivabex.z80hardwaretest.admin;

import static com.mivabex.z80hardwaretest.admin.AdminTestHost.text;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;

import com.mivabex.z80hardwaretest.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OrderHistoryTest {
    /**
     * Item ids looked up with findItem in the range popup menu.
     */
    private static final int YESTERDAY = 1;
    private static final int THIS_WEEK = 2;
    private static final int LAST_WEEK = 3;

    private AdminTestHost host;
    /**
     * Fixed when the test instance is created, so every window and seeded moment in one test uses
     * the same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        host = new AdminTestHost();
        host.openSignedIn(StallAdminController.StartDestination.MENU).dismiss();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A moment inside the range that has already passed. */
    private long inside(HistoryDateRange range, int offsetMillis) {
        // Takes the midpoint between the window start and the earlier of its end and now, so a
        // range still running yields a moment already past. For example, a window starting at
        // 00:00 with now at 10:00 gives 05:00. offsetMillis then moves the moment earlier.
        HistoryDateRange.Window window = range.window(now);
        return (window.startInclusiveEpochMillis + Math.min(window.endExclusiveEpochMillis, now)) / 2
                - offsetMillis;
    }

    private Dialog open(OrderHistoryController.TransactionType type) {
        // ORDERS opens through the preparing-count text; any other type opens through the history
        // tile.
        host.activity.findViewById(type == OrderHistoryController.TransactionType.ORDERS
                ? R.id.preparingCountText : R.id.historyTile).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        settle(history);
        return history;
    }

    private static void settle(Dialog history) {
        View state = history.findViewById(R.id.orderHistoryState);
        View progress = history.findViewById(R.id.orderHistoryProgress);
        // Settled once the state view and the progress view are no longer both visible.
        waitFor(() -> state.getVisibility() != View.VISIBLE || progress.getVisibility() != View.VISIBLE);
    }

    private static void pick(Dialog history, int rangeItem) {
        history.findViewById(R.id.orderHistoryMoreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the found item, as if the user had picked
        // it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(rangeItem));
        settle(history);
    }

    private String orders(int count) {
        // The screen's own plural resource builds the expected count text, so grammar and count
        // match exactly.
        return host.activity.getResources().getQuantityString(R.plurals.order_history_order_count, count, count);
    }

    private String payments(int count) {
        return host.activity.getResources().getQuantityString(R.plurals.paynow_history_payment_count, count, count);
    }

    private void addOrder(String id, long createdAt) throws Exception {
        // Builds a completed, paid pickup order of one Laksa. createdAt carries the seeded moment
        // in ISO-8601 form from Instant.toString.
        JSONObject order = new JSONObject().put("id", id).put("displayNumber", id).put("stallId", "S001")
                .put("stallName", "Demo Noodle Stall").put("customerName", "Ali").put("status", "completed")
                .put("requiresDecision", false).put("fulfilmentType", "pickup").put("paymentStatus", "paid")
                .put("createdAt", Instant.ofEpochMilli(createdAt).toString()).put("collectionAt", JSONObject.NULL)
                .put("total", 5.5).put("cutleryRequested", false).put("orderNote", JSONObject.NULL)
                .put("items", new JSONArray().put(new JSONObject().put("menuItemId", "item-laksa")
                        .put("name", "Laksa").put("quantity", 1).put("unitPrice", 5.5)
                        .put("options", new JSONArray()).put("itemNote", JSONObject.NULL)));
        // Each order is wrapped as an event whose id is "evt-" plus the order id, and added while
        // holding the backend lock.
        synchronized (host.backend.state.lock) {
            host.backend.state.orders.add(new JSONObject().put("eventId", "evt-" + id).put("order", order));
        }
    }

    private void addPayment(String id, long receivedAt) throws Exception {
        synchronized (host.backend.state.lock) {
            // Each payment is 350 minor units of SGD for stall S001, with receivedAt set to the
            // seeded moment.
            host.backend.state.payments.add(new JSONObject().put("txnRefId", id)
                    .put("paymentReference", "H-SG-01.1-" + id).put("amountMinor", 350).put("currency", "SGD")
                    .put("receivedAt", Instant.ofEpochMilli(receivedAt).toString()).put("stallId", "S001"));
        }
    }

    @Test
    public void orderHistoryByRangeWithATooLargeRangeRefused() throws Exception {
        long today = inside(HistoryDateRange.TODAY, 0);
        long yesterday = inside(HistoryDateRange.YESTERDAY, 0);
        addOrder("A1", today);
        addOrder("A2", yesterday);
        // 1001 last-week orders, each moved back by its index in milliseconds so their times
        // differ.
        for (int index = 0; index <= 1000; index++) addOrder("W" + index, inside(HistoryDateRange.LAST_WEEK, index));
        Dialog history = open(OrderHistoryController.TransactionType.ORDERS);
        // The screen first shows a count of one, which is A1 alone.
        assertEquals(orders(1), text(history, R.id.orderHistoryCount));
        pick(history, YESTERDAY);
        assertEquals(orders(1), text(history, R.id.orderHistoryCount));
        pick(history, THIS_WEEK);
        // Whether today's and yesterday's moments fall in this week depends on where now lies in
        // the week. The expected count is therefore built from the window's contains: 2 when both
        // fall inside, 1 when yesterday is before the week starts.
        HistoryDateRange.Window week = HistoryDateRange.THIS_WEEK.window(now);
        assertEquals(orders((week.contains(today) ? 1 : 0) + (week.contains(yesterday) ? 1 : 0)),
                text(history, R.id.orderHistoryCount));
        pick(history, LAST_WEEK);
        // For last week the state panel shows the too-large title in place of a list.
        assertEquals(host.activity.getString(R.string.order_history_too_large_title),
                text(history, R.id.orderHistoryStateTitle));
    }

    @Test
    public void payNowHistoryByRangeWithATooLargeRangeRefused() throws Exception {
        addPayment("T1", inside(HistoryDateRange.TODAY, 0));
        // T2 sits 1 ms before T1, so both are inside today and the first count is two.
        addPayment("T2", inside(HistoryDateRange.TODAY, 1));
        addPayment("Y1", inside(HistoryDateRange.YESTERDAY, 0));
        for (int index = 0; index <= 1000; index++) addPayment("W" + index, inside(HistoryDateRange.LAST_WEEK, index));
        Dialog history = open(OrderHistoryController.TransactionType.PAYNOW);
        assertEquals(payments(2), text(history, R.id.orderHistoryCount));
        pick(history, YESTERDAY);
        assertEquals(payments(1), text(history, R.id.orderHistoryCount));
        pick(history, LAST_WEEK);
        assertEquals(host.activity.getString(R.string.paynow_history_too_large_title),
                text(history, R.id.orderHistoryStateTitle));
    }

    @Test
    public void aPayNowLoadLeftForOrdersOnAnotherRangeIsShownWhenItsRangeIsPickedAgain() throws Exception {
        addPayment("T1", inside(HistoryDateRange.TODAY, 0));
        addPayment("Y1", inside(HistoryDateRange.YESTERDAY, 0));
        // The latch holds the backend's PayNow answer until the orders screen has moved on to
        // yesterday.
        CountDownLatch answer = new CountDownLatch(1);
        synchronized (host.backend.state.lock) {
            // The backend is slow to answer PayNow history: it waits before reading its payments.
            host.backend.state.payments.add(0, new JSONObject() {
                @Override
                public String optString(String key) {
                    try {
                        answer.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still returns the value, so an interrupt
                        // cannot hang the backend.
                        Thread.currentThread().interrupt();
                    }
                    return super.optString(key);
                }
            }.put("stallId", "S999"));
        }
        Dialog history = open(OrderHistoryController.TransactionType.ORDERS);
        // Today is chosen, PayNow starts a load that the latch will hold, and Orders switches back
        // while that load is pending.
        history.findViewById(R.id.orderHistoryTodayButton).performClick();
        history.findViewById(R.id.orderHistoryPayNowButton).performClick();
        history.findViewById(R.id.orderHistoryOrdersButton).performClick();
        waitFor(() -> history.findViewById(R.id.orderHistoryMoreButton).isEnabled());
        history.findViewById(R.id.orderHistoryMoreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Yesterday is picked for orders while the PayNow load for today is still held; only then
        // is the latch released.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(YESTERDAY));
        answer.countDown();
        settle(history);
        // PayNow on yesterday shows Y1 alone.
        history.findViewById(R.id.orderHistoryPayNowButton).performClick();
        settle(history);
        assertEquals(payments(1), text(history, R.id.orderHistoryCount));
        // Back on today, the count is one. That is T1 only; the S999 entry is not counted.
        history.findViewById(R.id.orderHistoryTodayButton).performClick();
        settle(history);
        assertEquals(payments(1), text(history, R.id.orderHistoryCount));
    }
}
