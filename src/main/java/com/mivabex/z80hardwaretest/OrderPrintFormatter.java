/*
 * Turns a paid order into one of three printed layouts (order chit, receipt, delivery chit). Each
 * layout is first built as a list of PrintLine records, then rendered either as a
 * BluetoothPrintJob or as newline-separated plain text. Every public entry point checks its order
 * and copy type and hands off to a private builder of lines, which appends header, item and footer
 * sections through shared add helpers. Those helpers wrap text with wrapWithPrefixes against the
 * column count columnsFor gives each font size, measuring width per code point so wide and
 * combining characters count correctly. No state is shared between calls: each list and date
 * formatter is created per call.
 */
package com.mivabex.z80hardwaretest;

import com.mivabex.z80hardwaretest.OrderModels.OrderItem;
import com.mivabex.z80hardwaretest.OrderModels.PaidOrder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats paid orders into a shared intermediate line model.
 *
 * <p>The same line model is rendered through {@link BluetoothPrintJob} or
 * padded to the selected text columns as plain text.</p>
 */
public final class OrderPrintFormatter {
    /**
     * Characters per printed line for each font size. columnsFor uses them for wrapping, and the
     * plain-text renderer uses them for centring and column padding. Smaller text fits more
     * characters, so EXTRA_SMALL has the highest count.
     */
    private static final int SMALL_COLUMNS = 32;
    private static final int EXTRA_SMALL_COLUMNS = 42;
    private static final int MEDIUM_COLUMNS = 24;
    private static final int LARGE_COLUMNS = 16;
    /**
     * Separator row added by addRule at SMALL size; it is appended as-is rather than wrapped.
     */
    private static final String RULE = "--------------------------------";

    private OrderPrintFormatter() {
    }

    /** Whether a print is the first copy or a reprint. */
    public enum CopyType {
        /**
         * ORIGINAL adds nothing; REPRINT makes addReprintMarker put a banner above the header of
         * every layout.
         */
        ORIGINAL,
        REPRINT
    }

    /**
     * Uses the order's own requiresDecision flag to decide whether the DECISION REQUIRED banner
     * prints; the boolean overloads let the caller override that flag.
     */
    public static BluetoothPrintJob orderChit(OrderModels.PaidOrder order) {
        PaidOrder safeOrder = requireOrder(order);
        return orderChit(safeOrder, safeOrder.requiresDecision, CopyType.ORIGINAL);
    }

    public static BluetoothPrintJob orderChit(OrderModels.PaidOrder order, CopyType copyType) {
        PaidOrder safeOrder = requireOrder(order);
        return orderChit(safeOrder, safeOrder.requiresDecision, copyType);
    }

    public static BluetoothPrintJob orderChit(OrderModels.PaidOrder order, boolean showDecisionRequired) {
        return orderChit(order, showDecisionRequired, CopyType.ORIGINAL);
    }

    /**
     * Every orderChit overload ends here. Both arguments are checked before any line is built, so
     * a null order or copy type fails with IllegalArgumentException instead of producing a partial
     * job.
     */
    public static BluetoothPrintJob orderChit(OrderModels.PaidOrder order, boolean showDecisionRequired,
                                              CopyType copyType) {
        List<PrintLine> lines = orderChitLines(requireOrder(order), showDecisionRequired, requireCopyType(copyType));
        return toBluetoothJob(lines);
    }

    public static BluetoothPrintJob receipt(OrderModels.PaidOrder order) {
        return receipt(order, CopyType.ORIGINAL);
    }

    public static BluetoothPrintJob receipt(OrderModels.PaidOrder order, CopyType copyType) {
        List<PrintLine> lines = receiptLines(requireOrder(order), requireCopyType(copyType));
        return toBluetoothJob(lines);
    }

    public static BluetoothPrintJob deliveryChit(OrderModels.PaidOrder order) {
        return deliveryChit(order, CopyType.ORIGINAL);
    }

    public static BluetoothPrintJob deliveryChit(OrderModels.PaidOrder order, CopyType copyType) {
        List<PrintLine> lines = deliveryChitLines(requireOrder(order), requireCopyType(copyType));
        return toBluetoothJob(lines);
    }

    /**
     * Builds a monospace plain-text approximation of the order chit for the
     * selected column counts.
     */
    public static String orderChitPlainText(OrderModels.PaidOrder order) {
        PaidOrder safeOrder = requireOrder(order);
        return orderChitPlainText(safeOrder, safeOrder.requiresDecision, CopyType.ORIGINAL);
    }

    public static String orderChitPlainText(OrderModels.PaidOrder order, CopyType copyType) {
        PaidOrder safeOrder = requireOrder(order);
        return orderChitPlainText(safeOrder, safeOrder.requiresDecision, copyType);
    }

    public static String orderChitPlainText(OrderModels.PaidOrder order, boolean showDecisionRequired) {
        return orderChitPlainText(order, showDecisionRequired, CopyType.ORIGINAL);
    }

    /**
     * Builds the same line list as the Bluetooth overload with identical arguments, so both
     * outputs agree in content and order.
     */
    public static String orderChitPlainText(OrderModels.PaidOrder order, boolean showDecisionRequired,
                                            CopyType copyType) {
        List<PrintLine> lines = orderChitLines(requireOrder(order), showDecisionRequired, requireCopyType(copyType));
        return toPlainText(lines);
    }

    public static String receiptPlainText(OrderModels.PaidOrder order) {
        return receiptPlainText(order, CopyType.ORIGINAL);
    }

    public static String receiptPlainText(OrderModels.PaidOrder order, CopyType copyType) {
        return toPlainText(receiptLines(requireOrder(order), requireCopyType(copyType)));
    }

    public static String deliveryChitPlainText(OrderModels.PaidOrder order) {
        return deliveryChitPlainText(order, CopyType.ORIGINAL);
    }

    public static String deliveryChitPlainText(OrderModels.PaidOrder order, CopyType copyType) {
        return toPlainText(deliveryChitLines(requireOrder(order), requireCopyType(copyType)));
    }

    /**
     * Layout: optional reprint banner, header, optional decision banner, item count, then items
     * with options and notes but no prices. The order note and cutlery line follow, and the stall
     * name and order time close it.
     */
    private static List<PrintLine> orderChitLines(PaidOrder order, boolean requiresDecision,
                                                  CopyType copyType) {
        List<PrintLine> lines = new ArrayList<>();
        addReprintMarker(lines, copyType);
        addHeader(lines, "ORDER CHIT", order);
        // This is the caller's argument; the overloads without a boolean fill it from
        // order.requiresDecision.
        if (requiresDecision) {
            addWrappedCenter(lines, "DECISION REQUIRED", BluetoothPrintJob.FontSize.MEDIUM,
                    BluetoothPrintJob.TextStyle.REVERSE);
        }
        addItemSummary(lines, order);
        addRule(lines);
        addItemsWithoutPrices(lines, order);
        addOrderInstructions(lines, order);
        addRule(lines);
        addWrappedLeft(lines, order.stallName, BluetoothPrintJob.FontSize.SMALL,
                BluetoothPrintJob.TextStyle.NORMAL, "", "");
        addWrappedLeft(lines, "Ordered at " + formatOrderedAt(order.createdAt),
                BluetoothPrintJob.FontSize.EXTRA_SMALL, BluetoothPrintJob.TextStyle.NORMAL, "", "");
        addRule(lines);
        return lines;
    }

    private static List<PrintLine> receiptLines(PaidOrder order, CopyType copyType) {
        List<PrintLine> lines = new ArrayList<>();
        addReprintMarker(lines, copyType);
        addHeader(lines, "RECEIPT", order);
        addItemSummary(lines, order);
        addRule(lines);
        for (OrderItem item : order.items) {
            // The line amount is unit price times quantity, e.g. 3.50 and 2 give S$7.00.
            String amount = money(item.unitPrice.multiply(BigDecimal.valueOf(item.quantity)));
            String quantityPrefix = "[" + item.quantity + "x] ";
            // Very large prices cannot share the small line without
            // destroying the money column.  In that edge case the amount
            // becomes its own aligned, wrappable line.
            if (displayWidth(amount) > 22) {
                addWrappedLeft(lines, item.name, BluetoothPrintJob.FontSize.SMALL,
                        BluetoothPrintJob.TextStyle.BOLD, quantityPrefix,
                        spaces(displayWidth(quantityPrefix)));
                addWrappedLeft(lines, amount, BluetoothPrintJob.FontSize.SMALL,
                        BluetoothPrintJob.TextStyle.BOLD, "AMOUNT: ", "        ");
                addOptionsAndItemNote(lines, item);
                continue;
            }
            // Keep the amount on the first physical line. Subsequent name lines
            // align under the first name character; details remain below and
            // word-wrap fully.
            int maxNameColumns = Math.max(10, SMALL_COLUMNS - displayWidth(amount) - 1);
            // maxNameColumns leaves room for the amount plus one space, e.g. S$7.00 (6 columns)
            // leaves 32 - 6 - 1 = 25 for prefix and name. The floor of 10 applies once the amount
            // is wider than 21 columns. The first line carries the quantity prefix, and later
            // lines carry an equal-width run of spaces so the name stays aligned.
            List<String> nameLines = wrapWithPrefixes(item.name, quantityPrefix,
                    spaces(displayWidth(quantityPrefix)), maxNameColumns);
            // wrapWithPrefixes returns at least one entry, so index 0 exists; it is paired with
            // the amount as a two-column line.
            lines.add(PrintLine.columns(nameLines.get(0), amount, BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.BOLD));
            for (int index = 1; index < nameLines.size(); index++) {
                lines.add(PrintLine.left(nameLines.get(index), BluetoothPrintJob.FontSize.SMALL,
                        BluetoothPrintJob.TextStyle.BOLD));
            }
            addOptionsAndItemNote(lines, item);
        }
        addRule(lines);
        // TOTAL is MEDIUM, so it is measured against 24 columns; a total too wide for that goes
        // through addSafeColumns' wrapping branches.
        addSafeColumns(lines, "TOTAL", money(order.total), BluetoothPrintJob.FontSize.MEDIUM,
                BluetoothPrintJob.TextStyle.BOLD);
        addRule(lines);
        addWrappedLeft(lines, order.stallName, BluetoothPrintJob.FontSize.SMALL,
                BluetoothPrintJob.TextStyle.NORMAL, "", "");
        addWrappedLeft(lines, "Ordered at " + formatOrderedAt(order.createdAt),
                BluetoothPrintJob.FontSize.EXTRA_SMALL, BluetoothPrintJob.TextStyle.NORMAL, "", "");
        addRule(lines);
        return lines;
    }

    private static List<PrintLine> deliveryChitLines(PaidOrder order, CopyType copyType) {
        List<PrintLine> lines = new ArrayList<>();
        addReprintMarker(lines, copyType);
        addHeader(lines, "DELIVERY CHIT", order);
        // The PICKUP banner is printed when the fulfilment type does not contain delivery, and
        // also when a delivery order has a null address.
        if (isDelivery(order.fulfilmentType) && order.deliveryAddress != null) {
            addWrappedLeft(lines, "DELIVER TO", BluetoothPrintJob.FontSize.MEDIUM,
                    BluetoothPrintJob.TextStyle.BOLD, "", "");
            addWrappedLeft(lines, order.deliveryAddress, BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.BOLD, "", "");
        } else {
            addWrappedCenter(lines, "PICKUP", BluetoothPrintJob.FontSize.MEDIUM,
                    BluetoothPrintJob.TextStyle.REVERSE);
        }
        addItemSummary(lines, order);
        addRule(lines);
        addItemsWithoutPrices(lines, order);
        addOrderInstructions(lines, order);
        addRule(lines);
        // Unlike the other two layouts, no order time is printed here.
        addWrappedLeft(lines, order.stallName, BluetoothPrintJob.FontSize.SMALL,
                BluetoothPrintJob.TextStyle.NORMAL, "", "");
        addRule(lines);
        return lines;
    }

    private static void addReprintMarker(List<PrintLine> lines, CopyType copyType) {
        // The banner text is 15 characters, within the 16 LARGE columns, so it is added directly
        // without wrapping.
        if (copyType == CopyType.REPRINT) {
            lines.add(PrintLine.center("*** REPRINT ***", BluetoothPrintJob.FontSize.LARGE,
                    BluetoothPrintJob.TextStyle.REVERSE));
        }
    }

    /**
     * Header order is fixed: title, a MEDIUM banner line, the display number in LARGE, then PAID
     * with the fulfilment label and READY BY with the collection time as label/value pairs.
     */
    private static void addHeader(List<PrintLine> lines, String title, PaidOrder order) {
        addWrappedCenter(lines, title, BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.BOLD);
        addWrappedCenter(lines, "HAWKER ONLINE", BluetoothPrintJob.FontSize.MEDIUM,
                BluetoothPrintJob.TextStyle.BOLD);
        addWrappedCenter(lines, order.displayNumber, BluetoothPrintJob.FontSize.LARGE,
                BluetoothPrintJob.TextStyle.BOLD);
        // fulfilmentLabel calls trim on the type, so order.fulfilmentType must be non-null here.
        addSafeColumns(lines, "PAID", fulfilmentLabel(order.fulfilmentType),
                BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.BOLD);
        addSafeColumns(lines, "READY BY", formatReadyAt(order.collectionAt),
                BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.BOLD);
    }

    private static void addItemSummary(List<PrintLine> lines, PaidOrder order) {
        int totalItems = 0;
        // Counts units, not lines: two items with quantities 2 and 3 give 5. A total of exactly 1
        // reads "item"; any other total, including 0, reads "items".
        for (OrderItem item : order.items) totalItems += item.quantity;
        String summary = totalItems + (totalItems == 1 ? " item for " : " items for ") + order.customerName;
        addWrappedLeft(lines, summary, BluetoothPrintJob.FontSize.SMALL,
                BluetoothPrintJob.TextStyle.NORMAL, "", "");
    }

    private static void addItemsWithoutPrices(List<PrintLine> lines, PaidOrder order) {
        for (OrderItem item : order.items) {
            String prefix = "[" + item.quantity + "x] ";
            // Item names print at MEDIUM (24 columns), with continuation lines indented by the
            // prefix width, e.g. 5 spaces under "[2x] ".
            addWrappedLeft(lines, item.name, BluetoothPrintJob.FontSize.MEDIUM,
                    BluetoothPrintJob.TextStyle.BOLD, prefix, spaces(displayWidth(prefix)));
            addOptionsAndItemNote(lines, item);
        }
    }

    private static void addOptionsAndItemNote(List<PrintLine> lines, OrderItem item) {
        // Each option gets "  - " and wraps under a 4-space indent. The note gets "  NOTE: " and
        // an 8-space indent matching that label's width. An empty options list and a null note
        // print nothing.
        for (String option : item.options) {
            addWrappedLeft(lines, option, BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.NORMAL, "  - ", "    ");
        }
        if (item.itemNote != null) {
            addWrappedLeft(lines, item.itemNote, BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.BOLD, "  NOTE: ", "        ");
        }
    }

    private static void addOrderInstructions(List<PrintLine> lines, PaidOrder order) {
        // Opens with its own rule, so together with the rule callers add afterwards the
        // instructions are framed. A second rule follows the order note only when a note exists.
        addRule(lines);
        if (order.orderNote != null) {
            addWrappedLeft(lines, order.orderNote, BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.BOLD, "ORDER NOTE: ", "            ");
            addRule(lines);
        }
        // The box reads "[ ] " beside CUTLERY REQUESTED and "[X] " beside NO CUTLERY; both
        // continue under a 4-space indent.
        addWrappedLeft(lines, order.cutleryRequested ? "CUTLERY REQUESTED" : "NO CUTLERY",
                BluetoothPrintJob.FontSize.MEDIUM, BluetoothPrintJob.TextStyle.BOLD,
                order.cutleryRequested ? "[ ] " : "[X] ", "    ");
    }

    private static void addRule(List<PrintLine> lines) {
        lines.add(PrintLine.left(RULE, BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.NORMAL));
    }

    /**
     * Prints a label/value pair on one line when it fits, otherwise wraps the value while keeping
     * the label readable.
     */
    private static void addSafeColumns(List<PrintLine> lines, String left, String right,
                                       BluetoothPrintJob.FontSize size,
                                       BluetoothPrintJob.TextStyle style) {
        int columns = columnsFor(size);
        // One line is used when label, one space and value fit, e.g. PAID and DELIVERY at SMALL
        // need 4 + 1 + 8 = 13 of 32 columns.
        if (displayWidth(left) + 1 + displayWidth(right) <= columns) {
            lines.add(PrintLine.columns(left, right, size, style));
            return;
        }
        // Keep the right value beside the first label line and wrap any
        // overflow into the right column of following lines.
        int rightColumns = columns - displayWidth(left) - 1;
        // The value wraps into the width left beside the label, e.g. READY BY at SMALL leaves 32 -
        // 8 - 1 = 23 columns. Later pieces are paired with an empty label. With fewer than 4
        // columns left, the code falls through to stacking.
        if (rightColumns >= 4) {
            List<String> rightLines = wrapWithPrefixes(right, "", "", rightColumns);
            lines.add(PrintLine.columns(left, rightLines.get(0), size, style));
            for (int index = 1; index < rightLines.size(); index++) {
                lines.add(PrintLine.columns("", rightLines.get(index), size, style));
            }
            return;
        }
        // The label gets its own wrapped lines, then the value follows in full-width pieces, each
        // a columns line with an empty label. In plain text that empty label makes each piece
        // right-aligned.
        addWrappedLeft(lines, left, size, style, "", "");
        for (String rightLine : wrapWithPrefixes(right, "", "", columns)) {
            lines.add(PrintLine.columns("", rightLine, size, style));
        }
    }

    private static void addWrappedLeft(List<PrintLine> lines, String value,
                                       BluetoothPrintJob.FontSize size,
                                       BluetoothPrintJob.TextStyle style,
                                       String firstPrefix, String continuationPrefix) {
        int columns = columnsFor(size);
        // Prefixes become part of each line's text, so indentation survives in both renderers.
        for (String line : wrapWithPrefixes(value, firstPrefix, continuationPrefix, columns)) {
            lines.add(PrintLine.left(line, size, style));
        }
    }

    private static void addWrappedCenter(List<PrintLine> lines, String value,
                                         BluetoothPrintJob.FontSize size,
                                         BluetoothPrintJob.TextStyle style) {
        // Wraps to the size's column count before centring, so each centred piece fits; the
        // centring itself is left to the renderer.
        for (String line : wrapWithPrefixes(value, "", "", columnsFor(size))) {
            lines.add(PrintLine.center(line, size, style));
        }
    }

    /**
     * Dispatches on which field is set: center wins, then a non-null right makes a two-column
     * line, otherwise a left line. Density, compression and cutting are the same for every job.
     */
    private static BluetoothPrintJob toBluetoothJob(List<PrintLine> lines) {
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
        // Trailing blank lines feed the printed text out of the printer.
        builder.center("", BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.NORMAL)
                .center("", BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.NORMAL)
                .center("", BluetoothPrintJob.FontSize.SMALL, BluetoothPrintJob.TextStyle.NORMAL);
        return builder.build();
    }

    /**
     * Renders each PrintLine as one text line. Centred lines get left padding by the size's column
     * count, column lines get spaces between the two parts, and left lines are copied unchanged.
     * Style is dropped and size only picks the column count; every line, the last included, ends
     * in a newline.
     */
    private static String toPlainText(List<PrintLine> lines) {
        StringBuilder output = new StringBuilder();
        for (PrintLine line : lines) {
            String rendered;
            if (line.center != null) {
                rendered = center(line.center, columnsFor(line.size));
            } else if (line.right != null) {
                rendered = columns(line.left, line.right, columnsFor(line.size));
            } else {
                rendered = line.left;
            }
            output.append(rendered).append('\n');
        }
        return output.toString();
    }

    /**
     * Returns the physical lines for value, the first starting with firstPrefix and the rest with
     * continuationPrefix, with widths measured by displayWidth. A null value or null prefixes
     * count as empty. CR and CRLF are normalised to LF, and each LF starts a new paragraph, so
     * explicit breaks in notes are kept.
     */
    private static List<String> wrapWithPrefixes(String value, String firstPrefix,
                                                 String continuationPrefix, int columns) {
        String text = value == null ? "" : value;
        String firstLinePrefix = firstPrefix == null ? "" : firstPrefix;
        String followingPrefix = continuationPrefix == null ? "" : continuationPrefix;
        List<String> wrapped = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so text ending in a newline still yields a
        // final blank line.
        String[] paragraphs = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        boolean firstPhysicalLine = true;
        for (String paragraph : paragraphs) {
            String remaining = paragraph.trim();
            // Blank paragraphs are kept as their own line, carrying only the
            // trimmed prefix.
            if (remaining.isEmpty()) {
                String prefix = firstPhysicalLine ? firstLinePrefix : followingPrefix;
                // A prefix of only spaces becomes an empty line rather than trailing blanks, while
                // a label prefix keeps its text, e.g. "  NOTE: " becomes "NOTE:".
                wrapped.add(prefix.trim().isEmpty() ? "" : prefix.trim());
                firstPhysicalLine = false;
                continue;
            }
            while (!remaining.isEmpty()) {
                String prefix = firstPhysicalLine ? firstLinePrefix : followingPrefix;
                // Width left after the prefix, never below 1, so even a prefix wider than the line
                // lets text through one piece at a time.
                int availableColumns = Math.max(1, columns - displayWidth(prefix));
                int end = fittingEnd(remaining, availableColumns);
                // Only break at a space when the text did not fully fit and the limit falls inside
                // a word. For example, with "ab cd ef" and 4 columns, fittingEnd gives 4 ("ab c"),
                // the last space is at 2, and the line becomes "ab" with "cd ef" remaining; with 5
                // columns the line is "ab cd". A word with no space before the limit is split hard
                // at the limit.
                if (end < remaining.length()
                        && !Character.isWhitespace(remaining.codePointAt(end))) {
                    int space = lastWhitespaceBefore(remaining, end);
                    if (space > 0) end = space;
                }
                // Guarantees progress. fittingEnd returns 0 when the first code point is wider
                // than the space, e.g. a two-column character with one column left, so one whole
                // code point is taken anyway.
                if (end <= 0) end = Character.charCount(remaining.codePointAt(0));
                // Trimming both the segment and the remainder drops the space at the break, so no
                // line starts or ends with it.
                String segment = remaining.substring(0, end).trim();
                wrapped.add(prefix + segment);
                remaining = remaining.substring(end).trim();
                firstPhysicalLine = false;
            }
        }
        if (wrapped.isEmpty()) wrapped.add(firstLinePrefix);
        return wrapped;
    }

    /**
     * Returns a UTF-16 index, not a column count: the end of the longest leading run whose display
     * width stays within columns. E.g. a two-column BMP character followed by "ab" with 3 columns
     * returns 2. Surrogate pairs advance by two units, so a pair is never split.
     */
    private static int fittingEnd(String value, int columns) {
        int width = 0;
        int index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            int pointWidth = codePointWidth(codePoint);
            if (width + pointWidth > columns) break;
            width += pointWidth;
            index += Character.charCount(codePoint);
        }
        return index;
    }

    /**
     * Scans backwards by code point and returns the index of the nearest whitespace before end, or
     * -1 if there is none. The caller cuts there, so the whitespace itself falls out of the line.
     */
    private static int lastWhitespaceBefore(String value, int end) {
        int index = Math.min(end, value.length());
        while (index > 0) {
            int codePoint = value.codePointBefore(index);
            int tokenStart = index - Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint)) return tokenStart;
            index = tokenStart;
        }
        return -1;
    }

    /**
     * Sums codePointWidth over code points: "ab" is 2 columns, a letter plus a combining accent is
     * 1, and a wide character is 2.
     */
    private static int displayWidth(String value) {
        int width = 0;
        int index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            width += codePointWidth(codePoint);
            index += Character.charCount(codePoint);
        }
        return width;
    }

    /**
     * User-perceived display width (not UTF-16 length): combining marks
     * occupy no column and wide East Asian and pictographic code points are
     * two columns.
     */
    private static int codePointWidth(int codePoint) {
        // Mark categories are checked first, so a combining mark counts 0 columns even when its
        // code point lies inside a range isWide lists.
        int type = Character.getType(codePoint);
        if (type == Character.NON_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || type == Character.COMBINING_SPACING_MARK) return 0;
        return isWide(codePoint) ? 2 : 1;
    }

    private static boolean isWide(int codePoint) {
        // Only the listed ranges count as two columns; every code point below 0x1100 is one
        // column.
        return codePoint >= 0x1100
                && (codePoint <= 0x115F
                || codePoint == 0x2329
                || codePoint == 0x232A
                || (codePoint >= 0x2E80 && codePoint <= 0xA4CF && codePoint != 0x303F)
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

    private static int columnsFor(BluetoothPrintJob.FontSize size) {
        // Sizes not listed fall to SMALL through default; a null size makes the switch throw
        // NullPointerException.
        switch (size) {
            case EXTRA_SMALL:
                return EXTRA_SMALL_COLUMNS;
            case MEDIUM:
                return MEDIUM_COLUMNS;
            case LARGE:
                return LARGE_COLUMNS;
            case SMALL:
            default:
                return SMALL_COLUMNS;
        }
    }

    private static String fulfilmentLabel(String fulfilmentType) {
        // E.g. " home_delivery " becomes "HOME DELIVERY". Locale.ENGLISH keeps upper-casing
        // independent of the device locale.
        return fulfilmentType.trim().replace('_', ' ').replace('-', ' ').toUpperCase(Locale.ENGLISH);
    }

    private static boolean isDelivery(String fulfilmentType) {
        // Case-insensitive substring test, so any type containing delivery in any letter case
        // counts; null is not delivery.
        return fulfilmentType != null && fulfilmentType.toLowerCase(Locale.ENGLISH).contains("delivery");
    }

    private static String formatReadyAt(String isoTimestamp) {
        // A null collection time prints ASAP, and text that cannot be parsed is printed as given.
        // Parsed times show day, short month name and 12-hour time with AM/PM, in the JVM default
        // time zone.
        if (isoTimestamp == null) return "ASAP";
        Date date = parseIsoTimestamp(isoTimestamp);
        if (date == null) return isoTimestamp;
        return new SimpleDateFormat("d MMM h:mm a", Locale.ENGLISH).format(date);
    }

    private static String formatOrderedAt(String isoTimestamp) {
        // Same fallback to the raw string as formatReadyAt, but with the time first and the
        // weekday included.
        Date date = parseIsoTimestamp(isoTimestamp);
        if (date == null) return isoTimestamp;
        return new SimpleDateFormat("h:mm a, EEE d MMM", Locale.ENGLISH).format(date);
    }

    /**
     * Parses an ISO-8601 timestamp ending in {@code Z} or a numeric offset
     * (with or without a colon), with optional fractional seconds, which are
     * dropped. Returns null when the value cannot be parsed completely.
     */
    private static Date parseIsoTimestamp(String timestamp) {
        if (timestamp == null) return null;
        String value = timestamp.trim();
        // Normalises the offset to four digits for the patterns' Z field: a trailing Z becomes
        // +0000, and an offset such as +05:30 becomes +0530.
        if (value.endsWith("Z")) value = value.substring(0, value.length() - 1) + "+0000";
        else if (value.matches(".*[+-]\\d{2}:\\d{2}$")) {
            value = value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
        }
        // Fractional seconds of any length are removed only when they sit between full seconds and
        // a four-digit offset, e.g. ":45.123+0000" becomes ":45+0000".
        value = value.replaceFirst("(\\d{2}:\\d{2}:\\d{2})\\.\\d+([+-]\\d{4})$", "$1$2");
        // Seconds are optional: the second pattern accepts hours and minutes only and is tried
        // after the first fails.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ"};
        for (String pattern : patterns) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            // Strict mode rejects out-of-range fields such as minute 60 instead of rolling them
            // over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(value, position);
            // Requiring the parse position at the end rejects strings with trailing text that
            // parse would otherwise ignore.
            if (date != null && position.getIndex() == value.length()) return date;
        }
        return null;
    }

    private static String money(BigDecimal value) {
        // Two decimals with half-up rounding, e.g. 2.345 gives S$2.35; toPlainString keeps large
        // values out of exponent notation.
        return "S$" + value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String spaces(int count) {
        // A zero or negative count yields an empty string.
        StringBuilder spaces = new StringBuilder(Math.max(0, count));
        for (int index = 0; index < count; index++) spaces.append(' ');
        return spaces.toString();
    }

    private static String center(String value, int columns) {
        // Left padding only, rounded down: "RECEIPT" (7 columns) in 32 gets (32 - 7) / 2 = 12
        // spaces, and text wider than the line gets none.
        int leading = Math.max(0, (columns - displayWidth(value)) / 2);
        return spaces(leading) + value;
    }

    private static String columns(String left, String right, int widthColumns) {
        // Pads to the full width with at least one space, e.g. TOTAL and S$7.00 in 24 columns get
        // 24 - 5 - 6 = 13 spaces. If both parts together are too wide, the line runs past the
        // width.
        int gap = Math.max(1, widthColumns - displayWidth(left) - displayWidth(right));
        return left + spaces(gap) + right;
    }

    private static PaidOrder requireOrder(PaidOrder order) {
        // Checked at every public entry, so the private builders work on a non-null order.
        if (order == null) throw new IllegalArgumentException("order must not be null");
        return order;
    }

    private static CopyType requireCopyType(CopyType copyType) {
        if (copyType == null) throw new IllegalArgumentException("copyType must not be null");
        return copyType;
    }

    /**
     * One rendered line in one of three shapes set by the factories: left only, center only, or
     * left plus right. Renderers test center first, then right, so a columns line with an empty
     * left string still renders as two columns.
     */
    private static final class PrintLine {
        final String left;
        final String center;
        final String right;
        final BluetoothPrintJob.FontSize size;
        final BluetoothPrintJob.TextStyle style;

        private PrintLine(String left, String center, String right,
                          BluetoothPrintJob.FontSize size, BluetoothPrintJob.TextStyle style) {
            this.left = left;
            this.center = center;
            this.right = right;
            this.size = size;
            this.style = style;
        }

        static PrintLine left(String text, BluetoothPrintJob.FontSize size,
                              BluetoothPrintJob.TextStyle style) {
            return new PrintLine(text, null, null, size, style);
        }

        static PrintLine center(String text, BluetoothPrintJob.FontSize size,
                                BluetoothPrintJob.TextStyle style) {
            return new PrintLine(null, text, null, size, style);
        }

        static PrintLine columns(String left, String right, BluetoothPrintJob.FontSize size,
                                 BluetoothPrintJob.TextStyle style) {
            return new PrintLine(left, null, right, size, style);
        }
    }
}
