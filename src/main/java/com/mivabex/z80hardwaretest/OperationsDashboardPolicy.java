package com.mivabex.z80hardwaretest;

import com.mivabex.z80hardwaretest.admin.OrderHistoryTime;

import java.util.Locale;

/** What the dashboard shows for a state, an order or a quote. */
public final class OperationsDashboardPolicy {
    private static final int MIN_STEPPED_PREP_MINUTES = 5;
    private static final long ORDER_AMBER_AFTER_MS = 3L * 60_000L;
    private static final long ORDER_RED_AFTER_MS = 5L * 60_000L;
    private static final long QUOTE_AMBER_WITHIN_MS = 5L * 60_000L;
    private static final long QUOTE_RED_WITHIN_MS = 2L * 60_000L;

    public enum Status { NOT_CONNECTED, ONLINE, OFFLINE, CLOSING, CONNECTION_LOST, SYNCING }

    public enum Urgency { NORMAL, AMBER, RED }

    private OperationsDashboardPolicy() {}

    public static Status status(DashboardState state) {
        if (state == null || !state.provisioned) return Status.NOT_CONNECTED;
        if (!state.heartbeatHealthy || "offline".equals(state.lastSyncStatus)) {
            return Status.CONNECTION_LOST;
        }
        // A requested change is shown until the backend confirms it.
        if (state.merchantTogglePending) {
            return state.merchantEnabled ? Status.SYNCING : Status.CLOSING;
        }
        return state.confirmedMerchantEnabled ? Status.ONLINE : Status.OFFLINE;
    }

    /**
     * One step from the confirmed value, kept within 5..max. A step that would leave the value
     * unchanged or move it against the step returns confirmed, so no request is sent.
     */
    public static int steppedPrep(int confirmed, int deltaMinutes, int max) {
        int requested = Math.max(MIN_STEPPED_PREP_MINUTES, Math.min(max, confirmed + deltaMinutes));
        if ((deltaMinutes > 0 && requested < confirmed) || (deltaMinutes < 0 && requested > confirmed)) {
            return confirmed;
        }
        return requested;
    }

    /** createdAt in epoch ms, or 0 when it is not a full timestamp. */
    public static long orderCreatedAt(OrderModels.PaidOrder order) {
        if (order == null) return 0L;
        try {
            return OrderHistoryTime.parseEpochMillis(order.createdAt);
        } catch (RuntimeException unparseable) {
            return 0L;
        }
    }

    /** Time since start as m:ss; an unknown start (0) shows 0:00. */
    public static String elapsed(long startEpochMs, long nowMs) {
        long totalSeconds = startEpochMs <= 0L ? 0L : Math.max(0L, nowMs - startEpochMs) / 1_000L;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60L, totalSeconds % 60L);
    }

    public static int totalQuantity(OrderModels.PaidOrder order) {
        int total = 0;
        for (OrderModels.OrderItem item : order.items) total += item.quantity;
        return total;
    }

    /** An order waiting 3 min turns amber and 5 min red. */
    public static Urgency orderUrgency(long createdAtEpochMs, long nowMs) {
        if (createdAtEpochMs <= 0L) return Urgency.NORMAL;
        long age = nowMs - createdAtEpochMs;
        if (age >= ORDER_RED_AFTER_MS) return Urgency.RED;
        if (age >= ORDER_AMBER_AFTER_MS) return Urgency.AMBER;
        return Urgency.NORMAL;
    }

    /** A quote turns amber 5 min and red 2 min before its respond-by time. */
    public static Urgency quoteUrgency(long merchantRespondByEpochMs, long nowMs) {
        long remaining = merchantRespondByEpochMs - nowMs;
        if (remaining <= QUOTE_RED_WITHIN_MS) return Urgency.RED;
        if (remaining <= QUOTE_AMBER_WITHIN_MS) return Urgency.AMBER;
        return Urgency.NORMAL;
    }
}
