/*
 * Decides which PayNow state the UI should publish: a preparing placeholder, a generic unavailable
 * message, or a PAYNOW_NOT_ENABLED device-session failure read from an HTTP 503 response. Each
 * method works only from its arguments, and null or blank errors are treated as no error.
 */
package com.mivabex.z80hardwaretest;

import java.util.Locale;

/**
 * Display-priority rules for in-flight and unavailable PayNow states.
 */
final class PayNowUiStatePolicy {
    private static final String ERROR_CODE_QR_DISABLED = "paynow_qr_disabled";
    private static final String ERROR_CODE_QR_NOT_CONFIGURED = "paynow_qr_not_configured";

    private PayNowUiStatePolicy() {}

    static boolean shouldPublishPreparing(
            boolean payNowModeActive,
            boolean presentationPayloadEmpty,
            boolean stateMatchesPresentation,
            boolean bitmapReady,
            String currentError) {
        // Preparing is shown only in PayNow mode while no payload exists. It is then shown for a
        // different presentation, or for the same one when the bitmap is not ready and no error is
        // displayed.
        if (!payNowModeActive || !presentationPayloadEmpty) {
            return false;
        }
        return !stateMatchesPresentation
                || (!bitmapReady && normalize(currentError).isEmpty());
    }

    /**
     * A generic outage is published for another presentation, or when no error is currently shown.
     */
    static boolean shouldPublishGenericUnavailable(
            boolean stateMatchesPresentation,
            String currentError) {
        return !stateMatchesPresentation || normalize(currentError).isEmpty();
    }

    /**
     * Maps an HTTP 503 device-session failure whose error code or message says PayNow is disabled
     * or not configured to {@link DeviceSessionFailure#PAYNOW_NOT_ENABLED}.
     */
    static DeviceSessionFailure deviceSessionFailure(
            int httpStatusCode,
            String errorCode,
            String message) {
        if (httpStatusCode != 503) {
            return DeviceSessionFailure.NONE;
        }
        // The code is trimmed and lower-cased with the root locale, so " PAYNOW_QR_DISABLED "
        // matches.
        String code = normalize(errorCode).toLowerCase(Locale.ROOT);
        if (ERROR_CODE_QR_DISABLED.equals(code) || ERROR_CODE_QR_NOT_CONFIGURED.equals(code)) {
            return DeviceSessionFailure.PAYNOW_NOT_ENABLED;
        }
        // The message is read only when the code did not match, and it must equal one of four
        // phrases exactly after trimming and lower-casing; any extra words fail.
        String normalizedMessage = normalize(message).toLowerCase(Locale.ROOT);
        if ("paynow qr is disabled".equals(normalizedMessage)
                || "paynow qr is not configured".equals(normalizedMessage)
                || "paynow is disabled".equals(normalizedMessage)
                || "paynow is not configured".equals(normalizedMessage)) {
            return DeviceSessionFailure.PAYNOW_NOT_ENABLED;
        }
        // Any other 503 response maps to NONE.
        return DeviceSessionFailure.NONE;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    enum DeviceSessionFailure {
        NONE,
        PAYNOW_NOT_ENABLED
    }
}
