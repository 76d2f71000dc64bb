/*
 * Persists a choice between a local and a live environment in private shared preferences and maps
 * it to one of two fixed Configuration values. Reads go through getEnvironment, which parses the
 * stored key, falls back to LOCAL on debug builds and LIVE otherwise, and passes the result
 * through sanitize. setEnvironment writes only a value that sanitize leaves unchanged. The alias
 * methods delegate to these. The static helpers take the build flag and local availability as
 * arguments instead of reading them, and need no Context.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the selected Admin/PayNow environment and exposes its configuration.
 */
public final class HawkerEnvironmentStore {

    public static final String LOCAL_ADMIN_BASE_URL = "http://admin.localhost:4173";
    public static final String LIVE_ADMIN_BASE_URL = "https://admin.stall-portal.example";

    public static final String LOCAL_PAYNOW_BASE_URL = "http://localhost:3001";
    public static final String LOCAL_PAYNOW_DEVICE_TOKEN = "YOUR_LOCAL_PAYNOW_DEVICE_TOKEN";
    public static final String DEFAULT_PAYNOW_OUTLET_REFERENCE = "AUTO";

    private static final String PREFERENCES = "z80_hawker_environment";
    private static final String KEY_ENVIRONMENT = "environment";

    private final SharedPreferences preferences;

    public enum Environment {
        LOCAL("local"),
        LIVE("live");

        /**
         * The form written to preferences, which fromStorageKey parses back.
         */
        public final String storageKey;

        Environment(String storageKey) {
            this.storageKey = storageKey;
        }

        /** Maps a stored key to an environment, or returns the fallback if none matches. */
        static Environment fromStorageKey(String value, Environment fallback) {
            // The stored value is trimmed before comparison, so " live " maps to LIVE; null or
            // unmatched values yield the fallback.
            if (value != null) {
                for (Environment environment : values()) {
                    if (environment.storageKey.equals(value.trim())) {
                        return environment;
                    }
                }
            }
            return fallback;
        }
    }

    public static final class Configuration {
        public final Environment environment;
        public final String adminBaseUrl;
        public final String payNowBaseUrl;
        public final String payNowDeviceToken;
        public final String payNowOutletReference;

        private Configuration(
                Environment environment,
                String adminBaseUrl,
                String payNowBaseUrl,
                String payNowDeviceToken,
                String payNowOutletReference) {
            this.environment = environment;
            this.adminBaseUrl = adminBaseUrl;
            this.payNowBaseUrl = payNowBaseUrl;
            this.payNowDeviceToken = payNowDeviceToken;
            this.payNowOutletReference = payNowOutletReference;
        }
    }

    private static final Configuration LOCAL_CONFIGURATION = new Configuration(
            Environment.LOCAL,
            LOCAL_ADMIN_BASE_URL,
            LOCAL_PAYNOW_BASE_URL,
            LOCAL_PAYNOW_DEVICE_TOKEN,
            DEFAULT_PAYNOW_OUTLET_REFERENCE);

    /**
     * The live configuration reuses the admin base URL as payNowBaseUrl and carries an empty
     * device token.
     */
    private static final Configuration LIVE_CONFIGURATION = new Configuration(
            Environment.LIVE,
            LIVE_ADMIN_BASE_URL,
            LIVE_ADMIN_BASE_URL,
            "",
            DEFAULT_PAYNOW_OUTLET_REFERENCE);

    public HawkerEnvironmentStore(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Uses the application context when one is available, so the store does not keep the
        // caller's context; otherwise it uses the given context.
        Context applicationContext = context.getApplicationContext();
        Context storeContext = applicationContext == null ? context : applicationContext;
        this.preferences = storeContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to LOCAL for debug builds and LIVE otherwise.
     */
    public synchronized Environment getEnvironment() {
        Environment fallback = defaultEnvironment(BuildConfig.DEBUG);
        // With nothing saved, the empty default matches no key and the build-based fallback is
        // used.
        Environment requested = Environment.fromStorageKey(
                preferences.getString(KEY_ENVIRONMENT, ""),
                fallback);
        return sanitize(requested, isLocalAvailable());
    }

    /** Alias for {@link #getEnvironment()}. */
    public Environment active() {
        return getEnvironment();
    }

    public Configuration getConfiguration() {
        return configurationFor(getEnvironment());
    }

    /** Alias for {@link #getConfiguration()}. */
    public Configuration configuration() {
        return getConfiguration();
    }

    /**
     * Persists the selection only if it is non-null and unchanged by sanitizing.
     */
    public synchronized boolean setEnvironment(Environment environment) {
        if (environment == null) {
            return false;
        }
        // sanitize changes a non-null value only when it turns LOCAL into LIVE because local is
        // unavailable; in that case nothing is written and false is returned.
        Environment safeEnvironment = sanitize(environment, isLocalAvailable());
        if (safeEnvironment != environment) {
            return false;
        }
        // commit writes synchronously and reports whether the write succeeded, which becomes the
        // return value.
        return preferences.edit()
                .putString(KEY_ENVIRONMENT, environment.storageKey)
                .commit();
    }

    /** Alias for {@link #setEnvironment(Environment)}. */
    public boolean setActive(Environment environment) {
        return setEnvironment(environment);
    }

    /**
     * Accepts only an exact match of a known admin base URL.
     */
    public static boolean isAllowedAdminBaseUrl(String value) {
        return isAllowedAdminBaseUrl(value, isLocalAvailable());
    }

    /**
     * Only an exact match after trimming is accepted: the live URL always, and the local URL only
     * when localAvailable is true; null or blank input returns false.
     */
    static boolean isAllowedAdminBaseUrl(String value, boolean localAvailable) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        return LIVE_ADMIN_BASE_URL.equals(normalized)
                || (localAvailable && LOCAL_ADMIN_BASE_URL.equals(normalized));
    }

    static Environment defaultEnvironment(boolean debugBuild) {
        return debugBuild ? Environment.LOCAL : Environment.LIVE;
    }

    static Environment sanitize(Environment requested, boolean localAvailable) {
        // The LOCAL check comes first, and any other request passes through unchanged except null,
        // which becomes LIVE.
        if (!localAvailable && requested == Environment.LOCAL) {
            return Environment.LIVE;
        }
        return requested == null ? Environment.LIVE : requested;
    }

    public static boolean isLocalAvailable() {
        // True while the local admin URL constant is non-blank.
        return !LOCAL_ADMIN_BASE_URL.trim().isEmpty();
    }

    static Configuration configurationFor(Environment environment) {
        // Anything other than LOCAL, null included, maps to the live configuration.
        return environment == Environment.LOCAL
                ? LOCAL_CONFIGURATION
                : LIVE_CONFIGURATION;
    }
}
