/*
 * Keeps one pending email OTP challenge (email, challenge id, expiry and resend instants) in a
 * preferences file scoped to the active environment. save writes all four keys in one commit, and
 * only when the state is restorable. load rebuilds a State and wipes the file if a value has the
 * wrong type, is invalid, has expired or lies too far ahead. clear wipes it outright, and one
 * static lock serializes these calls across all instances.
 */
package com.mivabex.z80hardwaretest.admin;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivabex.z80hardwaretest.EnvironmentScopedPreferences;

import java.util.Locale;

/**
 * Persists the pending OTP login challenge in the active environment's
 * preferences. Malformed or expired entries are cleared when loaded.
 */
final class StallAdminLoginOtpStore {
    private static final String PREFERENCES = "hawker_stall_admin_login_otp";

    private static final String KEY_EMAIL = "email";
    private static final String KEY_CHALLENGE_ID = "challenge_id";
    private static final String KEY_EXPIRES_AT_EPOCH_MS =
            "expires_at_epoch_ms";
    private static final String KEY_RESEND_AT_EPOCH_MS =
            "resend_at_epoch_ms";

    /**
     * Thirty minutes; a stored expiry further ahead than this fails isRestorableAt and is cleared
     * on load.
     */
    private static final long MAX_CHALLENGE_LIFETIME_MS =
            30L * 60L * 1_000L;

    static final int MAX_EMAIL_LENGTH = 160;
    private static final Object STORE_LOCK = new Object();

    private final SharedPreferences preferences;

    StallAdminLoginOtpStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        preferences = EnvironmentScopedPreferences.openActive(
                context,
                PREFERENCES
        );
    }

    State load(long nowEpochMs) {
        // The lock is static, so loads, saves and clears from different instances never
        // interleave.
        synchronized (STORE_LOCK) {
            State state;
            try {
                state = new State(
                        preferences.getString(KEY_EMAIL, ""),
                        preferences.getString(KEY_CHALLENGE_ID, ""),
                        preferences.getLong(KEY_EXPIRES_AT_EPOCH_MS, 0L),
                        preferences.getLong(KEY_RESEND_AT_EPOCH_MS, 0L)
                );
            } catch (ClassCastException exception) {
                // getString and getLong throw ClassCastException when a key holds another type;
                // wiping the file stops every later load from failing the same way.
                clearLocked();
                return null;
            }
            // Missing keys read as empty strings and 0, which fail validation, so an empty file
            // also yields null after a clear.
            if (state.isRestorableAt(nowEpochMs)) {
                return state;
            }
            clearLocked();
            return null;
        }
    }

    /**
     * Atomically store a valid active challenge.
     *
     * Malformed, already-expired, or overlong challenges are rejected.
     */
    boolean save(State state, long nowEpochMs) {
        // Validation runs before the lock and without clearing, so a rejected state leaves any
        // stored challenge untouched.
        if (state == null || !state.isRestorableAt(nowEpochMs)) {
            return false;
        }
        synchronized (STORE_LOCK) {
            // commit() writes synchronously and returns whether the write succeeded, and all four
            // keys go in the same edit.
            return preferences.edit()
                    .putString(KEY_EMAIL, state.email)
                    .putString(KEY_CHALLENGE_ID, state.challengeId)
                    .putLong(
                            KEY_EXPIRES_AT_EPOCH_MS,
                            state.expiresAtEpochMs
                    )
                    .putLong(
                            KEY_RESEND_AT_EPOCH_MS,
                            state.resendAtEpochMs
                    )
                    .commit();
        }
    }

    void clear() {
        synchronized (STORE_LOCK) {
            clearLocked();
        }
    }

    static String normalizeEmail(String value) {
        return value == null
                ? ""
                : value.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** Round a remaining delay up in whole seconds without an int overflow. */
    static int secondsUntil(long deadlineEpochMs, long nowEpochMs) {
        long remainingMs = deadlineEpochMs - nowEpochMs;
        if (remainingMs <= 0L) {
            return 0;
        }
        // Rounds up: 1 ms left gives 1 and 1001 ms gives 2; the long arithmetic and the
        // Integer.MAX_VALUE cap keep far deadlines from overflowing the int result.
        long seconds = (remainingMs + 999L) / 1_000L;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, seconds));
    }

    /**
     * Checks only length and control characters; the email's format is not checked.
     */
    private static boolean validEmail(String value) {
        if (value.isEmpty() || value.length() > MAX_EMAIL_LENGTH) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean validChallengeId(String value) {
        if (value.isEmpty() || value.length() > 512) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private void clearLocked() {
        preferences.edit().clear().commit();
    }

    static final class State {
        final String email;
        final String challengeId;
        final long expiresAtEpochMs;
        final long resendAtEpochMs;

        State(
                String email,
                String challengeId,
                long expiresAtEpochMs,
                long resendAtEpochMs
        ) {
            // Normalizing here means stored and loaded emails are trimmed and lower-cased,
            // matching input passed through normalizeEmail.
            this.email = normalizeEmail(email);
            this.challengeId = challengeId == null
                    ? ""
                    : challengeId.trim();
            this.expiresAtEpochMs = expiresAtEpochMs;
            this.resendAtEpochMs = resendAtEpochMs;
        }

        /**
         * Expiry must be after now and at most 30 minutes ahead, and resend must lie between 0 and
         * expiry; with now=0, an expiry of 1,800,000 passes and 1,800,001 fails.
         */
        boolean isRestorableAt(long nowEpochMs) {
            return validEmail(email)
                    && validChallengeId(challengeId)
                    && expiresAtEpochMs > nowEpochMs
                    && expiresAtEpochMs - nowEpochMs
                    <= MAX_CHALLENGE_LIFETIME_MS
                    && resendAtEpochMs >= 0L
                    && resendAtEpochMs <= expiresAtEpochMs;
        }
    }
}
