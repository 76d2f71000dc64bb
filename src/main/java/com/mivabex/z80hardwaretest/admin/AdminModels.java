package com.mivabex.z80hardwaretest.admin;

import com.mivabex.z80hardwaretest.VoiceVolume;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AdminModels {

    public static final int PAYNOW_HISTORY_PAGE_SIZE = 100;
    public static final int PAYNOW_HISTORY_SNAPSHOT_SIZE = 1000;
    public static final String DEFAULT_REJECT_REASON_INGREDIENTS = "Run out of ingredients";
    public static final String DEFAULT_REJECT_REASON_CLOSE_EARLIER = "Close Earlier";
    public static final int MAX_MODIFIER_GROUPS = 12;

    public static final int MAX_MODIFIER_OPTIONS = 30;
    public static final String MODIFIER_SELECTION_SINGLE = "single";
    public static final String MODIFIER_SELECTION_MULTIPLE = "multiple";

    private AdminModels() {}

    private static List<ModifierGroup> immutableModifierGroups(List<ModifierGroup> values) {
        ArrayList<ModifierGroup> groups = new ArrayList<ModifierGroup>();
        if (values == null) return Collections.unmodifiableList(groups);
        if (values.size() > MAX_MODIFIER_GROUPS) {
            throw new IllegalArgumentException("Too many modifier groups");
        }
        Set<String> groupIds = new HashSet<String>();
        Set<String> groupNames = new HashSet<String>();
        Set<String> optionIds = new HashSet<String>();
        for (ModifierGroup group : values) {
            if (group == null) throw new IllegalArgumentException("Modifier group must not be null");
            if (!groupIds.add(group.id)) {
                throw new IllegalArgumentException("Modifier group IDs must be unique");
            }
            if (!groupNames.add(group.name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Modifier group names must be unique");
            }
            for (ModifierOption option : group.options) {
                if (!optionIds.add(option.id)) {
                    throw new IllegalArgumentException(
                            "Modifier option IDs must be unique within a menu item");
                }
            }
            groups.add(group);
        }
        return Collections.unmodifiableList(groups);
    }

    private static List<OrderHistoryItem> immutableOrderItems(List<OrderHistoryItem> values) {
        ArrayList<OrderHistoryItem> items = new ArrayList<OrderHistoryItem>();
        if (values != null) {
            for (OrderHistoryItem item : values) {
                if (item == null) {
                    throw new IllegalArgumentException("Order history item must not be null");
                }
                items.add(item);
            }
        }
        return Collections.unmodifiableList(items);
    }

    private static List<OrderHistoryModifierSelection> immutableOrderModifierSelections(
            List<OrderHistoryModifierSelection> values) {
        ArrayList<OrderHistoryModifierSelection> selections =
                new ArrayList<OrderHistoryModifierSelection>();
        if (values != null) {
            for (OrderHistoryModifierSelection selection : values) {
                if (selection == null) {
                    throw new IllegalArgumentException("Order modifier selection must not be null");
                }
                selections.add(selection);
            }
        }
        return Collections.unmodifiableList(selections);
    }

    private static List<String> immutableTextList(List<String> values) {
        ArrayList<String> strings = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                String trimmed = optionalText(value);
                if (!trimmed.isEmpty()) strings.add(trimmed);
            }
        }
        return Collections.unmodifiableList(strings);
    }

    private static String optionalText(String value) {
        return value == null ? "" : value.trim();
    }

    private static long exactMinorUnits(double major) {
        if (Double.isNaN(major) || Double.isInfinite(major) || major < 0) {
            throw new IllegalArgumentException("Order total is invalid");
        }
        try {
            return BigDecimal.valueOf(major)
                    .setScale(2, RoundingMode.UNNECESSARY)
                    .movePointRight(2)
                    .longValueExact();
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Order total is invalid", error);
        }
    }

    private static String requireText(String value, String name, int maximum) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maximum) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return trimmed;
    }

    public static final class User {
        public final String id;
        public final String name;
        public final String email;
        public final String role;
        public final String stallId;

        public User(String id, String name, String email, String role, String stallId) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.role = role;
            this.stallId = stallId;
        }
    }

    public static final class Snapshot {
        public final User user;
        public final String stallId;
        public final String stallName;
        public final String stallLocation;
        public final boolean open;
        public final int preparationMinutes;
        public final boolean paymentEnabled;
        public final List<MenuItem> menuItems;
        public final StallSettings settings;
        /** Catalog revision, never negative. */
        public final long catalogRevision;
        public final boolean hasDisabledIngredients;
        /** Number of disabled ingredients, never negative. */
        public final int disabledIngredientCount;

        public Snapshot(User user, String stallId, String stallName, String stallLocation, boolean open,
                int preparationMinutes, List<MenuItem> menuItems, StallSettings settings) {
            this(user, stallId, stallName, stallLocation, open, preparationMinutes, false, menuItems, settings, 0L, false, 0);
        }

        public Snapshot(User user, String stallId, String stallName, String stallLocation, boolean open,
                int preparationMinutes, boolean paymentEnabled, List<MenuItem> menuItems, StallSettings settings,
                long catalogRevision) {
            this(user, stallId, stallName, stallLocation, open, preparationMinutes, paymentEnabled, menuItems,
                    settings, catalogRevision, false, 0);
        }

        public Snapshot(User user, String stallId, String stallName, String stallLocation, boolean open,
                int preparationMinutes, boolean paymentEnabled, List<MenuItem> menuItems, StallSettings settings,
                long catalogRevision, boolean hasDisabledIngredients, int disabledIngredientCount) {
            this.user = user;
            this.stallId = stallId;
            this.stallName = stallName;
            this.stallLocation = stallLocation;
            this.open = open;
            this.preparationMinutes = preparationMinutes;
            this.paymentEnabled = paymentEnabled;
            this.menuItems = Collections.unmodifiableList(new ArrayList<MenuItem>(menuItems));
            this.settings = settings == null ? StallSettings.defaults() : settings;
            this.catalogRevision = Math.max(0L, catalogRevision);
            this.hasDisabledIngredients = hasDisabledIngredients;
            this.disabledIngredientCount = Math.max(0, disabledIngredientCount);
        }
    }

    /** A validated PayNow payment in SGD minor units. */
    public static final class PayNowHistoryPayment {
        public final String txnRefId;
        public final String paymentReference;
        public final long amountMinor;
        public final String currency;
        public final String receivedAt;
        public final long receivedAtEpochMillis;
        public final String stallId;

        public PayNowHistoryPayment(String txnRefId, String paymentReference, long amountMinor,
                String currency, String receivedAt, String stallId) {
            this.txnRefId = requireText(txnRefId, "PayNow transaction reference", 200);
            this.paymentReference = requireText(paymentReference, "PayNow payment reference", 200);
            if (amountMinor < 1) {
                throw new IllegalArgumentException("PayNow payment amount is invalid");
            }
            this.amountMinor = amountMinor;
            String normalizedCurrency = requireText(currency, "PayNow payment currency", 3)
                    .toUpperCase(Locale.ROOT);
            if (!"SGD".equals(normalizedCurrency)) {
                throw new IllegalArgumentException("PayNow payment currency is invalid");
            }
            this.currency = normalizedCurrency;
            this.receivedAt = requireText(receivedAt, "PayNow payment receivedAt", 100);
            this.receivedAtEpochMillis = OrderHistoryTime.parseEpochMillis(this.receivedAt);
            this.stallId = requireText(stallId, "PayNow payment stall ID", 200);
        }
    }

    /** One bounded page of PayNow history, optionally with snapshot metadata. */
    public static final class PayNowHistoryPage {
        public final User user;
        public final String stallId;
        public final List<PayNowHistoryPayment> payments;
        public final String nextCursor;
        public final int snapshotLimit;
        public final boolean snapshotComplete;

        public PayNowHistoryPage(User user, String stallId,
                List<PayNowHistoryPayment> payments, String nextCursor) {
            this(user, stallId, payments, nextCursor, 0, false);
        }

        public PayNowHistoryPage(User user, String stallId,
                List<PayNowHistoryPayment> payments, String nextCursor,
                int snapshotLimit, boolean snapshotComplete) {
            PayNowHistory page = new PayNowHistory(user, stallId, payments);
            boolean snapshotResponse = snapshotLimit > 0;
            int maximum = snapshotResponse ? snapshotLimit : PAYNOW_HISTORY_PAGE_SIZE;
            if (snapshotLimit < 0 || snapshotLimit > PAYNOW_HISTORY_SNAPSHOT_SIZE) {
                throw new IllegalArgumentException("PayNow history snapshot limit is invalid");
            }
            if (page.payments.size() > maximum) {
                throw new IllegalArgumentException("PayNow history response exceeds its bounded limit");
            }
            String cursor = optionalText(nextCursor);
            if (cursor.length() > 2048) {
                throw new IllegalArgumentException("PayNow history cursor is invalid");
            }
            for (int index = 0; index < cursor.length(); index++) {
                if (Character.isISOControl(cursor.charAt(index))) {
                    throw new IllegalArgumentException("PayNow history cursor is invalid");
                }
            }
            if (!snapshotResponse && snapshotComplete) {
                throw new IllegalArgumentException("PayNow history snapshot metadata is invalid");
            }
            if (snapshotResponse && snapshotComplete != cursor.isEmpty()) {
                throw new IllegalArgumentException("PayNow history snapshot completion is invalid");
            }
            this.user = page.user;
            this.stallId = page.stallId;
            this.payments = page.payments;
            this.nextCursor = cursor;
            this.snapshotLimit = snapshotLimit;
            this.snapshotComplete = snapshotComplete;
        }

        public boolean hasNextPage() {
            return !nextCursor.isEmpty();
        }

        public boolean hasSnapshotMetadata() {
            return snapshotLimit > 0;
        }
    }

    /** Single-stall PayNow payments, ordered newest first. */
    public static final class PayNowHistory {
        public final User user;
        public final String stallId;
        public final List<PayNowHistoryPayment> payments;

        public PayNowHistory(User user, String stallId, List<PayNowHistoryPayment> payments) {
            if (user == null) {
                throw new IllegalArgumentException("PayNow history user is required");
            }
            String normalizedStallId = requireText(stallId, "PayNow history stall ID", 200);
            if (!normalizedStallId.equals(user.stallId)) {
                throw new IllegalArgumentException("PayNow history stall does not match its user");
            }
            ArrayList<PayNowHistoryPayment> normalized = new ArrayList<PayNowHistoryPayment>();
            if (payments != null) {
                for (PayNowHistoryPayment payment : payments) {
                    if (payment == null) {
                        throw new IllegalArgumentException("PayNow history entry must not be null");
                    }
                    if (!normalizedStallId.equals(payment.stallId)) {
                        throw new IllegalArgumentException(
                                "PayNow history entry belongs to another stall");
                    }
                    normalized.add(payment);
                }
            }
            Collections.sort(normalized, (left, right) -> {
                int timeOrder = Long.compare(right.receivedAtEpochMillis, left.receivedAtEpochMillis);
                return timeOrder != 0 ? timeOrder : right.txnRefId.compareTo(left.txnRefId);
            });
            this.user = user;
            this.stallId = normalizedStallId;
            this.payments = Collections.unmodifiableList(normalized);
        }

        public List<PayNowHistoryPayment> todayPayments() {
            return todayPayments(System.currentTimeMillis());
        }

        public List<PayNowHistoryPayment> todayPayments(long nowEpochMillis) {
            ArrayList<PayNowHistoryPayment> today = new ArrayList<PayNowHistoryPayment>();
            for (PayNowHistoryPayment payment : payments) {
                if (OrderHistoryTime.isSingaporeToday(payment.receivedAtEpochMillis, nowEpochMillis)) {
                    today.add(payment);
                }
            }
            return Collections.unmodifiableList(today);
        }
    }

    public static final class PayNowDeviceSession {
        public final String token;
        public final String deviceSerial;
        public final String referenceScopeCode;
        public final long expiresAtEpochMs;

        public PayNowDeviceSession(String token, String deviceSerial, String referenceScopeCode,
                long expiresAtEpochMs) {
            this.token = requireText(token, "PayNow device token", 512);
            this.deviceSerial = requireText(deviceSerial, "HOPPY device serial", 128);
            String normalizedScope = requireText(referenceScopeCode, "PayNow reference scope", 8)
                    .toUpperCase(Locale.ROOT);
            if (!normalizedScope.matches("[A-Z0-9]{1,8}")) {
                throw new IllegalArgumentException("PayNow reference scope is invalid");
            }
            this.referenceScopeCode = normalizedScope;
            if (expiresAtEpochMs <= System.currentTimeMillis()) {
                throw new IllegalArgumentException("PayNow device session is already expired");
            }
            this.expiresAtEpochMs = expiresAtEpochMs;
        }
    }

    /** One historical order with its total held in minor units. */
    public static final class OrderHistoryOrder {
        public final String id;
        public final String stallId;
        public final String customerName;
        public final String createdAt;
        public final long createdAtEpochMillis;
        public final long totalAmountMinor;
        public final double total;
        public final String status;
        public final String paymentStatus;
        public final String fulfilmentType;
        public final boolean requiresDecision;
        public final String displayNumber;
        public final String stallName;
        public final String collectionAt;
        public final boolean cutleryRequested;
        public final String orderNote;
        public final String deliveryAddress;
        public final String z80EventId;
        public final List<OrderHistoryItem> items;

        public OrderHistoryOrder(String id, String stallId, String customerName, String createdAt,
                double total, String status, String paymentStatus, String fulfilmentType,
                String z80EventId, List<OrderHistoryItem> items) {
            this(id, stallId, customerName, createdAt, total, status, paymentStatus,
                    fulfilmentType, false, id, "",
                    "", false, "", "", z80EventId, items);
        }

        public OrderHistoryOrder(String id, String stallId, String customerName, String createdAt,
                double total, String status, String paymentStatus, String fulfilmentType,
                boolean requiresDecision, String displayNumber, String stallName, String collectionAt,
                boolean cutleryRequested, String orderNote, String deliveryAddress,
                String z80EventId, List<OrderHistoryItem> items) {
            this(id, stallId, customerName, createdAt, exactMinorUnits(total), status,
                    paymentStatus, fulfilmentType, requiresDecision, displayNumber,
                    stallName, collectionAt, cutleryRequested, orderNote, deliveryAddress,
                    z80EventId, items);
        }

        public OrderHistoryOrder(String id, String stallId, String customerName, String createdAt,
                long totalAmountMinor, String status, String paymentStatus, String fulfilmentType,
                boolean requiresDecision, String displayNumber, String stallName, String collectionAt,
                boolean cutleryRequested, String orderNote, String deliveryAddress,
                String z80EventId, List<OrderHistoryItem> items) {
            this.id = requireText(id, "Order ID", 200);
            this.stallId = requireText(stallId, "Order stall ID", 200);
            this.customerName = optionalText(customerName);
            this.createdAt = requireText(createdAt, "Order createdAt", 100);
            this.createdAtEpochMillis = OrderHistoryTime.parseEpochMillis(this.createdAt);
            if (totalAmountMinor < 0) {
                throw new IllegalArgumentException("Order total is invalid");
            }
            this.totalAmountMinor = totalAmountMinor;
            this.total = BigDecimal.valueOf(totalAmountMinor, 2).doubleValue();
            this.status = requireText(status, "Order status", 100);
            this.paymentStatus = optionalText(paymentStatus);
            this.fulfilmentType = optionalText(fulfilmentType);
            this.requiresDecision = requiresDecision;
            this.displayNumber = optionalText(displayNumber);
            this.stallName = optionalText(stallName);
            this.collectionAt = optionalText(collectionAt);
            this.cutleryRequested = cutleryRequested;
            this.orderNote = optionalText(orderNote);
            this.deliveryAddress = optionalText(deliveryAddress);
            this.z80EventId = optionalText(z80EventId);
            this.items = immutableOrderItems(items);
        }
    }

    /** A modifier group selected on a historical order item. */
    public static final class OrderHistoryModifierSelection {
        public final String groupId;
        public final String groupName;
        public final String selectionType;
        public final List<OrderHistoryModifierOption> options;

        public OrderHistoryModifierSelection(String groupId, String groupName, String selectionType,
                List<OrderHistoryModifierOption> options) {
            this.groupId = requireText(groupId, "Order modifier group ID", 200);
            this.groupName = requireText(groupName, "Order modifier group name", 200);
            this.selectionType = requireText(selectionType, "Order modifier selection type", 100);
            ArrayList<OrderHistoryModifierOption> copy =
                    new ArrayList<OrderHistoryModifierOption>();
            if (options != null) {
                for (OrderHistoryModifierOption option : options) {
                    if (option == null) {
                        throw new IllegalArgumentException("Order modifier option must not be null");
                    }
                    copy.add(option);
                }
            }
            this.options = Collections.unmodifiableList(copy);
        }
    }

    /** One selected modifier option and its non-negative price adjustment. */
    public static final class OrderHistoryModifierOption {
        public final String optionId;
        public final String name;
        public final double priceAdjustment;

        public OrderHistoryModifierOption(String optionId, String name, double priceAdjustment) {
            this.optionId = requireText(optionId, "Order modifier option ID", 200);
            this.name = requireText(name, "Order modifier option name", 200);
            if (Double.isNaN(priceAdjustment) || Double.isInfinite(priceAdjustment)
                    || priceAdjustment < 0) {
                throw new IllegalArgumentException("Order modifier price is invalid");
            }
            this.priceAdjustment = priceAdjustment;
        }
    }

    /** One historical line item with its option strings and modifier selections. */
    public static final class OrderHistoryItem {
        public final String menuItemId;
        public final String name;
        public final int quantity;
        public final double price;
        public final List<String> options;
        public final String itemNote;
        public final List<OrderHistoryModifierSelection> modifierSelections;

        public OrderHistoryItem(String menuItemId, String name, int quantity, double price,
                List<String> options, String itemNote,
                List<OrderHistoryModifierSelection> modifierSelections) {
            this.menuItemId = requireText(menuItemId, "Order item ID", 200);
            String normalizedName = optionalText(name);
            this.name = normalizedName.isEmpty() ? this.menuItemId : normalizedName;
            if (quantity < 1) {
                throw new IllegalArgumentException("Order item quantity is invalid");
            }
            if (Double.isNaN(price) || Double.isInfinite(price) || price < 0) {
                throw new IllegalArgumentException("Order item price is invalid");
            }
            this.quantity = quantity;
            this.price = price;
            this.options = immutableTextList(options);
            this.itemNote = optionalText(itemNote);
            this.modifierSelections = immutableOrderModifierSelections(modifierSelections);
        }
    }

    /** Single-stall order history, ordered newest first by creation time. */
    public static final class OrderHistory {
        public final User user;
        public final String stallId;
        public final List<OrderHistoryOrder> orders;

        public OrderHistory(User user, String stallId, List<OrderHistoryOrder> orders) {
            if (user == null) {
                throw new IllegalArgumentException("Order history user is required");
            }
            String normalizedStallId = requireText(stallId, "Order history stall ID", 200);
            if (!normalizedStallId.equals(user.stallId)) {
                throw new IllegalArgumentException("Order history stall does not match its user");
            }
            ArrayList<OrderHistoryOrder> normalized = new ArrayList<OrderHistoryOrder>();
            if (orders != null) {
                for (OrderHistoryOrder order : orders) {
                    if (order == null) {
                        throw new IllegalArgumentException("Order history entry must not be null");
                    }
                    if (!normalizedStallId.equals(order.stallId)) {
                        throw new IllegalArgumentException(
                                "Order history entry belongs to another stall");
                    }
                    normalized.add(order);
                }
            }
            Collections.sort(normalized, (left, right) -> Long.compare(
                    right.createdAtEpochMillis, left.createdAtEpochMillis));
            this.user = user;
            this.stallId = normalizedStallId;
            this.orders = Collections.unmodifiableList(normalized);
        }

        public List<OrderHistoryOrder> todayOrders() {
            return todayOrders(System.currentTimeMillis());
        }

        public List<OrderHistoryOrder> todayOrders(long nowEpochMillis) {
            ArrayList<OrderHistoryOrder> today = new ArrayList<OrderHistoryOrder>();
            for (OrderHistoryOrder order : orders) {
                if (OrderHistoryTime.isSingaporeToday(order.createdAtEpochMillis, nowEpochMillis)) {
                    today.add(order);
                }
            }
            return Collections.unmodifiableList(today);
        }
    }

    public static final class StallSettings {
        public static final String EXTERNAL_PRINTER_GENERIC_LAN = "generic_lan";

        public final String language;
        public final int volumePercent;
        public final boolean autoAcceptOrders;
        public final boolean advancedOrdersEnabled;
        public final int advancedOrderHours;
        public final boolean printReceipt;
        public final boolean printOrderChit;
        public final boolean printDeliveryChit;
        public final boolean externalPrinterEnabled;
        public final String externalPrinterType;
        public final String externalPrinterIp;
        public final List<String> rejectReasons;

        public StallSettings(String language, int volumePercent, boolean autoAcceptOrders,
                boolean advancedOrdersEnabled, int advancedOrderHours,
                boolean printReceipt, boolean printOrderChit, boolean printDeliveryChit,
                boolean externalPrinterEnabled, String externalPrinterType,
                String externalPrinterIp, List<String> rejectReasons) {
            this.language = normalizeLanguage(language);
            this.volumePercent = VoiceVolume.normalize(volumePercent);
            this.autoAcceptOrders = autoAcceptOrders;
            this.advancedOrdersEnabled = advancedOrdersEnabled;
            this.advancedOrderHours = Math.max(1, Math.min(168, advancedOrderHours));
            this.printReceipt = printReceipt;
            this.printOrderChit = printOrderChit;
            this.printDeliveryChit = printDeliveryChit;
            this.externalPrinterEnabled = externalPrinterEnabled;
            // The requested printer type is ignored; only generic LAN is supported.
            this.externalPrinterType = EXTERNAL_PRINTER_GENERIC_LAN;
            this.externalPrinterIp = externalPrinterIp == null ? "" : externalPrinterIp.trim();
            this.rejectReasons = immutableReasons(rejectReasons);
        }

        public static StallSettings defaults() {
            ArrayList<String> reasons = new ArrayList<String>();
            reasons.add(DEFAULT_REJECT_REASON_INGREDIENTS);
            reasons.add(DEFAULT_REJECT_REASON_CLOSE_EARLIER);
            return new StallSettings("en", VoiceVolume.DEFAULT_PERCENT, true, false, 24, false,
                    true, false, false, EXTERNAL_PRINTER_GENERIC_LAN, "", reasons);
        }

        private static String normalizeLanguage(String value) {
            return "zh".equals(value) || "ms".equals(value) ? value : "en";
        }

        private static List<String> immutableReasons(List<String> values) {
            ArrayList<String> reasons = new ArrayList<String>();
            if (values != null) {
                for (String value : values) {
                    String trimmed = value == null ? "" : value.trim();
                    if (!trimmed.isEmpty() && !reasons.contains(trimmed)) reasons.add(trimmed);
                }
            }
            return Collections.unmodifiableList(reasons);
        }
    }

    /** Immutable modifier choice with a non-negative price adjustment of at most two decimals. */
    public static final class ModifierOption {
        public final String id;
        public final String name;
        public final double priceAdjustment;
        public final boolean available;

        public ModifierOption(String id, String name, double priceAdjustment, boolean available) {
            this.id = requireText(id, "Modifier option ID", 100);
            this.name = requireText(name, "Modifier option name", 80);
            if (!Double.isFinite(priceAdjustment)
                    || priceAdjustment < 0d || priceAdjustment > 10_000d) {
                throw new IllegalArgumentException("Invalid modifier price adjustment");
            }
            double cents = priceAdjustment * 100d;
            if (Math.abs(cents - Math.rint(cents)) > 1e-6d) {
                throw new IllegalArgumentException(
                        "Modifier price adjustment must have at most two decimal places");
            }
            this.priceAdjustment = priceAdjustment;
            this.available = available;
        }
    }

    /** Immutable modifier group supporting either one-choice or bounded multiple selection. */
    public static final class ModifierGroup {
        public final String id;
        public final String name;
        public final String selectionType;
        public final boolean required;
        public final int minSelections;
        public final int maxSelections;
        public final List<ModifierOption> options;

        public ModifierGroup(String id, String name, String selectionType, boolean required,
                int minSelections, int maxSelections, List<ModifierOption> options) {
            this.id = requireText(id, "Modifier group ID", 100);
            this.name = requireText(name, "Modifier group name", 60);
            if (!MODIFIER_SELECTION_SINGLE.equals(selectionType)
                    && !MODIFIER_SELECTION_MULTIPLE.equals(selectionType)) {
                throw new IllegalArgumentException("Invalid modifier selection type");
            }
            if (options == null || options.isEmpty()) {
                throw new IllegalArgumentException("A modifier group needs at least one option");
            }
            if (options.size() > MAX_MODIFIER_OPTIONS) {
                throw new IllegalArgumentException("Too many modifier options");
            }
            ArrayList<ModifierOption> optionCopy =
                    new ArrayList<ModifierOption>(options.size());
            Set<String> optionIds = new HashSet<String>();
            Set<String> optionNames = new HashSet<String>();
            for (ModifierOption option : options) {
                if (option == null) {
                    throw new IllegalArgumentException("Modifier option must not be null");
                }
                if (!optionIds.add(option.id)) {
                    throw new IllegalArgumentException("Modifier option IDs must be unique");
                }
                if (!optionNames.add(option.name.toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("Modifier option names must be unique");
                }
                optionCopy.add(option);
            }
            int optionCount = optionCopy.size();

            if (MODIFIER_SELECTION_SINGLE.equals(selectionType)) {
                int expectedMinimum = required ? 1 : 0;
                if (minSelections != expectedMinimum || maxSelections != 1) {
                    throw new IllegalArgumentException(
                            "Single-choice groups must use zero/one or one/one limits");
                }
            } else {
                if (required && minSelections < 1) {
                    throw new IllegalArgumentException(
                            "Required modifier groups need at least one selection");
                }
                if (!required && minSelections != 0) {
                    throw new IllegalArgumentException(
                            "Optional modifier groups must have zero minimum selections");
                }
                if (maxSelections < Math.max(1, minSelections) || maxSelections > optionCount) {
                    throw new IllegalArgumentException("Invalid modifier selection limits");
                }
            }
            this.selectionType = selectionType;
            this.required = required;
            this.minSelections = minSelections;
            this.maxSelections = maxSelections;
            this.options = Collections.unmodifiableList(optionCopy);
        }
    }

    public static final class MenuItemDraft {
        public final String name;
        public final String type;
        public final String category;
        public final double price;
        public final List<ModifierGroup> modifierGroups;

        public MenuItemDraft(String name, String type, String category, double price,
                List<ModifierGroup> modifierGroups) {
            this.name = name;
            this.type = type;
            this.category = category;
            this.price = price;
            this.modifierGroups = immutableModifierGroups(modifierGroups);
        }
    }

    public static final class MenuItem {
        public final String id;
        public final String stallId;
        public final String name;
        public final String type;
        public final String category;
        public final double price;
        public final boolean available;
        public final List<ModifierGroup> modifierGroups;

        public MenuItem(String id, String stallId, String name, String type, String category,
                double price, boolean available, List<ModifierGroup> modifierGroups) {
            this.id = id;
            this.stallId = stallId;
            this.name = name;
            this.type = type;
            this.category = category;
            this.price = price;
            this.available = available;
            this.modifierGroups = immutableModifierGroups(modifierGroups);
        }
    }

    /** HOPPY sign-in challenge reference with its expiry and resend delay. */
    public static final class LoginOtpChallenge {
        public final String challengeId;
        public final int expiresInSeconds;
        public final int resendAfterSeconds;

        public LoginOtpChallenge(String challengeId, int expiresInSeconds, int resendAfterSeconds) {
            this.challengeId = requireText(challengeId, "HOPPY sign-in challenge", 512);
            if (expiresInSeconds < 1 || expiresInSeconds > 1800) {
                throw new IllegalArgumentException("HOPPY sign-in expiry is invalid");
            }
            if (resendAfterSeconds < 0 || resendAfterSeconds > expiresInSeconds) {
                throw new IllegalArgumentException("HOPPY resend delay is invalid");
            }
            this.expiresInSeconds = expiresInSeconds;
            this.resendAfterSeconds = resendAfterSeconds;
        }
    }

    /** Reference from an ingredient to a menu item's modifier option. */
    public static final class IngredientModifierRef {
        public final String menuItemId;
        public final String groupId;
        public final String optionId;

        public IngredientModifierRef(String menuItemId, String groupId, String optionId) {
            this.menuItemId = requireText(menuItemId, "Ingredient menu item ID", 120);
            this.groupId = requireText(groupId, "Ingredient modifier group ID", 120);
            this.optionId = requireText(optionId, "Ingredient modifier option ID", 120);
        }

        String key() {
            return menuItemId + '\u0000' + groupId + '\u0000' + optionId;
        }
    }

    /** Stall-scoped ingredient list sorted by sequence, name, then ID. */
    public static final class IngredientList {
        public final User user;
        public final String stallId;
        public final List<Ingredient> ingredients;
        public final int count;
        public final int disabledCount;
        public final boolean hasDisabled;

        public IngredientList(User user, String stallId, List<Ingredient> ingredients) {
            if (user == null) {
                throw new IllegalArgumentException("Ingredient-list user is required");
            }
            String normalizedStallId = requireText(stallId, "Ingredient-list stall ID", 200);
            if (!normalizedStallId.equals(user.stallId)) {
                throw new IllegalArgumentException(
                        "Ingredient list does not match its authenticated user");
            }
            ArrayList<Ingredient> ordered = new ArrayList<Ingredient>();
            Set<String> ingredientIds = new HashSet<String>();
            int disabled = 0;
            if (ingredients != null) {
                for (Ingredient ingredient : ingredients) {
                    if (ingredient == null || !normalizedStallId.equals(ingredient.stallId)) {
                        throw new IllegalArgumentException("Ingredient belongs to another stall");
                    }
                    if (!ingredientIds.add(ingredient.id)) {
                        throw new IllegalArgumentException("Ingredient IDs must be unique");
                    }
                    if (!ingredient.enabled) disabled++;
                    ordered.add(ingredient);
                }
            }
            Collections.sort(ordered, (left, right) -> {
                int sequenceOrder = Integer.compare(left.sequence, right.sequence);
                if (sequenceOrder != 0) return sequenceOrder;
                int nameOrder = left.name.compareToIgnoreCase(right.name);
                return nameOrder != 0 ? nameOrder : left.id.compareTo(right.id);
            });
            this.user = user;
            this.stallId = normalizedStallId;
            this.ingredients = Collections.unmodifiableList(ordered);
            this.count = ordered.size();
            this.disabledCount = disabled;
            this.hasDisabled = disabledCount > 0;
        }
    }

    /** Immutable stall-scoped ingredient row, sorted in {@link IngredientList}. */
    public static final class Ingredient {
        public final String id;
        public final String stallId;
        public final String name;
        public final boolean enabled;
        public final int sequence;
        public final List<String> productIds;
        public final List<IngredientModifierRef> modifierRefs;

        public Ingredient(String id, String stallId, String name, boolean enabled, int sequence,
                List<String> productIds, List<IngredientModifierRef> modifierRefs) {
            this.id = requireText(id, "Ingredient ID", 120);
            this.stallId = requireText(stallId, "Ingredient stall ID", 200);
            this.name = requireText(name, "Ingredient name", 100);
            if (sequence < 1 || sequence > 10_000) {
                throw new IllegalArgumentException("Ingredient sequence is invalid");
            }
            this.enabled = enabled;
            this.sequence = sequence;

            ArrayList<String> products = new ArrayList<String>();
            Set<String> uniqueProducts = new HashSet<String>();
            if (productIds != null) {
                for (String productId : productIds) {
                    String normalized = requireText(productId, "Ingredient product ID", 120);
                    if (!uniqueProducts.add(normalized)) {
                        throw new IllegalArgumentException("Ingredient product IDs must be unique");
                    }
                    products.add(normalized);
                }
            }
            this.productIds = Collections.unmodifiableList(products);

            ArrayList<IngredientModifierRef> modifiers =
                    new ArrayList<IngredientModifierRef>();
            Set<String> uniqueModifiers = new HashSet<String>();
            if (modifierRefs != null) {
                for (IngredientModifierRef reference : modifierRefs) {
                    if (reference == null || !uniqueModifiers.add(reference.key())) {
                        throw new IllegalArgumentException(
                                "Ingredient modifier references must be unique");
                    }
                    modifiers.add(reference);
                }
            }
            this.modifierRefs = Collections.unmodifiableList(modifiers);
        }
    }
}
