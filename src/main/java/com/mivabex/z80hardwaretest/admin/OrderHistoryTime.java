/*
 * Parses order creation timestamps of a fixed ISO-8601 shape into epoch millis, and formats
 * instants and Singapore day starts as UTC ISO strings with milliseconds. parseEpochMillis checks
 * fixed separator positions and reads each numeric field with digits. It then reads an optional
 * fraction and a Z or numeric offset, and leaves date validity to a non-lenient GregorianCalendar
 * set to that offset. Every malformed input surfaces as the same IllegalArgumentException from
 * invalidTimestamp.
 */
package com.mivabex.z80hardwaretest.admin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Bounded ISO-8601 and Singapore calendar-day helpers for order history. */
public final class OrderHistoryTime {
    private static final String SINGAPORE_TIME_ZONE = "Asia/Singapore";

    private OrderHistoryTime() {
    }

    /**
     * Parse the createdAt timestamps of orders.
     *
     * Supported forms are yyyy-MM-dd'T'HH:mm:ss[.fraction] followed by Z or
     * fixed UTC offsets in HH:mm or HHmm form.
     */
    public static long parseEpochMillis(String value) {
        String text = value == null ? "" : value.trim();
        // 20 characters is the 19-character date-time plus at least a one-character zone suffix;
        // these separator checks make the fixed-index digits calls below line up with year, month,
        // day, hour, minute and second.
        if (text.length() < 20
                || text.charAt(4) != '-'
                || text.charAt(7) != '-'
                || text.charAt(10) != 'T'
                || text.charAt(13) != ':'
                || text.charAt(16) != ':') {
            throw invalidTimestamp();
        }

        int year = digits(text, 0, 4);
        int month = digits(text, 5, 7);
        int day = digits(text, 8, 10);
        int hour = digits(text, 11, 13);
        int minute = digits(text, 14, 16);
        int second = digits(text, 17, 19);
        int cursor = 19;
        int millisecond = 0;
        if (cursor < text.length() && text.charAt(cursor) == '.') {
            cursor++;
            int fractionStart = cursor;
            while (cursor < text.length() && isDigit(text.charAt(cursor))) {
                cursor++;
            }
            int fractionLength = cursor - fractionStart;
            // A dot followed by no digit, as in ":05.Z", is rejected rather than read as zero
            // milliseconds.
            if (fractionLength == 0) {
                throw invalidTimestamp();
            }
            // Use at most the first three fractional digits without overflow.
            millisecond += (text.charAt(fractionStart) - '0') * 100;
            // Digits past the third are scanned but ignored, so the value is truncated, not
            // rounded: ".1" gives 100 ms and ".12399" gives 123 ms.
            if (fractionLength > 1) {
                millisecond += (text.charAt(fractionStart + 1) - '0') * 10;
            }
            if (fractionLength > 2) {
                millisecond += text.charAt(fractionStart + 2) - '0';
            }
        }

        int offsetMillis;
        // Z counts only as the very last character; a Z followed by more text goes to the offset
        // branch and fails the sign check.
        if (cursor == text.length() - 1
                && (text.charAt(cursor) == 'Z'
                        || text.charAt(cursor) == 'z')) {
            offsetMillis = 0;
        } else {
            if (cursor >= text.length()) {
                throw invalidTimestamp();
            }
            char sign = text.charAt(cursor);
            if (sign != '+' && sign != '-') {
                throw invalidTimestamp();
            }
            int remaining = text.length() - cursor;
            int offsetHour;
            int offsetMinute;
            // Only +HH:mm (6 characters with the sign) or +HHmm (5) are accepted; "+08:00" gives
            // (8*60+0)*60*1000 = 28,800,000 ms.
            if (remaining == 6 && text.charAt(cursor + 3) == ':') {
                offsetHour = digits(text, cursor + 1, cursor + 3);
                offsetMinute = digits(text, cursor + 4, cursor + 6);
            } else if (remaining == 5) {
                offsetHour = digits(text, cursor + 1, cursor + 3);
                offsetMinute = digits(text, cursor + 3, cursor + 5);
            } else {
                throw invalidTimestamp();
            }
            // Caps the magnitude at exactly 18:00, so +18:30 fails while -18:00 passes.
            if (offsetHour > 18
                    || offsetMinute > 59
                    || (offsetHour == 18 && offsetMinute != 0)) {
                throw invalidTimestamp();
            }
            offsetMillis = ((offsetHour * 60) + offsetMinute) * 60 * 1000;
            if (sign == '-') {
                offsetMillis = -offsetMillis;
            }
        }

        // The fields are read as local time at the parsed offset, so getTimeInMillis removes the
        // offset: 10:00 at +08:00 becomes 02:00 UTC.
        GregorianCalendar calendar = new GregorianCalendar(
                new SimpleTimeZone(offsetMillis, "HawkerOnlineOffset"),
                Locale.ROOT);
        // Non-lenient mode makes getTimeInMillis throw on out-of-range fields such as month 13 or
        // 30 February, which the catch below turns into the common error; clear() ensures no field
        // of the current time carries over.
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        try {
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException exception) {
            throw invalidTimestamp();
        }
    }

    /** Compare two instants by their civil day in Asia/Singapore. */
    public static boolean isSingaporeToday(
            long timestampEpochMillis,
            long nowEpochMillis
    ) {
        TimeZone zone = TimeZone.getTimeZone(SINGAPORE_TIME_ZONE);
        Calendar timestamp =
                new GregorianCalendar(zone, Locale.ROOT);
        Calendar today =
                new GregorianCalendar(zone, Locale.ROOT);
        timestamp.setTimeInMillis(timestampEpochMillis);
        today.setTimeInMillis(nowEpochMillis);
        // Comparing era, year and day-of-year in the same zone tests the Singapore local date, so
        // 23:30 and 00:30 local differ even though they are an hour apart.
        return timestamp.get(Calendar.ERA) == today.get(Calendar.ERA)
                && timestamp.get(Calendar.YEAR)
                        == today.get(Calendar.YEAR)
                && timestamp.get(Calendar.DAY_OF_YEAR)
                        == today.get(Calendar.DAY_OF_YEAR);
    }

    /** Return the UTC-instant equivalent of local midnight in Asia/Singapore. */
    public static String singaporeStartOfDayIso(long nowEpochMillis) {
        Calendar calendar = new GregorianCalendar(
                TimeZone.getTimeZone(SINGAPORE_TIME_ZONE),
                Locale.ROOT);
        calendar.setTimeInMillis(nowEpochMillis);
        // The result is the UTC instant of that Singapore midnight; at the +08:00 offset this
        // prints as 16:00Z on the previous UTC day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return utcIso(calendar.getTimeInMillis());
    }

    /** Format an instant as a UTC ISO-8601 string with milliseconds. */
    public static String utcIso(long epochMillis) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which holds mutable
        // state, between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(epochMillis));
    }

    private static int digits(String value, int start, int end) {
        if (start < 0 || end > value.length() || start >= end) {
            throw invalidTimestamp();
        }
        int output = 0;
        for (int i = start; i < end; i++) {
            char character = value.charAt(i);
            if (!isDigit(character)) {
                throw invalidTimestamp();
            }
            // Callers read at most four digits at a time, so this int accumulation stays far below
            // overflow.
            output = (output * 10) + character - '0';
        }
        return output;
    }

    private static boolean isDigit(char character) {
        return character >= '0' && character <= '9';
    }

    private static IllegalArgumentException invalidTimestamp() {
        return new IllegalArgumentException("Order createdAt is invalid");
    }
}
