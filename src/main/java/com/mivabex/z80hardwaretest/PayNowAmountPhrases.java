/*
 * Turns a payment amount given in cents into a spoken SGD sentence in English, Chinese or Malay.
 * build reduces the language tag to en, zh or ms and calls buildAmount. buildAmount checks the
 * range and currency, splits the amount into dollars and cents, and passes them to the speller for
 * that language. build then wraps the result in a fixed sentence for that language. Each language
 * has its own number speller, and the English and Malay spellers recurse on the remainder of each
 * place group.
 */
package com.mivabex.z80hardwaretest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/** Builds spoken SGD payment phrases in English, Chinese and Malay. */
public final class PayNowAmountPhrases {
    /**
     * 999,999,999 cents is 9,999,999 dollars and 99 cents. The dollar part therefore never exceeds
     * 9,999,999, which is exactly the top of the range chineseNumber accepts.
     */
    public static final long MAX_AMOUNT_MINOR = 999_999_999L;

    private static final String[] EN_SMALL = {
            "zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
            "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"
    };
    /**
     * Indices 0 and 1 are empty because values below 20 are taken from EN_SMALL.
     */
    private static final String[] EN_TENS = {
            "", "", "twenty", "thirty", "forty", "fifty",
            "sixty", "seventy", "eighty", "ninety"
    };
    private static final String[] ZH_DIGITS = {
            "零", "一", "二", "三", "四", "五", "六", "七", "八", "九"
    };
    /**
     * Only digits 0 to 9 are listed. Teens, tens and larger words are composed in malayNumber.
     */
    private static final String[] MS_SMALL = {
            "kosong", "satu", "dua", "tiga", "empat", "lima", "enam", "tujuh",
            "lapan", "sembilan"
    };

    private PayNowAmountPhrases() {
    }

    /**
     * Example: 1250 cents, "sgd", "en-SG" gives "Payment received. Twelve dollars and fifty
     * cents."
     */
    @NonNull
    public static String build(
            long amountMinor,
            @NonNull String currency,
            @NonNull String language) {
        String normalizedLanguage = normalizeLanguage(language);
        String amount = buildAmount(amountMinor, currency, normalizedLanguage);
        switch (normalizedLanguage) {
            case "zh":
                return "收到付款，" + amount + "。";
            case "ms":
                return "Pembayaran diterima sebanyak " + amount + ".";
            case "en":
            default:
                return "Payment received. " + amount + ".";
        }
    }

    @NonNull
    public static String buildAmount(
            long amountMinor,
            @NonNull String currency,
            @NonNull String language) {
        // The range check runs before the currency check, so an out-of-range amount fails first. "
        // sgd " passes after trimming and upper-casing.
        validateAmount(amountMinor);
        String normalizedCurrency = normalizeCurrency(currency);
        if (!"SGD".equals(normalizedCurrency)) {
            throw new IllegalArgumentException("Only SGD payment announcements are supported");
        }
        String normalizedLanguage = normalizeLanguage(language);
        // Since amountMinor is at least 1, both parts are non-negative and cents is 0 to 99. For
        // example, 100005 gives 1000 dollars and 5 cents.
        long dollars = amountMinor / 100L;
        int cents = (int) (amountMinor % 100L);
        switch (normalizedLanguage) {
            case "zh":
                return chineseAmount(dollars, cents);
            case "ms":
                return malayAmount(dollars, cents);
            case "en":
            default:
                return englishAmount(dollars, cents);
        }
    }

    /**
     * Zero and negative amounts are rejected, so at least one of dollars and cents is positive and
     * no phrase comes out empty.
     */
    public static void validateAmount(long amountMinor) {
        if (amountMinor < 1L || amountMinor > MAX_AMOUNT_MINOR) {
            throw new IllegalArgumentException(
                    "amountMinor must be between 1 and " + MAX_AMOUNT_MINOR);
        }
    }

    @NonNull
    private static String englishAmount(long dollars, int cents) {
        StringBuilder phrase = new StringBuilder();
        // A part that is zero is left out, and the first word is capitalized. 5 cents gives "Five
        // cents", and 100 cents gives "One dollar".
        if (dollars > 0) {
            phrase.append(capitalize(englishNumber(dollars)))
                    .append(dollars == 1 ? " dollar" : " dollars");
        }
        if (cents > 0) {
            if (dollars > 0) {
                phrase.append(" and ").append(englishNumber(cents));
            } else {
                phrase.append(capitalize(englishNumber(cents)));
            }
            phrase.append(cents == 1 ? " cent" : " cents");
        }
        return phrase.toString();
    }

    @NonNull
    private static String chineseAmount(long dollars, int cents) {
        StringBuilder phrase = new StringBuilder();
        if (dollars > 0) {
            phrase.append(chineseNumber(dollars)).append("新元");
        }
        // A whole-dollar amount ends with '整' and has no jiao or fen.
        if (cents == 0) {
            return phrase.append('整').toString();
        }
        int jiao = cents / 10;
        int fen = cents % 10;
        // Cents is split into jiao (the tens digit) and fen (the ones digit). A '零' marks a
        // missing jiao after dollars, so 1005 cents gives "十新元零五分", while 5 cents alone gives
        // "五分".
        if (dollars > 0 && jiao == 0) {
            phrase.append('零');
        }
        if (jiao > 0) {
            phrase.append(ZH_DIGITS[jiao]).append('角');
        }
        if (fen > 0) {
            phrase.append(ZH_DIGITS[fen]).append('分');
        }
        return phrase.toString();
    }

    @NonNull
    private static String malayAmount(long dollars, int cents) {
        StringBuilder phrase = new StringBuilder();
        if (dollars > 0) {
            phrase.append(malayNumber(dollars)).append(" dolar");
        }
        if (cents > 0) {
            if (dollars > 0) {
                phrase.append(" dan ");
            }
            phrase.append(malayNumber(cents)).append(" sen");
        }
        return phrase.toString();
    }

    /**
     * Examples: 42 gives "forty-two", and 305 gives "three hundred and five". Thousands and
     * millions go through englishGrouped.
     */
    @NonNull
    private static String englishNumber(long value) {
        if (value < 20) {
            return EN_SMALL[(int) value];
        }
        if (value < 100) {
            int tens = (int) (value / 10);
            int units = (int) (value % 10);
            return units == 0 ? EN_TENS[tens] : EN_TENS[tens] + "-" + EN_SMALL[units];
        }
        if (value < 1_000) {
            long remainder = value % 100;
            return EN_SMALL[(int) (value / 100)] + " hundred"
                    + (remainder == 0 ? "" : " and " + englishNumber(remainder));
        }
        if (value < 1_000_000) {
            return englishGrouped(value, 1_000L, "thousand");
        }
        return englishGrouped(value, 1_000_000L, "million");
    }

    @NonNull
    private static String englishGrouped(long value, long divisor, @NonNull String unit) {
        long remainder = value % divisor;
        String count = englishNumber(value / divisor);
        String result = count + " " + unit;
        if (remainder == 0) {
            return result;
        }
        // " and " links the group only to a remainder under 100. So 1005 gives "one thousand and
        // five", and 2000345 gives "two million three hundred and forty-five".
        return result + (remainder < 100 ? " and " : " ") + englishNumber(remainder);
    }

    @NonNull
    private static String chineseNumber(long value) {
        // The amounts passed here are at most 9,999,999, so this range check cannot fail for them.
        if (value < 1 || value > 9_999_999) {
            throw new IllegalArgumentException("Chinese amount is outside the supported range");
        }
        if (value < 10_000) {
            return chineseUnderTenThousand((int) value, true);
        }
        int high = (int) (value / 10_000);
        int low = (int) (value % 10_000);
        StringBuilder result = new StringBuilder(chineseUnderTenThousand(high, true)).append('万');
        // A low part under 1000 has a zero in its thousands place, so '零' is inserted. For
        // example, 20305 gives "二万零三百零五". The low part is spelled with a leading one, so 10015
        // gives "一万零一十五".
        if (low > 0) {
            if (low < 1_000) {
                result.append('零');
            }
            result.append(chineseUnderTenThousand(low, false));
        }
        return result.toString();
    }

    @NonNull
    private static String chineseUnderTenThousand(int value, boolean omitLeadingOneAtTen) {
        int[] divisors = {1_000, 100, 10, 1};
        String[] units = {"千", "百", "十", ""};
        StringBuilder result = new StringBuilder();
        boolean emitted = false;
        boolean pendingZero = false;
        for (int index = 0; index < divisors.length; index++) {
            int digit = (value / divisors[index]) % 10;
            if (digit == 0) {
                // A zero sets pendingZero only after a digit has been written and while lower
                // digits are non-zero. A run of zeros therefore yields one '零', and trailing zeros
                // yield none: 1005 gives "一千零五", and 1200 gives "一千二百".
                if (emitted && value % divisors[index] != 0) {
                    pendingZero = true;
                }
                continue;
            }
            if (pendingZero) {
                result.append('零');
                pendingZero = false;
            }
            // The one is dropped only when the tens digit is the first one written, so 12 gives
            // "十二" but 112 gives "一百一十二".
            boolean omitOne = omitLeadingOneAtTen && !emitted && divisors[index] == 10 && digit == 1;
            if (!omitOne) {
                result.append(ZH_DIGITS[digit]);
            }
            result.append(units[index]);
            emitted = true;
        }
        return result.toString();
    }

    @NonNull
    private static String malayNumber(long value) {
        // For amounts, the value is always positive and the recursion runs only on non-zero
        // remainders and quotients of at least 1, so "kosong" is never produced. Example: 1250
        // gives "seribu dua ratus lima puluh".
        if (value < 10) {
            return MS_SMALL[(int) value];
        }
        if (value == 10) {
            return "sepuluh";
        }
        if (value == 11) {
            return "sebelas";
        }
        if (value < 20) {
            return MS_SMALL[(int) (value - 10)] + " belas";
        }
        if (value < 100) {
            long remainder = value % 10;
            return MS_SMALL[(int) (value / 10)] + " puluh"
                    + (remainder == 0 ? "" : " " + malayNumber(remainder));
        }
        if (value < 1_000) {
            long remainder = value % 100;
            // 100 to 199 use the fused "seratus". The same rule below gives "seribu" for 1000 to
            // 1999.
            String prefix = value < 200 ? "seratus" : MS_SMALL[(int) (value / 100)] + " ratus";
            return prefix + (remainder == 0 ? "" : " " + malayNumber(remainder));
        }
        if (value < 1_000_000) {
            long remainder = value % 1_000;
            String prefix = value < 2_000 ? "seribu" : malayNumber(value / 1_000) + " ribu";
            return prefix + (remainder == 0 ? "" : " " + malayNumber(remainder));
        }
        long remainder = value % 1_000_000;
        String prefix = malayNumber(value / 1_000_000) + " juta";
        return prefix + (remainder == 0 ? "" : " " + malayNumber(remainder));
    }

    @NonNull
    private static String normalizeCurrency(@Nullable String currency) {
        if (currency == null || currency.trim().isEmpty()) {
            throw new IllegalArgumentException("currency must be a non-blank string");
        }
        return currency.trim().toUpperCase(Locale.ROOT);
    }

    @NonNull
    private static String normalizeLanguage(@Nullable String language) {
        // Null means English. Underscores become hyphens before matching, so "zh_CN" and "ZH-Hant"
        // map to zh. Any other tag, such as "zho" or "", falls back to en.
        String normalized = language == null
                ? "en"
                : language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (normalized.equals("zh") || normalized.startsWith("zh-")) {
            return "zh";
        }
        if (normalized.equals("ms") || normalized.startsWith("ms-")) {
            return "ms";
        }
        return "en";
    }

    @NonNull
    private static String capitalize(@NonNull String value) {
        if (value.isEmpty()) {
            return value;
        }
        // Used only for English, so only the first letter of the first number word changes.
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
