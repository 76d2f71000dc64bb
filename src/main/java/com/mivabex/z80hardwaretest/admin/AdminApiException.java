/*
 * Carries a failed admin request's numeric status, an optional error code and a retry delay, and
 * sorts the status into authentication failure, retryable failure or definitive rejection.
 */
package com.mivabex.z80hardwaretest.admin;

import java.io.IOException;

public final class AdminApiException extends IOException {

    public final int statusCode;
    public final String errorCode;
    public final int retryAfterSeconds;

    AdminApiException(int statusCode, String message) {
        this(statusCode, "", message, 0);
    }

    AdminApiException(int statusCode, String errorCode, String message) {
        this(statusCode, errorCode, message, 0);
    }

    AdminApiException(
            int statusCode,
            String errorCode,
            String message,
            int retryAfterSeconds
    ) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode == null ? "" : errorCode.trim();
        // Negative delays clamp to 0, so 0 means no retry hint; the shorter constructors pass 0
        // and an empty error code.
        this.retryAfterSeconds = Math.max(0, retryAfterSeconds);
    }

    public boolean isAuthenticationFailure() {
        return statusCode == 401;
    }

    public boolean isRetryableDecisionFailure() {
        return statusCode == 408
                || statusCode == 429
                || statusCode >= 500;
    }

    /**
     * Covers every 4xx except 408 and 429, so a 401 counts here as well as in
     * isAuthenticationFailure.
     */
    public boolean isDefinitiveDecisionRejection() {
        return statusCode >= 400
                && statusCode < 500
                && !isRetryableDecisionFailure();
    }
}
