/*
 * Picks a short volume-test sentence in Chinese, Malay or English from a language tag, defaulting
 * to English. The volume is normalized and passed to each language method, but each of them
 * returns fixed text.
 */
package com.mivabex.z80hardwaretest;

import java.util.Locale;

public final class VolumePreviewPhrases {
    private VolumePreviewPhrases() {
    }

    public static String build(int volumePercent, String language) {
        int normalized = VoiceVolume.normalize(volumePercent);
        switch (normalizeLanguage(language)) {
            case "zh":
                return chinese(normalized);
            case "ms":
                return malay(normalized);
            case "en":
            default:
                return english(normalized);
        }
    }

    private static String english(int volumePercent) {
        return "Volume test.";
    }

    private static String chinese(int volumePercent) {
        return "\u97f3\u91cf\u6d4b\u8bd5\u3002";
    }

    private static String malay(int volumePercent) {
        return "Ujian kelantangan.";
    }

    private static String normalizeLanguage(String language) {
        // Null becomes an empty string, which matches neither prefix and falls to English.
        // Matching by prefix means a tag like "ZH-tw" lowercases to "zh-tw" and selects "zh", and
        // "ms_MY" selects "ms".
        String normalized = language == null
                ? ""
                : language.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("zh")) {
            return "zh";
        }
        if (normalized.startsWith("ms")) {
            return "ms";
        }
        return "en";
    }
}
