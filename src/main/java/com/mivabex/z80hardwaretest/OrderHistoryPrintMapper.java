/*
 * Builds a printable paid order from an order history entry. toPaidOrder checks the entry, fills
 * blank fields from fallback values and converts each history item, and the private helpers trim
 * text and treat blank strings as missing. The class keeps no state.
 */
package com.mivabex.z80hardwaretest;

import com.mivabex.z80hardwaretest.admin.AdminModels;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class OrderHistoryPrintMapper {
    private OrderHistoryPrintMapper() {}

    public static OrderModels.PaidOrder toPaidOrder(AdminModels.OrderHistoryOrder history,
                                                    String authenticatedStallName) {
        if (history == null) throw new IllegalArgumentException("history must not be null");
        // An order with no items is rejected, so every printed order has at least one line.
        if (history.items.isEmpty()) throw new IllegalArgumentException("Order item details are unavailable");
        // When an event id is set, the stored stall name is required: the authenticated stall name
        // is not used as a fallback in that case.
        if (hasText(history.z80EventId) && !hasText(history.stallName)) {
            throw new IllegalArgumentException("The original print copy is unavailable");
        }

        // firstText returns the first non-blank value, trimmed. For example, a blank stallName and
        // an authenticated name of " North " give "North". It throws only when every candidate is
        // blank.
        String stallName = firstText(history.stallName, authenticatedStallName, history.stallId);
        String displayNumber = firstText(history.displayNumber, history.id);
        String customer = firstText(history.customerName, "Customer");
        String status = firstText(history.status, "confirmed");
        String fulfilment = firstText(history.fulfilmentType, "pickup");

        List<OrderModels.OrderItem> items = new ArrayList<>(history.items.size());
        for (AdminModels.OrderHistoryItem item : history.items) {
            items.add(new OrderModels.OrderItem(
                    item.menuItemId,
                    firstText(item.name, item.menuItemId),
                    item.quantity,
                    BigDecimal.valueOf(item.price),
                    printableOptions(item),
                    nullableText(item.itemNote)));
        }

        // Payment status is always set to "paid" here. Optional texts become null when blank
        // rather than empty strings.
        return new OrderModels.PaidOrder(
                history.id, displayNumber, history.stallId, stallName, customer, status,
                false, fulfilment, "paid", history.createdAt,
                nullableText(history.collectionAt), BigDecimal.valueOf(history.total),
                history.cutleryRequested, nullableText(history.orderNote),
                nullableText(history.deliveryAddress), items);
    }

    private static List<String> printableOptions(AdminModels.OrderHistoryItem item) {
        // Non-empty ready-made options are returned as the same list. Only when that list is empty
        // are labels built from the modifier selections.
        if (!item.options.isEmpty()) return item.options;
        List<String> labels = new ArrayList<>();
        for (AdminModels.OrderHistoryModifierSelection selection : item.modifierSelections) {
            List<String> values = new ArrayList<>();
            for (AdminModels.OrderHistoryModifierOption option : selection.options) {
                if (hasText(option.name)) values.add(option.name.trim());
            }
            if (values.isEmpty()) continue;
            // For example, group " Size " with option names " Large " and "" gives "Size: Large".
            // A group name that is blank drops the prefix, and a group whose option names are all
            // blank is skipped.
            String prefix = hasText(selection.groupName) ? selection.groupName.trim() + ": " : "";
            labels.add(prefix + join(values));
        }
        return labels;
    }

    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value);
        }
        return out.toString();
    }

    private static String firstText(String... values) {
        // Values are checked in order, so earlier arguments take priority over later fallbacks.
        for (String value : values) if (hasText(value)) return value.trim();
        throw new IllegalArgumentException("A required print value is unavailable");
    }

    private static String nullableText(String value) { return hasText(value) ? value.trim() : null; }
    private static boolean hasText(String value) { return value != null && !value.trim().isEmpty(); }
}
