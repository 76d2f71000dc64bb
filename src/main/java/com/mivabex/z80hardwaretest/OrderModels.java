/*
 * Turns JSON paid-order events into immutable value objects after checking every field, and writes
 * them back to JSON. The parse entry points lead to parsePaidOrderEvent, then parsePaidOrder, then
 * parseOrderItem. Each field is read through a required or optional helper that reports failures
 * as a JSONException naming a dotted path such as event.order.items[0].quantity. The model
 * constructors repeat the same rules with IllegalArgumentException, so objects built by hand hold
 * the same invariants as parsed ones. Decision deadlines are RFC 3339 timestamps that must fall
 * after createdAt and at most 30 minutes later; when a decision is required and no deadline is
 * given, one is derived. No mutable state is shared: each parse or format builds its own calendar.
 */
package com.mivabex.z80hardwaretest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable backend contract models for the order-decision queue.
 *
 * <p>The canonical event envelope is:
 *
 * <pre>{@code
 * {
 *   "eventId": "evt-4429",
 *   "sequence": 4429,
 *   "type": "paid_order",
 *   "order": { ...PaidOrder… }
 * }
 * }</pre>
 *
 * Both {@link #parsePaidOrderEvent(JSONObject)} and
 * {@link #parsePaidOrderEvent(String)} intentionally reject paid-order events
 * whose nested order field is absent or null. Nullable scalar fields such as
 * the order note and collection time must still be present, using null when
 * they carry no value.
 */
public final class OrderModels {

    /** Event type for which every field in this contract is mandatory. */
    public static final String PAID_ORDER_EVENT_TYPE = "paid_order";

    /**
     * Length of the manual-decision window when a paid order omits
     * {@code decisionExpiresAt}, and the latest allowed deadline otherwise.
     */
    static final long MAX_MANUAL_DECISION_WINDOW_MS = 30L * 60L * 1_000L;

    /**
     * Groups 1 to 6 capture the date and time digits, 7 an optional fraction of 1 to 9 digits, 8
     * the whole offset (Z or ±hh:mm), 9 its sign, and 10 and 11 its hour and minute. The pattern
     * fixes digit counts only; ranges are checked after matching. Lowercase t or z and a space
     * separator do not match.
     */
    private static final Pattern RFC3339_TIMESTAMP = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})"
                    + "(?:\\.(\\d{1,9}))?(Z|([+-])(\\d{2}):(\\d{2}))$");

    /**
     * Calendars built with this zone read their fields as wall-clock time at offset zero, so the
     * parsed offset is applied by hand afterwards.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Holder for static parsing helpers and the nested models; never instantiated.
     */
    private OrderModels() {
    }

    /** Parses and validates one canonical paid-order event object. */
    public static OrderEvent parsePaidOrderEvent(JSONObject event) throws JSONException {
        if (event == null) {
            // Checked first so a null argument yields a JSONException, not a NullPointerException
            // from the helpers.
            throw invalid("event", "must not be null");
        }

        // Fields are checked in this order and the first failure is thrown, with a message such as
        // "Invalid event.sequence: must be at least 1".
        String eventId = requiredNonBlankString(event, "eventId", "event.eventId");
        // 4429 and 4429.0 both give 4429. A fractional value such as 4429.5, or one beyond the
        // long range, is rejected.
        long sequence = requiredLong(event, "sequence", "event.sequence");
        if (sequence < 1) {
            throw invalid("event.sequence", "must be at least 1");
        }

        String type = requiredNonBlankString(event, "type", "event.type");
        // The comparison is exact and case-sensitive after trimming, so " paid_order " passes but
        // "Paid_Order" fails, unlike paymentStatus, which ignores case.
        if (!PAID_ORDER_EVENT_TYPE.equals(type)) {
            throw invalid("event.type", "must be 'paid_order'");
        }

        // An absent or JSON-null order fails with "is required and must not be null"; a string or
        // array fails with "must be an object".
        JSONObject order = requiredObject(event, "order", "event.order");
        return new OrderEvent(eventId, sequence, type, parsePaidOrder(order));
    }

    /** Parses and validates one canonical paid-order event JSON string. */
    public static OrderEvent parsePaidOrderEvent(String eventJson) throws JSONException {
        if (eventJson == null) {
            throw invalid("event", "JSON must not be null");
        }
        // Malformed JSON text makes the JSONObject constructor throw JSONException, so every
        // failure from this overload arrives as that one type.
        return parsePaidOrderEvent(new JSONObject(eventJson));
    }

    /**
     * Parses a paid-order event. All paid-order events are deliberately modeled
     * by {@link OrderEvent}; this method exists as the descriptive pair to
     * {@link #parsePaidOrderEvent(JSONObject)}.
     */
    public static OrderEvent parseOrderEvent(JSONObject event) throws JSONException {
        return parsePaidOrderEvent(event);
    }

    /** Parses a paid-order event JSON string as an {@link OrderEvent}. */
    public static OrderEvent parseOrderEvent(String eventJson) throws JSONException {
        return parsePaidOrderEvent(eventJson);
    }

    /**
     * Parses an ordered array of paid-order event objects. Every element must
     * be a canonical non-null paid-order event.
     */
    public static List<OrderEvent> parseEvents(JSONArray eventsJson) throws JSONException {
        if (eventsJson == null) {
            throw invalid("events", "must not be null");
        }

        // Only sizes the list; the loop still checks each element.
        ArrayList<OrderEvent> events = new ArrayList<>(eventsJson.length());
        for (int i = 0; i < eventsJson.length(); i++) {
            // A JSON null element comes back as JSONObject.NULL, which is not a JSONObject, so it
            // is rejected with its index in the path.
            Object value = eventsJson.get(i);
            if (!(value instanceof JSONObject)) {
                throw invalid("events[" + i + "]", "must be an object");
            }
            // The first invalid element aborts the whole batch and no partial list is returned.
            // Errors raised inside the element carry event.* paths, not the array index.
            events.add(parsePaidOrderEvent((JSONObject) value));
        }
        // The backing list is local to this method, so the returned view cannot be changed by
        // anyone.
        return Collections.unmodifiableList(events);
    }

    /**
     * Every path built here starts with the fixed prefix "event.order", whichever public entry
     * point was used.
     */
    private static PaidOrder parsePaidOrder(JSONObject order) throws JSONException {
        String prefix = "event.order";
        String id = requiredNonBlankString(order, "id", prefix + ".id");
        String displayNumber = requiredNonBlankString(
                order, "displayNumber", prefix + ".displayNumber");
        String stallId = requiredNonBlankString(order, "stallId", prefix + ".stallId");
        String stallName = requiredNonBlankString(order, "stallName", prefix + ".stallName");
        String customerName = requiredNonBlankString(
                order, "customerName", prefix + ".customerName");
        String status = requiredNonBlankString(order, "status", prefix + ".status");
        boolean requiresDecision = requiredBoolean(
                order, "requiresDecision", prefix + ".requiresDecision");
        String fulfilmentType = requiredNonBlankString(
                order, "fulfilmentType", prefix + ".fulfilmentType");
        String paymentStatus = requiredNonBlankString(
                order, "paymentStatus", prefix + ".paymentStatus");
        // Case is ignored, so "PAID" passes and is stored exactly as sent (trimmed), not
        // lower-cased.
        if (!"paid".equalsIgnoreCase(paymentStatus)) {
            throw invalid(prefix + ".paymentStatus", "must be 'paid' for a paid-order event");
        }
        // Only non-blankness is checked here; the timestamp format is checked further down, and
        // only when a decision deadline applies.
        String createdAt = requiredNonBlankString(order, "createdAt", prefix + ".createdAt");
        // The key must be present. JSON null, an empty string and whitespace all become null.
        String collectionAt = requiredNullableString(
                order, "collectionAt", prefix + ".collectionAt");
        // Zero is allowed; only a negative sign is rejected.
        BigDecimal total = requiredMoney(order, "total", prefix + ".total");
        boolean cutleryRequested = requiredBoolean(
                order, "cutleryRequested", prefix + ".cutleryRequested");
        String orderNote = requiredNullableString(order, "orderNote", prefix + ".orderNote");
        // Absent and null both give null here, but a blank string is rejected instead of being
        // treated as missing. The format is checked later.
        String decisionExpiresAt = optionalDecisionExpiryString(
                order, "decisionExpiresAt", prefix + ".decisionExpiresAt");

        // createdAt is only checked as a timestamp when a decision deadline
        // applies; its own errors are reported before deadline errors.
        if (requiresDecision || decisionExpiresAt != null) {
            try {
                // The result is discarded. The call only validates createdAt, so that a bad
                // createdAt is reported under its own path before validatedDecisionExpiry parses
                // it again.
                parseRfc3339EpochMs(createdAt, "createdAt");
            } catch (IllegalArgumentException exception) {
                // Turns the parser's IllegalArgumentException into a JSONException with the field
                // path, for example "Invalid event.order.createdAt: contains an invalid calendar
                // date".
                throw invalid(prefix + ".createdAt", exception.getMessage());
            }
            try {
                // Reassigned so PaidOrder receives either the trimmed supplied deadline or a
                // derived one. For example, createdAt at …T12:00:00Z with requiresDecision true
                // and no deadline becomes …T12:30:00.000Z.
                decisionExpiresAt = validatedDecisionExpiry(
                        createdAt, requiresDecision, decisionExpiresAt);
            } catch (IllegalArgumentException exception) {
                // Covers a deadline that is unparseable, not after createdAt, or more than 30
                // minutes after it.
                throw invalid(prefix + ".decisionExpiresAt", exception.getMessage());
            }
        }

        JSONArray itemsJson = requiredArray(order, "items", prefix + ".items");
        // An empty basket is rejected here; only a missing, null or non-array value is caught by
        // requiredArray.
        if (itemsJson.length() == 0) {
            throw invalid(prefix + ".items", "must contain at least one item");
        }

        ArrayList<OrderItem> items = new ArrayList<>(itemsJson.length());
        for (int i = 0; i < itemsJson.length(); i++) {
            // A null or primitive element fails with its indexed path, for example
            // event.order.items[2].
            Object rawItem = itemsJson.get(i);
            if (!(rawItem instanceof JSONObject)) {
                throw invalid(prefix + ".items[" + i + "]", "must be an object");
            }
            // The index goes into the prefix so nested errors point at the exact line, such as
            // event.order.items[0].unitPrice.
            items.add(parseOrderItem((JSONObject) rawItem, prefix + ".items[" + i + "]"));
        }

        // deliveryAddress may be omitted. When present it follows the same
        // wire semantics as other nullable text.
        String deliveryAddress = optionalNullableString(
                order, "deliveryAddress", prefix + ".deliveryAddress");

        // The constructor runs the same checks again. A derived deadline passes that second check
        // because it equals createdAt plus the window exactly, and only values strictly greater
        // are refused.
        return new PaidOrder(
                id, displayNumber, stallId, stallName, customerName, status,
                requiresDecision, fulfilmentType, paymentStatus, createdAt,
                collectionAt, total, cutleryRequested, orderNote, deliveryAddress,
                decisionExpiresAt, items);
    }

    /**
     * Receives the indexed prefix so every message names the failing line.
     */
    private static OrderItem parseOrderItem(JSONObject item, String prefix)
            throws JSONException {
        String menuItemId = requiredNonBlankString(item, "menuItemId", prefix + ".menuItemId");
        String name = requiredNonBlankString(item, "name", prefix + ".name");
        // 2 and 2.0 are accepted; 2.5 or 3000000000 fail in requiredInt, and 0 or negatives fail
        // just below.
        int quantity = requiredInt(item, "quantity", prefix + ".quantity");
        if (quantity < 1) {
            throw invalid(prefix + ".quantity", "must be at least 1");
        }
        BigDecimal unitPrice = requiredMoney(item, "unitPrice", prefix + ".unitPrice");

        // The key is required, but unlike items an empty array is allowed.
        JSONArray optionsJson = requiredArray(item, "options", prefix + ".options");
        ArrayList<String> options = new ArrayList<>(optionsJson.length());
        for (int i = 0; i < optionsJson.length(); i++) {
            Object raw = optionsJson.get(i);
            // Numbers and other non-strings are rejected rather than converted. Each accepted
            // option is stored trimmed.
            if (!(raw instanceof String) || ((String) raw).trim().isEmpty()) {
                throw invalid(prefix + ".options[" + i + "]", "must be a non-blank string");
            }
            options.add(((String) raw).trim());
        }

        // The key must be present even when the line has no note; blank text becomes null.
        String itemNote = requiredNullableString(item, "itemNote", prefix + ".itemNote");
        return new OrderItem(menuItemId, name, quantity, unitPrice, options, itemNote);
    }

    /**
     * Separates a missing value (reported by requiredValue) from a value of the wrong type.
     */
    private static JSONObject requiredObject(JSONObject json, String key, String path)
            throws JSONException {
        Object value = requiredValue(json, key, path);
        if (!(value instanceof JSONObject)) {
            throw invalid(path, "must be an object");
        }
        return (JSONObject) value;
    }

    /**
     * Same two-step check as requiredObject, for arrays.
     */
    private static JSONArray requiredArray(JSONObject json, String key, String path)
            throws JSONException {
        Object value = requiredValue(json, key, path);
        if (!(value instanceof JSONArray)) {
            throw invalid(path, "must be an array");
        }
        return (JSONArray) value;
    }

    /**
     * Returns the trimmed text, so " A1 " becomes "A1". A JSON number such as 42 is rejected, not
     * turned into a string.
     */
    private static String requiredNonBlankString(JSONObject json, String key, String path)
            throws JSONException {
        Object value = requiredValue(json, key, path);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw invalid(path, "must be a non-blank string");
        }
        return ((String) value).trim();
    }

    /**
     * There are three outcomes: a missing key throws, JSON null returns null, and a string is
     * normalised so blank text also returns null.
     */
    private static String requiredNullableString(JSONObject json, String key, String path)
            throws JSONException {
        if (!json.has(key)) {
            throw invalid(path, "is required (use null when absent)");
        }
        if (json.isNull(key)) {
            return null;
        }
        Object value = json.get(key);
        if (!(value instanceof String)) {
            throw invalid(path, "must be a string or null");
        }
        return normalizeNullable((String) value);
    }

    /**
     * Unlike requiredNullableString, a missing key is accepted and treated like JSON null.
     */
    private static String optionalNullableString(JSONObject json, String key, String path)
            throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.get(key);
        if (!(value instanceof String)) {
            throw invalid(path, "must be a string or null");
        }
        return normalizeNullable((String) value);
    }

    /**
     * Checks type and non-blankness only; the timestamp itself is parsed in
     * validatedDecisionExpiry.
     */
    private static String optionalDecisionExpiryString(
            JSONObject json, String key, String path) throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.get(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw invalid(path, "must be a non-blank RFC 3339 string or null");
        }
        return ((String) value).trim();
    }

    /**
     * Only JSON true or false literals pass; the string "true" or the number 1 is rejected.
     */
    private static boolean requiredBoolean(JSONObject json, String key, String path)
            throws JSONException {
        Object value = requiredValue(json, key, path);
        if (!(value instanceof Boolean)) {
            throw invalid(path, "must be a boolean");
        }
        return (boolean) value;
    }

    /**
     * intValueExact refuses any nonzero fraction or a value outside int. For example, 1e10 hits
     * the catch below.
     */
    private static int requiredInt(JSONObject json, String key, String path)
            throws JSONException {
        BigDecimal number = requiredNumber(json, key, path);
        try {
            return number.intValueExact();
        } catch (ArithmeticException exception) {
            throw invalid(path, "must be an integer in the supported range");
        }
    }

    /**
     * Same as requiredInt with the long range; used for the event sequence.
     */
    private static long requiredLong(JSONObject json, String key, String path)
            throws JSONException {
        BigDecimal number = requiredNumber(json, key, path);
        try {
            return number.longValueExact();
        } catch (ArithmeticException exception) {
            throw invalid(path, "must be an integer in the supported range");
        }
    }

    /**
     * There is no upper bound and no limit on decimal places; only negatives are refused.
     */
    private static BigDecimal requiredMoney(JSONObject json, String key, String path)
            throws JSONException {
        BigDecimal value = requiredNumber(json, key, path);
        if (value.signum() < 0) {
            throw invalid(path, "must not be negative");
        }
        return value;
    }

    /**
     * Every numeric field goes through here, so each one becomes a BigDecimal before any range
     * check.
     */
    private static BigDecimal requiredNumber(JSONObject json, String key, String path)
            throws JSONException {
        Object value = requiredValue(json, key, path);
        if (!(value instanceof Number)) {
            throw invalid(path, "must be a JSON number");
        }
        try {
            // Built from the decimal text so prices avoid binary
            // floating-point rounding.
            return new BigDecimal(value.toString());
        } catch (NumberFormatException exception) {
            throw invalid(path, "must be a finite JSON number");
        }
    }

    /**
     * An absent key and an explicit JSON null give the same message. Every required reader except
     * requiredNullableString builds on this method.
     */
    private static Object requiredValue(JSONObject json, String key, String path)
            throws JSONException {
        if (!json.has(key) || json.isNull(key)) {
            throw invalid(path, "is required and must not be null");
        }
        return json.get(key);
    }

    /**
     * Validates and parses an RFC 3339 / ISO-8601 timestamp with an explicit
     * UTC offset.
     */
    static long parseDecisionExpiryEpochMs(String value) {
        // Uses the field name decisionExpiresAt in the blank-input message; otherwise the rules
        // are the same as for createdAt.
        return parseRfc3339EpochMs(value, "decisionExpiresAt");
    }

    /**
     * Matches the pattern, checks field ranges, lets a strict proleptic UTC calendar reject
     * impossible dates, then removes the offset to get milliseconds since the epoch.
     */
    private static long parseRfc3339EpochMs(String value, String field) {
        // Surrounding whitespace is trimmed away before matching.
        String text = requireNonBlank(value, field);
        Matcher matcher = RFC3339_TIMESTAMP.matcher(text);
        // matches() needs the whole text to fit, so a timestamp without an offset, or with a space
        // instead of T, fails.
        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "must be an RFC 3339 timestamp with an explicit UTC offset");
        }

        // Each group is all digits and at most four long, so these parses fit in an int.
        int year = parseTimestampPart(matcher.group(1), "year");
        int month = parseTimestampPart(matcher.group(2), "month");
        int day = parseTimestampPart(matcher.group(3), "day");
        int hour = parseTimestampPart(matcher.group(4), "hour");
        int minute = parseTimestampPart(matcher.group(5), "minute");
        int second = parseTimestampPart(matcher.group(6), "second");

        // The GregorianCalendar below is given a proleptic switch date, so
        // years before 1582 use the same proleptic Gregorian arithmetic that
        // RFC 3339 assumes.
        if (year < 1 || month < 1 || month > 12 || day < 1 || day > 31
                || hour > 23 || minute > 59 || second > 59) {
            // Rejects, for example, hour 24, second 60 and year 0000. Day 31 in a 30-day month
            // passes this check and is caught later by the strict calendar.
            throw new IllegalArgumentException("contains an out-of-range date or time");
        }

        String fraction = matcher.group(7);
        int milliseconds = 0;
        // The fraction is padded and cut to three digits: ".5" becomes "5000", then "500", which
        // is 500 ms. ".123456789" gives 123, truncated, not rounded.
        if (fraction != null) {
            // Accept fractions of any length, but retain millisecond precision.
            milliseconds = parseTimestampPart((fraction + "000").substring(0, 3), "fraction");
        }

        String offsetText = matcher.group(8);
        int offsetMinutes = 0;
        // Group 8 holds either Z or a signed offset; "-00:00" ends up as 0, the same as Z.
        if (!"Z".equals(offsetText)) {
            int offsetHour = parseTimestampPart(matcher.group(10), "offset hour");
            int offsetMinute = parseTimestampPart(matcher.group(11), "offset minute");
            // Offsets up to ±14:00 are allowed, so "+14:30", "+15:00" and a minute of 60 are all
            // rejected.
            if (offsetHour > 14 || offsetMinute > 59
                    || (offsetHour == 14 && offsetMinute != 0)) {
                throw new IllegalArgumentException("contains an invalid UTC offset");
            }
            // "+05:30" gives 330 minutes; "-03:00" gives -180 after the sign flip.
            offsetMinutes = offsetHour * 60 + offsetMinute;
            if ("-".equals(matcher.group(9))) {
                offsetMinutes = -offsetMinutes;
            }
        }

        // The zone is UTC so the fields below are read as time at offset zero.
        GregorianCalendar calendar = new GregorianCalendar(UTC, Locale.US);
        // Moving the Julian-to-Gregorian switch to the earliest instant makes every year use
        // Gregorian rules.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        // In strict mode an invalid combination throws when the time is computed, instead of
        // rolling over (April 31 would otherwise become May 1).
        calendar.setLenient(false);
        // Clears the current-time values filled in at construction, so only the fields set below
        // decide the instant.
        calendar.clear();
        // Fixing the era makes YEAR count years AD.
        calendar.set(Calendar.ERA, GregorianCalendar.AD);
        calendar.set(Calendar.YEAR, year);
        // Calendar months start at zero, so "03" (March) is stored as 2.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milliseconds);

        long localEpochMs;
        try {
            // Computing the time is what triggers the strict validation.
            localEpochMs = calendar.getTimeInMillis();
        } catch (IllegalArgumentException exception) {
            // Covers combinations such as 2026-02-29 and 2026-04-31.
            throw new IllegalArgumentException("contains an invalid calendar date", exception);
        }
        // Local 10:00 at +02:00 gives 08:00Z; at -03:00 it gives 13:00Z. The long literal keeps
        // the multiplication from overflowing int.
        long epochMs = localEpochMs - offsetMinutes * 60_000L;
        // The epoch instant itself is also refused. Because valid results are always positive,
        // PaidOrder can use 0 to mean "no deadline".
        if (epochMs <= 0L) {
            throw new IllegalArgumentException("must resolve to a time after the Unix epoch");
        }
        return epochMs;
    }

    /**
     * Shared by the parser and the PaidOrder constructor, so both apply the same deadline rules.
     */
    private static String validatedDecisionExpiry(
            String createdAt, boolean requiresDecision, String decisionExpiresAt) {
        // Blank text is treated as no deadline. The parser already rejects blank text, but direct
        // constructor callers may pass it.
        String suppliedExpiresAt = normalizeNullable(decisionExpiresAt);
        if (!requiresDecision && suppliedExpiresAt == null) {
            // With no decision required and no deadline given, createdAt is never parsed, so any
            // non-blank text is accepted for it.
            return null;
        }

        // Failures here surface as IllegalArgumentException; the parser maps them to the deadline
        // path.
        long createdAtMs = parseRfc3339EpochMs(createdAt, "createdAt");
        // The window is 30 × 60 × 1000 = 1,800,000 ms.
        long maximumExpiresAtMs = createdAtMs + MAX_MANUAL_DECISION_WINDOW_MS;
        if (suppliedExpiresAt == null) {
            // A manual order without an explicit deadline gets the maximum
            // decision window after createdAt.
            return formatRfc3339Utc(maximumExpiresAtMs);
        }

        long expiresAtMs = parseDecisionExpiryEpochMs(suppliedExpiresAt);
        // A deadline equal to createdAt is refused.
        if (expiresAtMs <= createdAtMs) {
            throw new IllegalArgumentException("must be after createdAt");
        }
        // The upper bound is inclusive: exactly 30:00.000 after createdAt passes, 30:00.001 fails.
        if (expiresAtMs > maximumExpiresAtMs) {
            throw new IllegalArgumentException(
                    "must be no more than 30 minutes after createdAt");
        }
        // The supplied text is returned as given (trimmed), keeping its original offset; it is not
        // rewritten in UTC.
        return suppliedExpiresAt;
    }

    /**
     * The output always ends in Z with three fraction digits, a form parseRfc3339EpochMs accepts,
     * so derived deadlines parse back to the same milliseconds.
     */
    private static String formatRfc3339Utc(long epochMs) {
        GregorianCalendar calendar = new GregorianCalendar(UTC, Locale.US);
        // Uses the same proleptic setting as parsing, so formatting and parsing agree for every
        // year.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setTimeInMillis(epochMs);
        int year = calendar.get(Calendar.YEAR);
        // A BC or five-digit year could not be written as the four-digit year the pattern
        // requires, so it is refused here.
        if (calendar.get(Calendar.ERA) != GregorianCalendar.AD || year > 9999) {
            throw new IllegalArgumentException("derived deadline is outside the supported range");
        }
        // An instant at twelve-thirty UTC with 7 ms formats as …T12:30:00.007Z.
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                year,
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    /**
     * Wraps the number error in IllegalArgumentException so parsers report every failure as that
     * single type, with a label.
     */
    private static int parseTimestampPart(String value, String label) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("contains an invalid " + label, exception);
        }
    }

    /**
     * Used by the model constructors; the message starts with the field name, and the result is
     * trimmed.
     */
    private static String requireNonBlank(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must be a non-blank string");
        }
        return value.trim();
    }

    /**
     * Zero passes; only null or a negative sign fails.
     */
    private static BigDecimal requireNonNegative(BigDecimal value, String field) {
        if (value == null || value.signum() < 0) {
            throw new IllegalArgumentException(field + " must not be null or negative");
        }
        return value;
    }

    /**
     * " x " becomes "x", while "" and "   " become null, so blank and missing values look the same
     * downstream.
     */
    private static String normalizeNullable(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static Object jsonNullable(String value) {
        // org.json drops a key that is put with a Java null, so JSONObject.NULL keeps the key
        // present. Keys the parser requires to be present, such as orderNote, therefore survive
        // serialisation.
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * Returns rather than throws so callers can write throw invalid(...). Messages read "Invalid
     * <path>: <reason>".
     */
    private static JSONException invalid(String path, String reason) {
        return new JSONException("Invalid " + path + ": " + reason);
    }

    // ───────────────────────────── Models ──────────────────────────────

    /** Canonical envelope wrapping one id, one ordered sequence, and one order. */
    public static final class OrderEvent {
        public final String eventId;
        public final long sequence;
        public final String type;
        public final PaidOrder order;

        /**
         * Repeats the parser's envelope checks so a hand-built event holds the same rules; the
         * eventId is stored trimmed.
         */
        public OrderEvent(String eventId, long sequence, String type, PaidOrder order) {
            this.eventId = requireNonBlank(eventId, "eventId");
            if (sequence < 1) {
                throw new IllegalArgumentException("sequence must be at least 1");
            }
            // The type is compared exactly without trimming here, unlike eventId.
            if (!PAID_ORDER_EVENT_TYPE.equals(type)) {
                throw new IllegalArgumentException("type must be 'paid_order'");
            }
            if (order == null) {
                throw new IllegalArgumentException("order must not be null");
            }
            this.sequence = sequence;
            this.type = type;
            this.order = order;
        }

        /**
         * The output has the same envelope shape the parser expects, with the order nested by
         * PaidOrder.toJson.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("eventId", eventId)
                    .put("sequence", sequence)
                    .put("type", type)
                    .put("order", order.toJson());
        }
    }

    /** Complete paid order displayed with its itemised basket. */
    public static final class PaidOrder {
        public final String id;
        public final String displayNumber;
        public final String stallId;
        public final String stallName;
        public final String customerName;
        public final String status;
        public final boolean requiresDecision;
        public final String fulfilmentType;
        public final String paymentStatus;
        /**
         * Stored as trimmed text; parsed as a timestamp only when a deadline applies.
         */
        public final String createdAt;
        /** Nullable for orders with no requested collection time. */
        public final String collectionAt;
        public final BigDecimal total;
        public final boolean cutleryRequested;
        /** Nullable when the customer left no order-level note. */
        public final String orderNote;
        /** Nullable optional delivery address. */
        public final String deliveryAddress;
        /** Nullable when absent and no manual decision is required. */
        public final String decisionExpiresAt;
        /** Validated deadline, or zero when the order has none. */
        public final long decisionExpiresAtEpochMs;
        /**
         * An unmodifiable copy made in the constructor, so later changes to the caller's list do
         * not reach this order.
         */
        public final List<OrderItem> items;

        public PaidOrder(
                String id,
                String displayNumber,
                String stallId,
                String stallName,
                String customerName,
                String status,
                boolean requiresDecision,
                String fulfilmentType,
                String paymentStatus,
                String createdAt,
                String collectionAt,
                BigDecimal total,
                boolean cutleryRequested,
                String orderNote,
                List<OrderItem> items) {
            // decisionExpiresAt is passed as null, but when requiresDecision is true the full
            // constructor still derives createdAt plus 30 minutes, so createdAt must then be a
            // valid timestamp.
            this(id, displayNumber, stallId, stallName, customerName, status,
                    requiresDecision, fulfilmentType, paymentStatus, createdAt,
                    collectionAt, total, cutleryRequested, orderNote,
                    /* deliveryAddress */ null,
                    /* decisionExpiresAt */ null, items);
        }

        /**
         * Order with an optional {@code deliveryAddress}; {@code null} means
         * no address was supplied.
         */
        public PaidOrder(
                String id,
                String displayNumber,
                String stallId,
                String stallName,
                String customerName,
                String status,
                boolean requiresDecision,
                String fulfilmentType,
                String paymentStatus,
                String createdAt,
                String collectionAt,
                BigDecimal total,
                boolean cutleryRequested,
                String orderNote,
                String deliveryAddress,
                List<OrderItem> items) {
            // Same delegation as above, but with a delivery address.
            this(id, displayNumber, stallId, stallName, customerName, status,
                    requiresDecision, fulfilmentType, paymentStatus, createdAt,
                    collectionAt, total, cutleryRequested, orderNote,
                    deliveryAddress, /* decisionExpiresAt */ null, items);
        }

        public PaidOrder(
                String id,
                String displayNumber,
                String stallId,
                String stallName,
                String customerName,
                String status,
                boolean requiresDecision,
                String fulfilmentType,
                String paymentStatus,
                String createdAt,
                String collectionAt,
                BigDecimal total,
                boolean cutleryRequested,
                String orderNote,
                String deliveryAddress,
                String decisionExpiresAt,
                List<OrderItem> items) {
            this.id = requireNonBlank(id, "id");
            this.displayNumber = requireNonBlank(displayNumber, "displayNumber");
            this.stallId = requireNonBlank(stallId, "stallId");
            this.stallName = requireNonBlank(stallName, "stallName");
            this.customerName = requireNonBlank(customerName, "customerName");
            this.status = requireNonBlank(status, "status");
            this.requiresDecision = requiresDecision;
            this.fulfilmentType = requireNonBlank(fulfilmentType, "fulfilmentType");
            this.paymentStatus = requireNonBlank(paymentStatus, "paymentStatus");
            // Checked after trimming and with case ignored, like the parser.
            if (!"paid".equalsIgnoreCase(this.paymentStatus)) {
                throw new IllegalArgumentException("paymentStatus must be 'paid'");
            }
            this.createdAt = requireNonBlank(createdAt, "createdAt");
            this.collectionAt = normalizeNullable(collectionAt);
            this.total = requireNonNegative(total, "total");
            this.cutleryRequested = cutleryRequested;
            this.orderNote = normalizeNullable(orderNote);
            this.deliveryAddress = normalizeNullable(deliveryAddress);
            // Runs after createdAt and requiresDecision are assigned, because it reads the
            // normalised values. It either keeps the supplied deadline, derives one, or stores
            // null.
            this.decisionExpiresAt = validatedDecisionExpiry(
                    this.createdAt, this.requiresDecision, decisionExpiresAt);
            // Parsing the stored string again caches the deadline as milliseconds; 0 stands for
            // none, which a valid deadline can never equal.
            this.decisionExpiresAtEpochMs = this.decisionExpiresAt == null
                    ? 0L : parseDecisionExpiryEpochMs(this.decisionExpiresAt);
            if (items == null || items.isEmpty()) {
                throw new IllegalArgumentException("items must contain at least one item");
            }
            // A null element is rejected here; the elements themselves are immutable OrderItem
            // instances.
            ArrayList<OrderItem> copy = new ArrayList<>(items.size());
            for (OrderItem item : items) {
                if (item == null) {
                    throw new IllegalArgumentException("items must not contain null");
                }
                copy.add(item);
            }
            this.items = Collections.unmodifiableList(copy);
        }

        /** True when this order has a validated decision deadline. */
        public boolean hasDecisionDeadline() {
            // Relies on parsed deadlines always being positive, so 0 cannot be mistaken for a real
            // deadline.
            return decisionExpiresAtEpochMs > 0L;
        }

        /**
         * Returns whether {@code nowEpochMs} has reached {@code decisionExpiresAt}.
         * Orders without a validated deadline never expire by time.
         */
        public boolean isDecisionExpiredAt(long nowEpochMs) {
            // A negative clock value is refused rather than reported as not expired.
            if (nowEpochMs < 0) {
                throw new IllegalArgumentException("nowEpochMs must not be negative");
            }
            // The boundary counts as expired: with a deadline at 1,800,000, a now of 1,799,999
            // gives false and 1,800,000 gives true. Orders without a deadline give false for every
            // now.
            return hasDecisionDeadline() && nowEpochMs >= decisionExpiresAtEpochMs;
        }

        public JSONObject toJson() throws JSONException {
            // Items are written in their stored order.
            JSONArray itemsJson = new JSONArray();
            for (OrderItem item : items) {
                itemsJson.put(item.toJson());
            }
            // Every key is written, nullable ones as JSON null and an absent delivery address as
            // null, which the parser accepts. A derived deadline is written explicitly, so parsing
            // the output again gives the same deadline.
            return new JSONObject()
                    .put("id", id)
                    .put("displayNumber", displayNumber)
                    .put("stallId", stallId)
                    .put("stallName", stallName)
                    .put("customerName", customerName)
                    .put("status", status)
                    .put("requiresDecision", requiresDecision)
                    .put("fulfilmentType", fulfilmentType)
                    .put("paymentStatus", paymentStatus)
                    .put("createdAt", createdAt)
                    .put("collectionAt", jsonNullable(collectionAt))
                    .put("total", total)
                    .put("cutleryRequested", cutleryRequested)
                    .put("orderNote", jsonNullable(orderNote))
                    .put("deliveryAddress", jsonNullable(deliveryAddress))
                    .put("decisionExpiresAt", jsonNullable(decisionExpiresAt))
                    .put("items", itemsJson);
        }
    }

    /** One itemised paid-order line. */
    public static final class OrderItem {
        public final String menuItemId;
        public final String name;
        public final int quantity;
        public final BigDecimal unitPrice;
        public final List<String> options;
        /** Nullable when this line has no note. */
        public final String itemNote;

        /**
         * Applies the same line-item rules as parseOrderItem, so direct construction cannot create
         * an invalid line.
         */
        public OrderItem(
                String menuItemId,
                String name,
                int quantity,
                BigDecimal unitPrice,
                List<String> options,
                String itemNote) {
            this.menuItemId = requireNonBlank(menuItemId, "menuItemId");
            this.name = requireNonBlank(name, "name");
            if (quantity < 1) {
                throw new IllegalArgumentException("quantity must be at least 1");
            }
            this.quantity = quantity;
            // Zero passes; null or negative throws.
            this.unitPrice = requireNonNegative(unitPrice, "unitPrice");
            // Null is refused, but an empty list is allowed, matching the parser.
            if (options == null) {
                throw new IllegalArgumentException("options must not be null");
            }
            ArrayList<String> copy = new ArrayList<>(options.size());
            for (String option : options) {
                // Each option is trimmed; a null or blank option throws, so the stored list never
                // holds blanks.
                copy.add(requireNonBlank(option, "option"));
            }
            this.options = Collections.unmodifiableList(copy);
            // A blank note is stored as null.
            this.itemNote = normalizeNullable(itemNote);
        }

        public JSONObject toJson() throws JSONException {
            JSONArray optionsJson = new JSONArray();
            for (String option : options) {
                optionsJson.put(option);
            }
            // unitPrice is put as its BigDecimal and itemNote as JSON null when empty, so the
            // parser's required itemNote key is always present.
            return new JSONObject()
                    .put("menuItemId", menuItemId)
                    .put("name", name)
                    .put("quantity", quantity)
                    .put("unitPrice", unitPrice)
                    .put("options", optionsJson)
                    .put("itemNote", jsonNullable(itemNote));
        }
    }
}
