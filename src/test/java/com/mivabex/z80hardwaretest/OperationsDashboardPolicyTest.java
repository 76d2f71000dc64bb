/*
 * Pins the dashboard's decision rules with hand-built inputs: status precedence among setup,
 * connection, a pending toggle and the confirmed state, prep-time stepper clamping, urgency from
 * order age and quote deadlines, and parsing of order times and quantities. Each check calls a
 * static OperationsDashboardPolicy method directly.
 */
package com.mivabex.z80hardwaretest;

import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Status.CLOSING;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Status.CONNECTION_LOST;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Status.NOT_CONNECTED;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Status.OFFLINE;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Status.ONLINE;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Status.SYNCING;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Urgency.AMBER;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Urgency.NORMAL;
import static com.mivabex.z80hardwaretest.OperationsDashboardPolicy.Urgency.RED;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

public class OperationsDashboardPolicyTest {
    /**
     * Varies only the six inputs these status cases turn on. togglePending fills two constructor
     * slots at once, and the other arguments stay fixed.
     */
    private static DashboardState state(boolean provisioned, boolean fresh, String sync,
                                        boolean togglePending, boolean enabled, boolean confirmed) {
        return new DashboardState(0, enabled, 30, confirmed, 30, provisioned, fresh, togglePending,
                togglePending, false, sync, "stall-1", "Stall", 1L);
    }

    @Test
    public void statusPutsSetupThenConnectionThenPendingToggleBeforeConfirmedState() {
        // Not being provisioned wins even over a fresh, connected, confirmed state.
        assertEquals(NOT_CONNECTED, OperationsDashboardPolicy.status(
                state(false, true, "connected", false, true, true)));
        // A lost connection outranks a toggle waiting to sync.
        assertEquals(CONNECTION_LOST, OperationsDashboardPolicy.status(
                state(true, false, "connected", true, true, false)));
        // A fresh heartbeat is not enough when the sync text is offline.
        assertEquals(CONNECTION_LOST, OperationsDashboardPolicy.status(
                state(true, true, "offline", false, true, true)));
        // With a toggle pending, its direction picks the status: requesting on gives SYNCING, and
        // requesting off gives CLOSING.
        assertEquals(SYNCING, OperationsDashboardPolicy.status(
                state(true, true, "connected", true, true, false)));
        assertEquals(CLOSING, OperationsDashboardPolicy.status(
                state(true, true, "connected", true, false, true)));
        // Without a pending toggle the confirmed value counts, not the requested one.
        assertEquals(ONLINE, OperationsDashboardPolicy.status(
                state(true, true, "connected", false, false, true)));
        // The requested value is on here, yet OFFLINE follows from the unconfirmed state.
        assertEquals(OFFLINE, OperationsDashboardPolicy.status(
                state(true, true, "connected", false, true, false)));
    }

    @Test
    public void prepStepsStayWithinFiveAndMaxAndNeverMoveAgainstTheStep() {
        assertEquals(25, OperationsDashboardPolicy.steppedPrep(20, 5, 90));
        // 8 - 5 = 3 is raised to the floor of 5.
        assertEquals(5, OperationsDashboardPolicy.steppedPrep(8, -5, 90));
        assertEquals(5, OperationsDashboardPolicy.steppedPrep(5, -5, 90));
        // 88 + 5 = 93 is capped at the maximum of 90.
        assertEquals(90, OperationsDashboardPolicy.steppedPrep(88, 5, 90));
        assertEquals(90, OperationsDashboardPolicy.steppedPrep(90, 5, 90));
        // A custom 120 is above the stepper's range: plus keeps it, minus brings it into range.
        assertEquals(120, OperationsDashboardPolicy.steppedPrep(120, 5, 90));
        assertEquals(90, OperationsDashboardPolicy.steppedPrep(120, -5, 90));
        // 3 is already below the floor, and raising it to 5 would move against the minus step, so
        // it stays 3.
        assertEquals(3, OperationsDashboardPolicy.steppedPrep(3, -5, 90));
    }

    @Test
    public void urgencyGrowsWithOrderAgeAndAsTheQuoteDeadlineNears() {
        long now = 10_000_000L;
        // Orders turn AMBER at exactly three minutes (180,000 ms) of age and RED by five minutes
        // (300,000 ms).
        assertEquals(NORMAL, OperationsDashboardPolicy.orderUrgency(now - 179_999L, now));
        assertEquals(AMBER, OperationsDashboardPolicy.orderUrgency(now - 180_000L, now));
        assertEquals(RED, OperationsDashboardPolicy.orderUrgency(now - 300_000L, now));
        // A created-at of 0 means no usable time, so it stays NORMAL despite its huge apparent
        // age.
        assertEquals(NORMAL, OperationsDashboardPolicy.orderUrgency(0L, now));
        // Quotes turn AMBER once five minutes or less remain, are RED with two minutes left, and
        // stay RED after the deadline.
        assertEquals(NORMAL, OperationsDashboardPolicy.quoteUrgency(now + 300_001L, now));
        assertEquals(AMBER, OperationsDashboardPolicy.quoteUrgency(now + 300_000L, now));
        assertEquals(RED, OperationsDashboardPolicy.quoteUrgency(now + 120_000L, now));
        assertEquals(RED, OperationsDashboardPolicy.quoteUrgency(now - 1L, now));
    }

    @Test
    public void orderTimesParseOffsetsAndToleratePlainText() {
        OrderModels.PaidOrder order = order("2026-01-01T08:00:00+08:00");
        // 08:00 at +08:00 is midnight UTC, so the offset is applied rather than ignored.
        assertEquals(1767225600000L, OperationsDashboardPolicy.orderCreatedAt(order));
        // 61,999 ms shows as 1:01 because partial seconds are dropped, not rounded.
        assertEquals("1:01", OperationsDashboardPolicy.elapsed(1767225600000L, 1767225661999L));
        assertEquals(0L, OperationsDashboardPolicy.orderCreatedAt(order("just now")));
        assertEquals("0:00", OperationsDashboardPolicy.elapsed(0L, 1767225661999L));
        assertEquals(5, OperationsDashboardPolicy.totalQuantity(order));
    }

    private static OrderModels.PaidOrder order(String createdAt) {
        return new OrderModels.PaidOrder("o1", "101", "stall-1", "Stall", "Ah Huat", "preparing",
                false, "pickup", "paid", createdAt, null, BigDecimal.TEN, false, null,
                Arrays.asList(item(2), item(3)));
    }

    private static OrderModels.OrderItem item(int quantity) {
        return new OrderModels.OrderItem("m" + quantity, "Rice", quantity, BigDecimal.ONE,
                Collections.emptyList(), null);
    }
}
