/*
 * Two pure checks on a PayNow device session: whether the cached session must be replaced, and
 * whether a refresh response that arrives later may still be applied. Null inputs are treated as
 * empty, and strings are compared after trimming.
 */
package com.mivabex.z80hardwaretest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Preserves the current device axis while proactively replacing near-expiry sessions. */
final class PayNowDeviceSessionRecoveryPolicy {
    /**
     * Five minutes, that is 300,000 ms.
     */
    static final long REFRESH_LEAD_MS = 5 * 60 * 1_000L;

    private PayNowDeviceSessionRecoveryPolicy() {
    }

    /**
     * Any single failing condition forces a refresh. For example, expiry at 1,000,000 with now at
     * 700,000 leaves exactly 300,000 ms, which is not more than the lead time, so a refresh is
     * needed. An already expired session gives a negative difference and is also refreshed.
     */
    static boolean needsRefresh(
            @Nullable String token,
            @Nullable String referenceScopeCode,
            @Nullable String cachedDeviceSerial,
            @Nullable String activeDeviceSerial,
            long expiresAtEpochMs,
            long nowEpochMs) {
        String normalizedToken = normalize(token);
        String normalizedScope = normalize(referenceScopeCode);
        String normalizedCachedDevice = normalize(cachedDeviceSerial);
        String normalizedActiveDevice = normalize(activeDeviceSerial);
        return normalizedToken.isEmpty()
                || !PayNowPayloadGenerator.isValidOutletReference(normalizedScope)
                || normalizedActiveDevice.isEmpty()
                || !normalizedActiveDevice.equals(normalizedCachedDevice)
                || expiresAtEpochMs - nowEpochMs <= REFRESH_LEAD_MS;
    }

    /**
     * A response may be applied only if no newer request has changed the generation and the device
     * it was requested for is non-blank and is still the active one.
     */
    static boolean mayApplyResponse(
            long requestGeneration,
            long currentGeneration,
            @Nullable String requestedDeviceSerial,
            @Nullable String activeDeviceSerial) {
        String requested = normalize(requestedDeviceSerial);
        return requestGeneration == currentGeneration
                && !requested.isEmpty()
                && requested.equals(normalize(activeDeviceSerial));
    }

    @NonNull
    private static String normalize(@Nullable String value) {
        return value == null ? "" : value.trim();
    }
}
