package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device's push (FCM) token so MerchantRuntimeService can register it with the backend.
 * The token belongs to the install, so it is kept device-wide rather than per environment.
 */
public final class HoppyFcmTokenStore {
    private static final String PREFERENCES = "hoppy_fcm_token";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences preferences;

    public HoppyFcmTokenStore(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        Context app = context.getApplicationContext();
        preferences = (app != null ? app : context).getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Stores a new token. Returns true if it differs from the one stored before. */
    public synchronized boolean updateToken(String token) {
        String normalized = token == null ? "" : token.trim();
        if (normalized.isEmpty() || normalized.equals(getToken())) return false;
        return preferences.edit().putString(KEY_TOKEN, normalized).commit();
    }

    /** The stored token, or "" before the first one arrives. */
    public synchronized String getToken() {
        return preferences.getString(KEY_TOKEN, "");
    }
}
