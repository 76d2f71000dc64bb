/*
 * Splits each named SharedPreferences file into one file per environment, named by appending "__"
 * and the environment's storageKey to the trimmed base name. Callers go through open or
 * openActive, which first run a one-time migration for that name and then return the scoped file.
 * The migration moves values from the unscoped legacy file into the file of the build's default
 * environment, clears the legacy file, and records a versioned flag in a separate bookkeeping
 * file. MIGRATION_LOCK serialises migrations within the process, and clearOperationalData wipes a
 * fixed set of scoped files for one environment.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class EnvironmentScopedPreferences {
    /**
     * Bookkeeping file holding one boolean per migrated base name, under keys built by
     * migrationKey.
     */
    private static final String MIGRATION_PREFERENCES = "z80_environment_scoped_preference_migrations";
    /**
     * Part of every migration flag key; changing it means existing flags no longer match, so every
     * base name would migrate again on its next open.
     */
    private static final String MIGRATION_VERSION = "v2";
    /**
     * Static lock so that two concurrent opens in one process cannot both run the check, copy,
     * clear and record steps for the same legacy file.
     */
    private static final Object MIGRATION_LOCK = new Object();
    /**
     * Base names wiped by clearOperationalData; only their scoped files for the given environment
     * are cleared, never the unscoped legacy files.
     */
    private static final String[] OPERATIONAL_PREFERENCE_NAMES = {
            "hawker_stall_admin_session",
            "hawker_stall_admin_login_otp",
            "z80_merchant_state",
            "z80_operational_settings",
            "z80_order_inbox",
            "z80_order_transactions",
            "z80_paynow_payment_journal",
            "z80_paynow_voice_settings",
            "z80_quote_inbox",
            "hoppy-ingredient-status"
    };

    private EnvironmentScopedPreferences() {}

    public static SharedPreferences open(
            Context context,
            String legacyPreferenceName,
            HawkerEnvironmentStore.Environment environment
    ) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        String normalizedName = requirePreferenceName(legacyPreferenceName);
        if (environment == null) {
            throw new IllegalArgumentException("environment must not be null");
        }
        // Files are opened through the application context whenever one exists; the given context
        // is used only when getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        // Legacy data is assigned to whatever environment defaultEnvironment returns for this
        // build's BuildConfig.DEBUG flag.
        HawkerEnvironmentStore.Environment legacyDefault =
                HawkerEnvironmentStore.defaultEnvironment(BuildConfig.DEBUG);
        // Runs on every open but returns at once once this name's flag is set; if any commit fails
        // it throws IllegalStateException and leaves the flag unset, so a later open retries.
        migrateLegacyOnce(applicationContext, normalizedName, legacyDefault);
        return applicationContext.getSharedPreferences(scopedName(normalizedName, environment), Context.MODE_PRIVATE);
    }

    /**
     * Builds a new HawkerEnvironmentStore on each call and reads getEnvironment, so the returned
     * file follows whatever environment that store reports at call time.
     */
    public static SharedPreferences openActive(Context context, String legacyPreferenceName) {
        return open(
                context,
                legacyPreferenceName,
                new HawkerEnvironmentStore(context).getEnvironment()
        );
    }

    public static boolean clearOperationalData(
            Context context,
            HawkerEnvironmentStore.Environment environment
    ) {
        if (context == null || environment == null) {
            return false;
        }
        Context applicationContext = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        // Commits run in array order and stop at the first failure with false; files earlier in
        // the array stay cleared, later ones are left untouched.
        for (String preferenceName : OPERATIONAL_PREFERENCE_NAMES) {
            if (!applicationContext
                    .getSharedPreferences(scopedName(preferenceName, environment), Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: " z80_order_inbox " trims to "z80_order_inbox" and becomes "z80_order_inbox__"
     * followed by environment.storageKey; a blank name throws IllegalArgumentException and a null
     * environment throws NullPointerException.
     */
    static String scopedName(String legacyPreferenceName, HawkerEnvironmentStore.Environment environment) {
        return requirePreferenceName(legacyPreferenceName) + "__" + environment.storageKey;
    }

    /**
     * Example: "z80_merchant_state" gives the flag key "v2.z80_merchant_state".
     */
    static String migrationKey(String legacyPreferenceName) {
        return MIGRATION_VERSION + "." + requirePreferenceName(legacyPreferenceName);
    }

    private static void migrateLegacyOnce(
            Context context,
            String legacyPreferenceName,
            HawkerEnvironmentStore.Environment legacyDefault
    ) {
        synchronized (MIGRATION_LOCK) {
            SharedPreferences migrations = context.getSharedPreferences(MIGRATION_PREFERENCES, Context.MODE_PRIVATE);
            String migrationKey = migrationKey(legacyPreferenceName);
            if (migrations.getBoolean(migrationKey, false)) {
                return;
            }
            SharedPreferences legacy = context.getSharedPreferences(legacyPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences target = context.getSharedPreferences(
                    scopedName(legacyPreferenceName, legacyDefault),
                    Context.MODE_PRIVATE
            );
            SharedPreferences.Editor targetEditor = target.edit();
            boolean changed = false;
            // Keys already in the target are skipped, so values already written to the scoped file
            // win over legacy ones; values copyValue cannot store are skipped too and are lost
            // when the legacy file is cleared below.
            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                if (target.contains(entry.getKey())) {
                    continue;
                }
                changed |= copyValue(targetEditor, entry.getKey(), entry.getValue());
            }
            // Commits only when at least one put was queued, so a migration with nothing to copy
            // does no write here.
            if (changed && !targetEditor.commit()) {
                throw new IllegalStateException("Could not migrate preferences for " + legacyPreferenceName);
            }
            // Clearing comes after the copy commit, so a failed copy leaves legacy data in place;
            // an already-empty legacy file is not rewritten.
            if (!legacy.getAll().isEmpty() && !legacy.edit().clear().commit()) {
                throw new IllegalStateException("Could not retire legacy preferences for " + legacyPreferenceName);
            }
            if (!migrations.edit().putBoolean(migrationKey, true).commit()) {
                throw new IllegalStateException("Could not record preference migration for " + legacyPreferenceName);
            }
        }
    }

    /**
     * Returns true only when a put was queued: the five scalar types and string sets are
     * supported, while any other type, or a set holding a non-String element, returns false before
     * touching the editor.
     */
    private static boolean copyValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set<?>) {
            Set<?> raw = (Set<?>) value;
            Set<String> strings = new HashSet<String>();
            for (Object item : raw) {
                if (!(item instanceof String)) {
                    return false;
                }
                strings.add((String) item);
            }
            editor.putStringSet(key, strings);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the trimmed name, so " a " and "a" map to the same files; null, empty or
     * whitespace-only names throw IllegalArgumentException.
     */
    private static String requirePreferenceName(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("legacy preference name must not be empty");
        }
        return value.trim();
    }
}
