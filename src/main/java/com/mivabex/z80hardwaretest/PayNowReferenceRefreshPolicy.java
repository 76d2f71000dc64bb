package com.mivabex.z80hardwaretest;

/**
 * Computes the next 15-second refresh boundary after an observation time, requiring that the
 * presentation does not expire before that boundary.
 */
final class PayNowReferenceRefreshPolicy {
    /**
     * Same 15-second interval that buildPaymentReference snaps to, so each boundary is where a new
     * reference begins.
     */
    static final long REFRESH_INTERVAL_MS = 15_000L;

    private PayNowReferenceRefreshPolicy() {}

    static long nextRefreshAtEpochMs(long observedAtEpochMs, long expiresAtEpochMs) {
        if (observedAtEpochMs < 0L || expiresAtEpochMs <= observedAtEpochMs) {
            throw new IllegalArgumentException("PayNow expiry must be later than observation time");
        }
        long currentWindow = Math.floorDiv(observedAtEpochMs, REFRESH_INTERVAL_MS);
        // For example, 1700000012345 ms is in window 113333334, so the next refresh is
        // 1700000025000. multiplyExact throws on overflow.
        long nextRefreshAt = Math.multiplyExact(currentWindow + 1L, REFRESH_INTERVAL_MS);
        // An expiry exactly on the boundary is allowed.
        if (expiresAtEpochMs < nextRefreshAt) {
            throw new IllegalArgumentException(
                    "PayNow presentation expires before the next 15-second boundary");
        }
        return nextRefreshAt;
    }
}
