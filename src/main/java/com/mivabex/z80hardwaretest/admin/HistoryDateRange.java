/*
 * Maps each range to a half-open [start, end) window of epoch millis built from Singapore local
 * midnights, with weeks starting on Monday. window() truncates the current instant to Singapore
 * midnight and shifts clones by whole local days for each constant. It then wraps the bounds in
 * Window, whose contains and ISO accessors serve filtering and query bounds.
 */
package com.mivabex.z80hardwaretest.admin;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Singapore calendar-day windows used for order history. */
public enum HistoryDateRange {
    TODAY,
    YESTERDAY,
    THIS_WEEK,
    LAST_WEEK;

    private static final String SINGAPORE_TIME_ZONE = "Asia/Singapore";

    /** Return the half-open Singapore day boundaries for this range. */
    public Window window(long nowEpochMillis) {
        Calendar today = singaporeMidnight(nowEpochMillis);
        Calendar start = (Calendar) today.clone();
        Calendar end = (Calendar) today.clone();
        // Start and end both begin at today's midnight, and each case moves one or both; YESTERDAY
        // only moves start back a day, giving [yesterday 00:00, today 00:00).
        switch (this) {
            case TODAY:
                end.add(Calendar.DATE, 1);
                break;
            case YESTERDAY:
                start.add(Calendar.DATE, -1);
                break;
            case THIS_WEEK:
                // Steps back to this week's Monday; on a Wednesday daysSinceMonday is 2, so the
                // window runs from Monday 00:00 to the next Monday 00:00.
                start.add(Calendar.DATE, -daysSinceMonday(start));
                end = (Calendar) start.clone();
                end.add(Calendar.DATE, 7);
                break;
            case LAST_WEEK:
                // End becomes this week's Monday midnight, so last week ends exactly where
                // THIS_WEEK starts.
                end.add(Calendar.DATE, -daysSinceMonday(end));
                start = (Calendar) end.clone();
                start.add(Calendar.DATE, -7);
                break;
            default:
                throw new IllegalStateException("Unknown history date range " + this);
        }
        return new Window(start.getTimeInMillis(), end.getTimeInMillis());
    }

    public boolean contains(long timestampEpochMillis, long nowEpochMillis) {
        return window(nowEpochMillis).contains(timestampEpochMillis);
    }

    private static Calendar singaporeMidnight(long nowEpochMillis) {
        Calendar calendar = new GregorianCalendar(
                TimeZone.getTimeZone(SINGAPORE_TIME_ZONE),
                Locale.ROOT);
        calendar.setTimeInMillis(nowEpochMillis);
        // Setting these fields on a calendar in the Singapore zone truncates to that zone's local
        // midnight, not to UTC midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static int daysSinceMonday(Calendar calendar) {
        // Calendar numbers Sunday as 1 and Monday as 2; adding 7 keeps the difference
        // non-negative, so Sunday gives (1-2+7)%7 = 6 and Monday gives 0.
        return (calendar.get(Calendar.DAY_OF_WEEK)
                - Calendar.MONDAY + 7) % 7;
    }

    /** Immutable half-open epoch-millisecond date range for history queries. */
    public static final class Window {
        public final long startInclusiveEpochMillis;
        public final long endExclusiveEpochMillis;

        private Window(
                long startInclusiveEpochMillis,
                long endExclusiveEpochMillis
        ) {
            // Every range built above spans at least one day, so this guard fires only for an
            // empty or reversed span.
            if (startInclusiveEpochMillis >= endExclusiveEpochMillis) {
                throw new IllegalArgumentException(
                        "History date range is invalid");
            }
            this.startInclusiveEpochMillis = startInclusiveEpochMillis;
            this.endExclusiveEpochMillis = endExclusiveEpochMillis;
        }

        public boolean contains(long timestampEpochMillis) {
            return timestampEpochMillis >= startInclusiveEpochMillis
                    && timestampEpochMillis < endExclusiveEpochMillis;
        }

        public String startInclusiveIso() {
            return utcIso(startInclusiveEpochMillis);
        }

        public String endExclusiveIso() {
            return utcIso(endExclusiveEpochMillis);
        }

        private static String utcIso(long epochMillis) {
            return OrderHistoryTime.utcIso(epochMillis);
        }
    }
}
