/*
 * Validates and freezes one stall's transaction history over a half-open time window
 * [rangeStartEpochMillis, rangeEndEpochMillis) so it can be printed. Each Entry checks its own
 * time, reference and amount when built. The report constructor then checks its text fields
 * through requiredPrintableText, checks that every entry is non-null and inside the window, and
 * copies the entries. It sorts the copy newest first and sums the amounts with an overflow guard
 * before exposing an unmodifiable list.
 */
package com.mivabex.z80hardwaretest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Immutable PayNow or Order history report model for printing. */
public final class HistoryReport {

    /**
     * The entry list is checked against this size before any per-entry check, so 101 otherwise
     * valid entries are still rejected.
     */
    public static final int MAX_ENTRIES = 100;
    private static final int MAX_IDENTIFIER_LENGTH = 200;
    private static final int MAX_RANGE_LABEL_LENGTH = 120;

    public enum TransactionType {
        PAYNOW,
        ORDERS
    }

    public final String stallId;
    public final TransactionType transactionType;
    public final String rangeLabel;
    public final long rangeStartEpochMillis;
    public final long rangeEndEpochMillis;
    public final List<Entry> entries;
    public final long totalAmountMinor;

    public static final class Entry {
        public final long occurredAtEpochMillis;
        public final String reference;
        public final long amountMinor;

        /**
         * The time must be positive, and the reference is trimmed and limited to 200 UTF-16 chars
         * with no control characters. The amount may be zero but not negative.
         */
        public Entry(long occurredAtEpochMillis, String reference, long amountMinor) {
            if (occurredAtEpochMillis <= 0) {
                throw new IllegalArgumentException("History report date/time is invalid");
            }
            this.occurredAtEpochMillis = occurredAtEpochMillis;
            this.reference = requiredPrintableText(
                    reference,
                    "History report reference",
                    MAX_IDENTIFIER_LENGTH);
            if (amountMinor < 0) {
                throw new IllegalArgumentException("History report amount is invalid");
            }
            this.amountMinor = amountMinor;
        }
    }

    public HistoryReport(String stallId,
                         TransactionType transactionType,
                         String rangeLabel,
                         long rangeStartEpochMillis,
                         long rangeEndEpochMillis,
                         List<Entry> entries) {
        this.stallId = requiredPrintableText(
                stallId, "History report stall ID", MAX_IDENTIFIER_LENGTH);
        if (transactionType == null) {
            throw new IllegalArgumentException("History report transaction type is required");
        }
        this.transactionType = transactionType;
        this.rangeLabel = requiredPrintableText(
                rangeLabel, "History report range", MAX_RANGE_LABEL_LENGTH);
        // Equal start and end values are rejected, so the window is never empty. Entries are later
        // checked half-open: an entry exactly at the start passes, and one exactly at the end
        // fails.
        if (rangeStartEpochMillis <= 0 || rangeEndEpochMillis <= rangeStartEpochMillis) {
            throw new IllegalArgumentException("History report range is invalid");
        }
        this.rangeStartEpochMillis = rangeStartEpochMillis;
        this.rangeEndEpochMillis = rangeEndEpochMillis;

        // A null list is treated like an empty one, so both reach the isEmpty check and fail with
        // the same no-transactions error.
        ArrayList<Entry> copy = new ArrayList<>();
        if (entries != null) {
            if (entries.size() > MAX_ENTRIES) {
                throw new IllegalArgumentException(
                        "History report exceeds the 100-record printer limit");
            }
            for (Entry entry : entries) {
                if (entry == null) {
                    throw new IllegalArgumentException("History report entry must not be null");
                }
                if (entry.occurredAtEpochMillis < rangeStartEpochMillis
                        || entry.occurredAtEpochMillis >= rangeEndEpochMillis) {
                    throw new IllegalArgumentException(
                            "History report entry is outside the selected range");
                }
                copy.add(entry);
            }
        }
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("History report has no transactions");
        }
        // Sorts the private copy only, newest first, breaking equal times by reference in
        // descending order. For example, two entries at the same millisecond with references "A"
        // and "B" end up as "B" then "A".
        Collections.sort(copy, new Comparator<Entry>() {
            @Override
            public int compare(Entry left, Entry right) {
                int time = Long.compare(
                        right.occurredAtEpochMillis, left.occurredAtEpochMillis);
                if (time != 0) return time;
                return right.reference.compareTo(left.reference);
            }
        });

        long total = 0;
        for (Entry entry : copy) {
            // Amounts are non-negative and the total starts at 0, so testing before adding keeps
            // the total at or below Long.MAX_VALUE. For example, with total Long.MAX_VALUE - 5, an
            // amount of 6 throws and an amount of 5 fits exactly.
            if (entry.amountMinor > Long.MAX_VALUE - total) {
                throw new IllegalArgumentException("History report total is too large");
            }
            total += entry.amountMinor;
        }
        this.entries = Collections.unmodifiableList(copy);
        this.totalAmountMinor = total;
    }

    /**
     * Returns the trimmed value, rejecting null, blank, or longer than maximumLength after
     * trimming. It also rejects any ISO control character left inside, such as an interior tab or
     * newline.
     */
    private static String requiredPrintableText(String value,
                                                String label,
                                                int maximumLength) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty() || safe.length() > maximumLength) {
            throw new IllegalArgumentException(label + " is invalid");
        }
        for (int index = 0; index < safe.length(); index++) {
            if (Character.isISOControl(safe.charAt(index))) {
                throw new IllegalArgumentException(label + " is invalid");
            }
        }
        return safe;
    }
}
