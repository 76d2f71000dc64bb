/*
 * Checks a four-digit PIN against a stored SHA-256 hex digest and throttles wrong guesses with a
 * failure counter and a lockout deadline, both kept in private shared preferences so they survive
 * restarts. verify reads the deadline first, then the expected hash (a provisioned one or the
 * built-in default), compares digests in constant time, and updates the counter or deadline with
 * synchronous commits. remainingLockoutMillis reads the same deadline without changing anything.
 * Both methods take the current time from the caller.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class TechnicianPinVerifier {
    public enum Status { VERIFIED, INVALID, LOCKED, NOT_CONFIGURED }

    public static final class Result {
        public final Status status;
        public final long remainingLockoutMillis;

        Result(Status status, long remainingLockoutMillis) {
            this.status = status;
            // Clamped so callers never see a negative remaining time.
            this.remainingLockoutMillis = Math.max(0, remainingLockoutMillis);
        }
    }

    public static final int MAX_FAILURES = 5;
    /**
     * 15 × 60 × 1000 = 900000 ms, which is 15 minutes.
     */
    public static final long LOCKOUT_MILLIS = 15L * 60L * 1000L;
    // SHA-256 of the technician PIN, as lowercase hex.
    private static final String BUILT_IN_PIN_HASH = "a1fb4e703a9ef1fa4936801721ff285a97ac85330856674412e054892afe6972";
    private static final String PREFERENCES = "z80_technician_verification";
    // A device provisioned with its own PIN's SHA-256 under this key uses it instead of the
    // built-in one.
    private static final String KEY_PIN_HASH = "pin_hash";
    private static final String KEY_FAILURES = "failures";
    private static final String KEY_LOCKED_UNTIL = "locked_until";

    private final SharedPreferences preferences;

    public TechnicianPinVerifier(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        preferences = (app != null ? app : context).getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so the read-increment-write of the failure count is not interleaved between
     * threads using this instance.
     */
    public synchronized Result verify(String pin, long nowEpochMillis) {
        // A negative clock value is clamped to 0.
        long now = Math.max(0, nowEpochMillis);
        long lockedUntil = preferences.getLong(KEY_LOCKED_UNTIL, 0L);
        // Example: lockedUntil 1000000 and now 400000 give LOCKED with 600000 ms left. No PIN is
        // checked, and the attempt does not add to the failure count.
        if (lockedUntil > now) {
            return new Result(Status.LOCKED, lockedUntil - now);
        }
        // An expired deadline is cleared and failures reset, so the next wrong attempt counts from
        // 1.
        if (lockedUntil > 0L) {
            preferences.edit().remove(KEY_LOCKED_UNTIL).putInt(KEY_FAILURES, 0).commit();
        }
        // normalizeHash yields "" unless the hash is 64 hex characters, which makes verify return
        // NOT_CONFIGURED instead of comparing.
        String expectedHash = normalizeHash(preferences.getString(KEY_PIN_HASH, BUILT_IN_PIN_HASH));
        if (expectedHash.isEmpty()) {
            return new Result(Status.NOT_CONFIGURED, 0L);
        }
        // A PIN that is not exactly four digits counts as a failure without being hashed.
        if (isValidPin(pin) && constantTimeEquals(expectedHash, sha256(pin))) {
            preferences.edit().putInt(KEY_FAILURES, 0).remove(KEY_LOCKED_UNTIL).commit();
            return new Result(Status.VERIFIED, 0L);
        }
        // Example: the fourth wrong attempt stores 4. The fifth reaches MAX_FAILURES, sets the
        // deadline to now + LOCKOUT_MILLIS and resets the counter to 0.
        int failures = preferences.getInt(KEY_FAILURES, 0) + 1;
        if (failures >= MAX_FAILURES) {
            long lockUntil = now + LOCKOUT_MILLIS;
            preferences.edit().putInt(KEY_FAILURES, 0).putLong(KEY_LOCKED_UNTIL, lockUntil).commit();
            return new Result(Status.LOCKED, LOCKOUT_MILLIS);
        }
        preferences.edit().putInt(KEY_FAILURES, failures).commit();
        return new Result(Status.INVALID, 0L);
    }

    public synchronized long remainingLockoutMillis(long nowEpochMillis) {
        return Math.max(0, preferences.getLong(KEY_LOCKED_UNTIL, 0L) - Math.max(0, nowEpochMillis));
    }

    static boolean isValidPin(String pin) { return pin != null && pin.matches("[0-9]{4}"); }

    static String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            // The mask turns each signed byte into 0..255, so every byte gives two hex digits and
            // the 32-byte digest gives 64 characters, the form normalizeHash accepts.
            for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        // MessageDigest.isEqual does not stop at the first differing byte, so timing does not
        // reveal how much of the digest matched.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII), b.getBytes(StandardCharsets.US_ASCII));
    }

    private static String normalizeHash(String value) {
        // Trimming and lowercasing let a provisioned hash with spaces or uppercase hex still match
        // the lowercase output of sha256.
        String hash = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return hash.matches("[0-9a-f]{64}") ? hash : "";
    }
}
