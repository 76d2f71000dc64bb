/*
 * Decides whether an order history entry can be reprinted. The order must exist, have items and be
 * paid or have no payment status. Its status must not be one of the blocked statuses, and orders
 * that need a decision must also be in a status showing they went ahead.
 */
package com.mivabex.z80hardwaretest;

import com.mivabex.z80hardwaretest.admin.AdminModels;

import java.util.Locale;

/** Reprint eligibility for order history entries. */
public final class OrderHistoryPrintPolicy {
    private OrderHistoryPrintPolicy() {}

    public static boolean canReprint(AdminModels.OrderHistoryOrder order) {
        if (order == null || order.items.isEmpty()) return false;
        String paymentStatus = normalized(order.paymentStatus);
        // A blank or missing payment status is allowed. Only a different, non-blank value blocks
        // the reprint.
        if (!paymentStatus.isEmpty() && !"paid".equals(paymentStatus)) return false;
        String status = normalized(order.status);
        if (isNonPrintableStatus(status)) return false;
        // When a decision is required, a blank or unknown status is refused. Without that flag,
        // any status outside the blocked set passes, including a blank one.
        if (order.requiresDecision) {
            return "accepted".equals(status) || "confirmed".equals(status)
                    || "preparing".equals(status) || "ready".equals(status)
                    || "completed".equals(status);
        }
        return true;
    }

    private static boolean isNonPrintableStatus(String status) {
        return "pending_decision".equals(status) || "awaiting_decision".equals(status)
                || "cancelled".equals(status) || "canceled".equals(status)
                || "rejected".equals(status) || "expired".equals(status)
                || "failed".equals(status);
    }

    private static String normalized(String value) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
