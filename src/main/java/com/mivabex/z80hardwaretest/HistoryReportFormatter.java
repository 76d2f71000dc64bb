/*
 * Turns a HistoryReport into a list of PrintLine records, then renders that same list either
 * through a BluetoothPrintJob builder or as plain text. lines() fixes the layout: a heading, the
 * wrapped range label, and a column header between rules. After that come one date/amount row and
 * a wrapped reference per entry, then a count and a total. Text width is measured in display
 * columns, with combining marks counted as 0 and the listed wide code points as 2. Extra-small
 * text has 42 columns and every other size 32. Times are shown in Singapore time and amounts as
 * two-decimal S$ values.
 */
package com.mivabex.z80hardwaretest;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Formats PayNow/Order history reports for Bluetooth printing. */
public final class HistoryReportFormatter {

    private static final int SMALL_COLUMNS = 32;
    private static final TimeZone SINGAPORE_TIME_ZONE =
            TimeZone.getTimeZone("Asia/Singapore");
    /**
     * The dash rule is 42 characters, exactly one extra-small line, and addRule always emits it at
     * that size.
     */
    private static final String RULE = "------------------------------------------";

    private HistoryReportFormatter() {
    }

    /**
     * The layout comes from a checked report, and each PrintLine is handed over by testing center
     * first, then right. So a two-column line, whose center is null, goes to columns(). Three
     * blank centered small lines are appended after the report content before building.
     */
    public static BluetoothPrintJob bluetoothJob(HistoryReport report) {
        List<PrintLine> lines = lines(requireReport(report));
        BluetoothPrintJob.Builder builder = BluetoothPrintJob.builder()
                .density(28)
                .compressed(false)
                .cutPaper(false);
        for (PrintLine line : lines) {
            if (line.center != null) {
                builder.center(line.center, line.size, line.style);
            } else if (line.right != null) {
                builder.columns(line.left, line.right, line.size, line.style);
            } else {
                builder.left(line.left, line.size, line.style);
            }
        }
        return builder
                .center("", BluetoothPrintJob.FontSize.SMALL,
                        BluetoothPrintJob.TextStyle.NORMAL)
                .center("", BluetoothPrintJob.FontSize.SMALL,
                        BluetoothPrintJob.TextStyle.NORMAL)
                .center("", BluetoothPrintJob.FontSize.SMALL,
                        BluetoothPrintJob.TextStyle.NORMAL)
                .build();
    }

    /**
     * Each line is padded for its own size's column count. Left-only lines are emitted as built,
     * without padding or truncation, and every line ends with a newline.
     */
    public static String plainText(HistoryReport report) {
        StringBuilder output = new StringBuilder();
        for (PrintLine line : lines(requireReport(report))) {
            int columns = columnsFor(line.size);
            String value;
            if (line.center != null) {
                value = center(line.center, columns);
            } else if (line.right != null) {
                value = columns(line.left, line.right, columns);
            } else {
                value = line.left;
            }
            output.append(value).append('\n');
        }
        return output.toString();
    }

    private static List<PrintLine> lines(HistoryReport report) {
        ArrayList<PrintLine> lines = new ArrayList<>();
        lines.add(PrintLine.center("HAWKER ONLINE",
                BluetoothPrintJob.FontSize.SMALL,
                BluetoothPrintJob.TextStyle.BOLD));
        // Any transaction type other than PAYNOW gets the order heading.
        lines.add(PrintLine.center(
                report.transactionType == HistoryReport.TransactionType.PAYNOW
                        ? "PAYNOW REPORT"
                        : "ORDER REPORT",
                BluetoothPrintJob.FontSize.SMALL,
                BluetoothPrintJob.TextStyle.BOLD));
        addWrappedCenter(lines, report.rangeLabel,
                BluetoothPrintJob.FontSize.EXTRA_SMALL,
                BluetoothPrintJob.TextStyle.BOLD);
        addRule(lines);
        lines.add(PrintLine.columns("DATE/TIME", "AMOUNT",
                BluetoothPrintJob.FontSize.EXTRA_SMALL,
                BluetoothPrintJob.TextStyle.BOLD));
        addRule(lines);

        // The entries are already ordered newest first by HistoryReport, so the printout follows
        // that order.
        for (HistoryReport.Entry entry : report.entries) {
            lines.add(PrintLine.columns(
                    formatDateTime(entry.occurredAtEpochMillis),
                    money(entry.amountMinor),
                    BluetoothPrintJob.FontSize.EXTRA_SMALL,
                    BluetoothPrintJob.TextStyle.NORMAL));
            // The first reference line is prefixed "Ref. " and later lines with five spaces of the
            // same width, so wrapped text lines up. At extra-small size each line carries 42 - 5 =
            // 37 columns of reference text.
            addWrappedLeft(lines, entry.reference,
                    BluetoothPrintJob.FontSize.EXTRA_SMALL,
                    BluetoothPrintJob.TextStyle.NORMAL,
                    "Ref. ", "     ");
            addRule(lines);
        }

        // The singular word is used only for exactly one entry; for example, three PAYNOW entries
        // give "3 payments".
        String countLabel = report.entries.size() + " "
                + (report.transactionType == HistoryReport.TransactionType.PAYNOW
                ? (report.entries.size() == 1 ? "payment" : "payments")
                : (report.entries.size() == 1 ? "order" : "orders"));
        lines.add(PrintLine.left(countLabel,
                BluetoothPrintJob.FontSize.EXTRA_SMALL,
                BluetoothPrintJob.TextStyle.BOLD));
        lines.add(PrintLine.columns("TOTAL", money(report.totalAmountMinor),
                BluetoothPrintJob.FontSize.EXTRA_SMALL,
                BluetoothPrintJob.TextStyle.BOLD));
        return lines;
    }

    private static void addRule(List<PrintLine> lines) {
        lines.add(PrintLine.left(RULE,
                BluetoothPrintJob.FontSize.EXTRA_SMALL,
                BluetoothPrintJob.TextStyle.NORMAL));
    }

    private static void addWrappedLeft(List<PrintLine> lines,
                                       String text,
                                       BluetoothPrintJob.FontSize size,
                                       BluetoothPrintJob.TextStyle style,
                                       String firstPrefix,
                                       String continuationPrefix) {
        for (String value : wrapWithPrefixes(
                text, firstPrefix, continuationPrefix, columnsFor(size))) {
            lines.add(PrintLine.left(value, size, style));
        }
    }

    private static void addWrappedCenter(List<PrintLine> lines,
                                         String text,
                                         BluetoothPrintJob.FontSize size,
                                         BluetoothPrintJob.TextStyle style) {
        for (String value : wrapWithPrefixes(text, "", "", columnsFor(size))) {
            lines.add(PrintLine.center(value, size, style));
        }
    }

    /**
     * After normalizing, each pass reserves the prefix width (at least 1 column) and takes the
     * longest run that fits. If text remains, it backs up to the last whitespace before the cut.
     * For example, "ABC DEF" at 5 columns fits "ABC D", backs up to index 3, emits "ABC" and
     * continues with "DEF". Empty input yields a single line holding only the first prefix.
     */
    private static List<String> wrapWithPrefixes(String value,
                                                 String firstPrefix,
                                                 String continuationPrefix,
                                                 int maximumColumns) {
        String remaining = normalizePrintable(value);
        String first = firstPrefix == null ? "" : firstPrefix;
        String continuation = continuationPrefix == null
                ? "" : continuationPrefix;
        ArrayList<String> output = new ArrayList<>();
        boolean firstLine = true;
        while (!remaining.isEmpty()) {
            String prefix = firstLine ? first : continuation;
            int available = Math.max(1, maximumColumns - displayWidth(prefix));
            int end = fittingEnd(remaining, available);
            if (end < remaining.length()) {
                int wordBreak = lastWhitespaceBefore(remaining, end);
                if (wordBreak > 0) end = wordBreak;
            }
            // Reached when the first code point alone is wider than the space left, such as a
            // 2-wide character with 1 column available. Taking that one code point anyway
            // guarantees the loop always shrinks the remaining text.
            if (end <= 0) {
                end = Character.charCount(remaining.codePointAt(0));
            }
            output.add(prefix + remaining.substring(0, end).trim());
            remaining = remaining.substring(end).trim();
            firstLine = false;
        }
        if (output.isEmpty()) output.add(first);
        return output;
    }

    /**
     * Collapses each run of whitespace or control code points into one space, drops leading runs,
     * and the final trim removes a trailing one. For example, "a\t\nb " becomes "a b".
     */
    private static String normalizePrintable(String value) {
        String input = value == null ? "" : value.trim();
        StringBuilder result = new StringBuilder(input.length());
        boolean previousWhitespace = false;
        for (int index = 0; index < input.length();) {
            int codePoint = input.codePointAt(index);
            boolean whitespace = Character.isWhitespace(codePoint)
                    || Character.isISOControl(codePoint);
            if (whitespace) {
                if (!previousWhitespace && result.length() > 0) {
                    result.append(' ');
                }
            } else {
                result.appendCodePoint(codePoint);
            }
            previousWhitespace = whitespace;
            index += Character.charCount(codePoint);
        }
        return result.toString().trim();
    }

    /**
     * Returns a UTF-16 index just past the longest fitting run. Zero-width marks directly after
     * the last fitting character still fit, so they stay with their base character.
     */
    private static int fittingEnd(String value, int maximumColumns) {
        int width = 0;
        int index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            int nextWidth = width + codePointWidth(codePoint);
            if (nextWidth > maximumColumns) break;
            width = nextWidth;
            index += Character.charCount(codePoint);
        }
        return index;
    }

    /**
     * Walks backwards by whole code points from end, clamped to the string length. It returns the
     * start index of the nearest whitespace, or -1 when there is none.
     */
    private static int lastWhitespaceBefore(String value, int end) {
        int index = Math.min(end, value.length());
        while (index > 0) {
            int codePoint = value.codePointBefore(index);
            int start = index - Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint)) return start;
            index = start;
        }
        return -1;
    }

    private static int displayWidth(String value) {
        int width = 0;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            width += codePointWidth(codePoint);
            index += Character.charCount(codePoint);
        }
        return width;
    }

    /**
     * Non-spacing, enclosing and combining spacing marks take no column, listed wide code points
     * take two, and everything else takes one.
     */
    private static int codePointWidth(int codePoint) {
        int type = Character.getType(codePoint);
        if (type == Character.NON_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK) {
            return 0;
        }
        return isWide(codePoint) ? 2 : 1;
    }

    /**
     * Everything below 0x1100 counts as narrow; above it, only the listed ranges count as wide.
     */
    private static boolean isWide(int codePoint) {
        return codePoint >= 0x1100 && (
                codePoint <= 0x115F
                || codePoint == 0x2329
                || codePoint == 0x232A
                || (codePoint >= 0x2E80 && codePoint <= 0xA4CF
                && codePoint != 0x303F)
                || (codePoint >= 0xAC00 && codePoint <= 0xD7A3)
                || (codePoint >= 0xF900 && codePoint <= 0xFAFF)
                || (codePoint >= 0xFE10 && codePoint <= 0xFE19)
                || (codePoint >= 0xFE30 && codePoint <= 0xFE6F)
                || (codePoint >= 0xFF00 && codePoint <= 0xFF60)
                || (codePoint >= 0xFFE0 && codePoint <= 0xFFE6)
                || (codePoint >= 0x1F300 && codePoint <= 0x1F64F)
                || (codePoint >= 0x1F900 && codePoint <= 0x1F9FF)
                || (codePoint >= 0x20000 && codePoint <= 0x3FFFD));
    }

    /**
     * A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
     * shared. The pattern gives day/month/year and a 24-hour time in Singapore time.
     */
    private static String formatDateTime(long epochMillis) {
        SimpleDateFormat format =
                new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT);
        format.setTimeZone(SINGAPORE_TIME_ZONE);
        return format.format(new Date(epochMillis));
    }

    /**
     * Treats the value as cents with two decimal places: 1234 prints as "S$12.34" and 5 as
     * "S$0.05". toPlainString keeps exponent notation out.
     */
    private static String money(long amountMinor) {
        return "S$" + BigDecimal.valueOf(amountMinor, 2).toPlainString();
    }

    /**
     * Returns 42 for EXTRA_SMALL and 32 for every other size, including null.
     */
    private static int columnsFor(BluetoothPrintJob.FontSize size) {
        return size == BluetoothPrintJob.FontSize.EXTRA_SMALL ? 42 : SMALL_COLUMNS;
    }

    /**
     * Integer division puts any odd leftover column on the right; a 10-wide value in 42 columns
     * gets 16 leading spaces. Values wider than the line get no padding and are not cut.
     */
    private static String center(String value, int columns) {
        int padding = Math.max(0, (columns - displayWidth(value)) / 2);
        return spaces(padding) + value;
    }

    /**
     * At least one space always separates the parts, so an overlong pair runs past the width
     * rather than touching. "TOTAL" (5) and "S$12.34" (7) in 42 columns get 30 spaces.
     */
    private static String columns(String left, String right, int width) {
        int padding = Math.max(1, width - displayWidth(left) - displayWidth(right));
        return left + spaces(padding) + right;
    }

    private static String spaces(int count) {
        StringBuilder result = new StringBuilder(Math.max(0, count));
        for (int index = 0; index < count; index++) {
            result.append(' ');
        }
        return result.toString();
    }

    private static HistoryReport requireReport(HistoryReport report) {
        if (report == null) {
            throw new IllegalArgumentException("History report is required");
        }
        return report;
    }

    /**
     * Each instance holds one layout, set by its factory: left only, center only, or left and
     * right together. Both renderers pick the layout by testing center, then right.
     */
    private static final class PrintLine {
        final String left;
        final String center;
        final String right;
        final BluetoothPrintJob.FontSize size;
        final BluetoothPrintJob.TextStyle style;

        private PrintLine(String left,
                          String center,
                          String right,
                          BluetoothPrintJob.FontSize size,
                          BluetoothPrintJob.TextStyle style) {
            this.left = left;
            this.center = center;
            this.right = right;
            this.size = size;
            this.style = style;
        }

        static PrintLine left(String value,
                              BluetoothPrintJob.FontSize size,
                              BluetoothPrintJob.TextStyle style) {
            return new PrintLine(value, null, null, size, style);
        }

        static PrintLine center(String value,
                                BluetoothPrintJob.FontSize size,
                                BluetoothPrintJob.TextStyle style) {
            return new PrintLine(null, value, null, size, style);
        }

        static PrintLine columns(String left,
                                 String right,
                                 BluetoothPrintJob.FontSize size,
                                 BluetoothPrintJob.TextStyle style) {
            return new PrintLine(left, null, right, size, style);
        }
    }
}
