/*
 * Saves and loads PayNowVoiceSettings per stall in a SharedPreferences file that
 * EnvironmentScopedPreferences opens for one environment. Each stall's five values sit under keys
 * beginning "stall.<id>.". load rebuilds the settings from those keys and falls back to the
 * defaults for anything missing or invalid.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/** Scoped persistence for stall-owned PayNow voice preferences. */
public final class PayNowVoiceSettingsStore {
    private static final String TAG = "Z80PayNowVoicePrefs";
    private static final String PREFERENCES = "z80_paynow_voice_settings";
    private static final String KEY_PREFIX = "stall.";

    private final SharedPreferences preferences;

    /**
     * Uses the environment HawkerEnvironmentStore reports at construction. The preferences opened
     * here are kept for the life of the instance.
     */
    public PayNowVoiceSettingsStore(Context context) {
        this(context, activeEnvironment(context));
    }

    public PayNowVoiceSettingsStore(Context context, HawkerEnvironmentStore.Environment environment) {
        if (context == null || environment == null) {
            throw new IllegalArgumentException("Context and environment are required");
        }
        Context applicationContext = context.getApplicationContext();
        Context storageContext = applicationContext == null ? context : applicationContext;
        preferences = EnvironmentScopedPreferences.open(storageContext, PREFERENCES, environment);
    }

    /**
     * Missing keys read as the defaults. The settings constructor normalizes stored gender and
     * pace, so unknown values become automatic or normal. Each template is checked on its own, so
     * an invalid stored English template falls back to the default English template while the
     * stored Chinese and Malay ones are kept.
     */
    public PayNowVoiceSettings load(String stallId) {
        String prefix = keyPrefix(stallId);
        PayNowVoiceSettings defaults = PayNowVoiceSettings.defaults();
        return new PayNowVoiceSettings(
                preferences.getString(prefix + "gender", defaults.gender),
                preferences.getString(prefix + "pace", defaults.pace),
                validTemplateOrDefault(
                        preferences.getString(prefix + "template.en", defaults.templateForLanguage("en")),
                        defaults.templateForLanguage("en")
                ),
                validTemplateOrDefault(
                        preferences.getString(prefix + "template.zh", defaults.templateForLanguage("zh")),
                        defaults.templateForLanguage("zh")
                ),
                validTemplateOrDefault(
                        preferences.getString(prefix + "template.ms", defaults.templateForLanguage("ms")),
                        defaults.templateForLanguage("ms")
                )
        );
    }

    /**
     * Puts all five keys in one editor. commit blocks until the write finishes and reports
     * success, and a false result throws IllegalStateException.
     */
    public void save(String stallId, PayNowVoiceSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("PayNow voice settings are required");
        }
        String prefix = keyPrefix(stallId);
        boolean committed = preferences.edit()
                .putString(prefix + "gender", settings.gender)
                .putString(prefix + "pace", settings.pace)
                .putString(prefix + "template.en", settings.templateForLanguage("en"))
                .putString(prefix + "template.zh", settings.templateForLanguage("zh"))
                .putString(prefix + "template.ms", settings.templateForLanguage("ms"))
                .commit();
        if (!committed) {
            throw new IllegalStateException("Could not persist PayNow voice settings");
        }
    }

    /**
     * The trimmed ID must be 1 to 200 characters: " A1 " yields "stall.A1.", while null or blank
     * throws IllegalArgumentException.
     */
    private static String keyPrefix(String stallId) {
        String normalized = stallId == null ? "" : stallId.trim();
        if (normalized.isEmpty() || normalized.length() > 200) {
            throw new IllegalArgumentException("A valid stall ID is required");
        }
        return KEY_PREFIX + normalized + ".";
    }

    /**
     * The fallback is a built-in default, so the settings constructor accepts whichever value is
     * returned.
     */
    private String validTemplateOrDefault(String candidate, String fallback) {
        try {
            return PayNowVoiceSettings.validateTemplate(candidate);
        } catch (IllegalArgumentException error) {
            Log.w(TAG, "Ignoring invalid saved PayNow voice template");
            return fallback;
        }
    }

    private static HawkerEnvironmentStore.Environment activeEnvironment(Context context) {
        return new HawkerEnvironmentStore(context).getEnvironment();
    }
}
