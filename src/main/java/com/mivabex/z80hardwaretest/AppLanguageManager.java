package com.mivabex.z80hardwaretest;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The app language chosen in the stall settings: "en", "zh" or "ms". It is kept for the whole app
 * (not per environment) and applied at start and whenever the settings change it.
 */
public final class AppLanguageManager {
    private static final String PREFERENCES = "z80_app_language";
    private static final String KEY_LANGUAGE = "language";

    private AppLanguageManager() {}

    /** Always one of "en", "zh" or "ms"; "en" when nothing was chosen yet. */
    public static String getStoredLanguage(Context context) {
        return PayNowVoiceSettings.normalizeLanguage(preferences(context).getString(KEY_LANGUAGE, "en"));
    }

    /**
     * From Android 13 the platform applies the app locale itself and recreates the activities;
     * below that the caller recreates its activity.
     */
    public static void applyAndPersist(Context context, String languageCode) {
        String language = PayNowVoiceSettings.normalizeLanguage(languageCode);
        preferences(context).edit().putString(KEY_LANGUAGE, language).commit();
        apply(context, language);
    }

    public static void applyStored(Context context) {
        if (!preferences(context).contains(KEY_LANGUAGE)) return;
        apply(context, getStoredLanguage(context));
    }

    private static void apply(Context context, String language) {
        Locale locale = Locale.forLanguageTag(language);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            if (localeManager != null
                    && !new LocaleList(locale).equals(localeManager.getApplicationLocales())) {
                localeManager.setApplicationLocales(new LocaleList(locale));
            }
            return;
        }
        Locale.setDefault(locale);
        updateResources(context.getApplicationContext() == null
                ? context : context.getApplicationContext(), locale);
        if (context.getApplicationContext() != null && context.getApplicationContext() != context) {
            updateResources(context, locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private static SharedPreferences preferences(Context context) {
        Context applicationContext = context.getApplicationContext();
        return (applicationContext == null ? context : applicationContext)
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
