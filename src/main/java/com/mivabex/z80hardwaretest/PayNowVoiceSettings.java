/*
 * Holds one immutable set of PayNow voice choices: a gender, a speaking pace and one spoken
 * template each for English, Chinese and Malay. The constructor passes every input through the
 * static normalizers and validateTemplate, so each instance holds a known gender and pace and only
 * templates that passed validation. withTemplate returns a new validated copy instead of changing
 * state. buildPhrase picks a template through normalizeLanguage, swaps the amount token for the
 * text from PayNowAmountPhrases, then caps the spoken length.
 */
package com.mivabex.z80hardwaretest;

import java.util.Locale;
import java.util.Objects;

/**
 * Immutable, validated PayNow notification voice copy and generation settings.
 */
public final class PayNowVoiceSettings {
    public static final String GENDER_AUTOMATIC = "automatic";
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    public static final String PACE_SLOW = "slow";
    public static final String PACE_NORMAL = "normal";
    public static final String PACE_FAST = "fast";
    /**
     * validateTemplate requires this placeholder exactly once, and buildPhrase replaces it with
     * the spoken amount.
     */
    public static final String AMOUNT_TOKEN = "{amount}";
    /**
     * Limits the template after whitespace is collapsed; MAX_UTTERANCE_LENGTH limits the finished
     * phrase separately, because the amount text can be longer than the token it replaces.
     */
    public static final int MAX_TEMPLATE_LENGTH = 160;
    public static final int MAX_UTTERANCE_LENGTH = 280;
    public static final float SLOW_SPEECH_RATE = 0.76f;
    public static final float NORMAL_SPEECH_RATE = 0.92f;
    public static final float FAST_SPEECH_RATE = 1.15f;

    public final String gender;
    public final String pace;

    public final String englishTemplate;
    public final String chineseTemplate;
    public final String malayTemplate;

    /**
     * Gender and pace never fail: null or unknown values fall back to automatic and normal. A
     * template that fails validateTemplate throws IllegalArgumentException, so no instance holds
     * an invalid template.
     */
    public PayNowVoiceSettings(
            String gender, String pace, String englishTemplate, String chineseTemplate, String malayTemplate
    ) {
        this.gender = normalizeGender(gender);
        this.pace = normalizePace(pace);
        this.englishTemplate = validateTemplate(englishTemplate);
        this.chineseTemplate = validateTemplate(chineseTemplate);
        this.malayTemplate = validateTemplate(malayTemplate);
    }

    public static PayNowVoiceSettings defaults() {
        return new PayNowVoiceSettings(
                GENDER_AUTOMATIC,
                PACE_NORMAL,
                defaultTemplate("en"),
                defaultTemplate("zh"),
                defaultTemplate("ms")
        );
    }

    /**
     * Chooses by normalizeLanguage, so "zh-Hant" or "zh_SG" give the Chinese template, "ms-MY"
     * gives the Malay one, and null or any other tag gives the English one.
     */
    public String templateForLanguage(String language) {
        switch (normalizeLanguage(language)) {
            case "zh":
                return chineseTemplate;
            case "ms":
                return malayTemplate;
            default:
                return englishTemplate;
        }
    }

    /**
     * The template is validated before the language is examined, so a bad template throws whatever
     * the language. An unrecognized language replaces the English template, and the other four
     * values carry over unchanged.
     */
    public PayNowVoiceSettings withTemplate(String language, String template) {
        String validated = validateTemplate(template);
        switch (normalizeLanguage(language)) {
            case "zh":
                return new PayNowVoiceSettings(gender, pace, englishTemplate, validated, malayTemplate);
            case "ms":
                return new PayNowVoiceSettings(gender, pace, englishTemplate, chineseTemplate, validated);
            default:
                return new PayNowVoiceSettings(gender, pace, validated, chineseTemplate, malayTemplate);
        }
    }

    /**
     * Because the constructor normalizes pace, only slow and fast differ from the normal rate.
     */
    public float speechRate() {
        switch (pace) {
            case PACE_SLOW:
                return SLOW_SPEECH_RATE;
            case PACE_FAST:
                return FAST_SPEECH_RATE;
            case PACE_NORMAL:
            default:
                return NORMAL_SPEECH_RATE;
        }
    }

    /**
     * A 160-character template whose token becomes a 130-character amount gives 160 - 8 + 130 =
     * 282 characters, which is over 280 and is rejected. Validation guarantees a single token, so
     * replace makes exactly one substitution.
     */
    public String buildPhrase(long revenueMinorUnits, String currencyCode, String language) {
        String amountPhrase = PayNowAmountPhrases.buildAmount(revenueMinorUnits, currencyCode, language);
        String phrase = templateForLanguage(language).replace(AMOUNT_TOKEN, amountPhrase);
        if (phrase.length() > MAX_UTTERANCE_LENGTH) {
            throw new IllegalArgumentException("PayNow voice content is too long");
        }
        return phrase;
    }

    /**
     * Each built-in template holds the amount token once, so it passes validateTemplate.
     * Unrecognized tags get English.
     */
    public static String defaultTemplate(String language) {
        switch (normalizeLanguage(language)) {
            case "zh":
                return "\u6536\u5230\u4ed8\u6b3e\uff0c{amount}\u3002";
            case "ms":
                return "Pembayaran diterima sebanyak {amount}.";
            case "en":
            default:
                return "Payment received. {amount}.";
        }
    }

    /**
     * Returns the collapsed form, so "  Paid\n\n{amount} " is kept as "Paid {amount}". The checks
     * run in order: empty (null included), over 160 characters, token missing or repeated, any
     * other brace, then control characters. Each failure throws IllegalArgumentException.
     */
    public static String validateTemplate(String candidate) {
        String value = normalizeWhitespace(candidate);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("PayNow voice content is required");
        }
        if (value.length() > MAX_TEMPLATE_LENGTH) {
            throw new IllegalArgumentException(
                    "PayNow voice content must be " + MAX_TEMPLATE_LENGTH + " characters or fewer"
            );
        }
        int firstToken = value.indexOf(AMOUNT_TOKEN);
        // Equal first and last positions mean a single occurrence; "{amount}{amount}" fails
        // because the two positions differ.
        if (firstToken < 0 || firstToken != value.lastIndexOf(AMOUNT_TOKEN)) {
            throw new IllegalArgumentException("PayNow voice content must contain " + AMOUNT_TOKEN + " exactly once");
        }
        String withoutAmount = value.replace(AMOUNT_TOKEN, "");
        // Once the one valid token is removed, no brace may remain, so "{amount} {name}" or a
        // stray "}" is rejected.
        if (withoutAmount.indexOf('{') >= 0 || withoutAmount.indexOf('}') >= 0) {
            throw new IllegalArgumentException("PayNow voice content contains an unsupported placeholder");
        }
        // Tabs and newlines have already become spaces, so this catches the remaining control
        // characters inside the text, such as NUL or DEL.
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException("PayNow voice content contains an unsupported control character");
            }
        }
        return value;
    }

    /**
     * Locale.ROOT keeps lowercasing the same on every device locale, so " Female " becomes female.
     * Null, empty and every other value become automatic.
     */
    public static String normalizeGender(String candidate) {
        String value = candidate == null ? "" : candidate.trim().toLowerCase(Locale.ROOT);
        if (GENDER_FEMALE.equals(value) || GENDER_MALE.equals(value)) {
            return value;
        }
        return GENDER_AUTOMATIC;
    }

    public static String normalizePace(String candidate) {
        String value = candidate == null ? "" : candidate.trim().toLowerCase(Locale.ROOT);
        if (PACE_SLOW.equals(value) || PACE_FAST.equals(value)) {
            return value;
        }
        return PACE_NORMAL;
    }

    /**
     * Underscores become hyphens before matching, so "zh_CN" and "ZH-TW" map to zh. A tag such as
     * "zho" matches neither prefix and maps to en.
     */
    public static String normalizeLanguage(String candidate) {
        String value = candidate == null ? "" : candidate.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (value.equals("zh") || value.startsWith("zh-")) {
            return "zh";
        }
        if (value.equals("ms") || value.startsWith("ms-")) {
            return "ms";
        }
        return "en";
    }

    /**
     * Compares all five fields. Because construction normalizes them, instances built from "MALE"
     * and "male" are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PayNowVoiceSettings)) {
            return false;
        }
        PayNowVoiceSettings that = (PayNowVoiceSettings) other;
        return gender.equals(that.gender)
                && pace.equals(that.pace)
                && englishTemplate.equals(that.englishTemplate)
                && chineseTemplate.equals(that.chineseTemplate)
                && malayTemplate.equals(that.malayTemplate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gender, pace, englishTemplate, chineseTemplate, malayTemplate);
    }

    /**
     * Collapses each run of whitespace into one space and drops leading and trailing runs. Null
     * becomes empty, which validateTemplate then rejects.
     */
    private static String normalizeWhitespace(String candidate) {
        if (candidate == null) {
            return "";
        }
        StringBuilder output = new StringBuilder(candidate.length());
        boolean pendingSpace = false;
        for (int i = 0; i < candidate.length(); i++) {
            char current = candidate.charAt(i);
            if (Character.isWhitespace(current)) {
                // A space is owed only after something has been written, so leading whitespace is
                // dropped. Trailing whitespace sets the flag but is never followed by a character,
                // so it is never appended.
                pendingSpace = output.length() > 0;
                continue;
            }
            if (pendingSpace) {
                output.append(' ');
                pendingSpace = false;
            }
            output.append(current);
        }
        return output.toString().trim();
    }
}
