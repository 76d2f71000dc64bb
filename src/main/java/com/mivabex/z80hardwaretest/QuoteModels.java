/*
 * Parses variable-price quote request events from JSON into immutable value objects, and toJson
 * writes them back. parseEvents and parseQuoteEvent walk the envelope, the nested quote and its
 * product. A missing, null, wrong-typed, blank, too-long or out-of-range field becomes a
 * JSONException naming its path, such as event.quote.product.name. The value classes repeat the
 * text, range and timestamp checks in their constructors and throw IllegalArgumentException, so
 * directly built objects obey the same rules. Timestamps are kept both as text and as epoch
 * milliseconds from parseRfc3339EpochMillis.
 */
package com.mivabex.z80hardwaretest;

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * Strict validation and construction for variable-price quote events.
 *
 * <p>The event envelope is accepted only when its four top-level fields are
 * present, and the nested quote must carry every required quote field.
 */
public final class QuoteModels {
    public static final String QUOTE_REQUESTED_EVENT_TYPE = "variable_price_quote_requested";
    public static final String ENTER_SELLING_PRICE_ACTION = "enter_selling_price";
    /**
     * Thirty minutes, or 1,800,000 ms: the longest allowed gap from requestedAt to
     * merchantRespondBy.
     */
    public static final long MAX_MERCHANT_RESPONSE_WINDOW_MS = 30L * 60L * 1000L;

    private static final int MAX_EVENT_ID_LENGTH = 256;
    private static final int MAX_QUOTE_ID_LENGTH = 256;
    private static final int MAX_STALL_ID_LENGTH = 128;
    private static final int MAX_CUSTOMER_NAME_LENGTH = 200;
    private static final int MAX_PRODUCT_ID_LENGTH = 256;
    private static final int MAX_TIMESTAMP_LENGTH = 40;
    private static final int MAX_PRODUCT_NAME_LENGTH = 300;
    private static final int MAX_PRODUCT_IMAGE_LENGTH = 2048;
    private static final int MAX_QUANTITY = 20;
    /**
     * Requires an upper-case T, an optional fraction of 1 to 9 digits, and either Z or a signed
     * hh:mm offset. Groups 1 to 6 are the fields, 7 is the fraction, 8 is the sign, and 9 and 10
     * are the offset. The pattern checks only digit counts; value ranges are checked later.
     */
    private static final Pattern RFC3339_PATTERN =
            Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})"
                    + "(?:\\.(\\d{1,9}))?(?:Z|([+-])(\\d{2}):(\\d{2}))");

    private QuoteModels() {}

    /**
     * Malformed JSON text makes the JSONObject constructor throw JSONException before any field is
     * checked.
     */
    public static QuoteEvent parseQuoteEvent(final String json) throws JSONException {
        if (json == null) {
            throw invalid("event", "JSON must not be null");
        }
        return parseQuoteEvent(new JSONObject(json));
    }

    public static QuoteEvent parseQuoteEvent(final JSONObject event) throws JSONException {
        if (event == null) {
            throw invalid("event", "must not be null");
        }
        // Checks run in the order eventId, sequence, type, quote and stop at the first failure.
        final String eventId = requiredText(event, "eventId", "event.eventId", MAX_EVENT_ID_LENGTH);
        // requiredLong accepts 7 or 7.0 but rejects 7.5 and values outside the long range; the
        // result must then be at least 1.
        final long sequence = requiredLong(event, "sequence", "event.sequence");
        if (sequence < 1L) {
            throw invalid("event.sequence", "must be at least 1");
        }
        final String type = requiredText(event, "type", "event.type", 64);
        if (!QUOTE_REQUESTED_EVENT_TYPE.equals(type)) {
            throw invalid("event.type", "must be '" + QUOTE_REQUESTED_EVENT_TYPE + "'");
        }
        final JSONObject quote = requiredObject(event, "quote", "event.quote");
        return new QuoteEvent(eventId, sequence, type, parseQuoteRequest(quote));
    }

    /**
     * Stops at the first invalid element and names its index, such as events[2]. An empty array
     * yields an empty list. The returned list cannot be modified.
     */
    public static List<QuoteEvent> parseEvents(final JSONArray events) throws JSONException {
        if (events == null) {
            throw invalid("events", "must not be null");
        }
        final ArrayList<QuoteEvent> result = new ArrayList<>(events.length());
        for (int index = 0; index < events.length(); index++) {
            final Object value = events.get(index);
            if (!(value instanceof JSONObject)) {
                throw invalid("events[" + index + "]", "must be an object");
            }
            result.add(parseQuoteEvent((JSONObject) value));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The action value and the response window are checked only in the QuoteRequest constructor,
     * so those errors reach the caller as IllegalArgumentException, not JSONException.
     */
    private static QuoteRequest parseQuoteRequest(final JSONObject quote) throws JSONException {
        final String prefix = "event.quote";
        final String id = requiredText(quote, "id", prefix + ".id", MAX_QUOTE_ID_LENGTH);
        final String stallId = requiredText(quote, "stallId", prefix + ".stallId", MAX_STALL_ID_LENGTH);
        final String customerName = requiredText(
                quote, "customerName", prefix + ".customerName", MAX_CUSTOMER_NAME_LENGTH
        );
        final int quantity = requiredInt(quote, "quantity", prefix + ".quantity");
        if (quantity < 1 || quantity > MAX_QUANTITY) {
            throw invalid(prefix + ".quantity", "must be between 1 and " + MAX_QUANTITY);
        }
        final ProductSnapshot product = parseProduct(
                requiredObject(quote, "product", prefix + ".product"), prefix + ".product"
        );
        // Each timestamp is only checked on its own here; QuoteRequest enforces their order and
        // gap.
        final String requestedAt = requiredTimestamp(quote, "requestedAt", prefix + ".requestedAt");
        final String merchantRespondBy = requiredTimestamp(
                quote, "merchantRespondBy", prefix + ".merchantRespondBy"
        );
        final String action = requiredText(quote, "action", prefix + ".action", 64);
        return new QuoteRequest(
                id,
                stallId,
                customerName,
                quantity,
                product,
                requestedAt,
                merchantRespondBy,
                action
        );
    }

    private static ProductSnapshot parseProduct(
            final JSONObject product, final String prefix
    ) throws JSONException {
        return new ProductSnapshot(
                requiredText(product, "id", prefix + ".id", MAX_PRODUCT_ID_LENGTH),
                requiredText(product, "name", prefix + ".name", MAX_PRODUCT_NAME_LENGTH),
                requiredText(product, "image", prefix + ".image", MAX_PRODUCT_IMAGE_LENGTH)
        );
    }

    private static JSONObject requiredObject(
            final JSONObject parent, final String key, final String field
    ) throws JSONException {
        final Object value = requiredValue(parent, key, field);
        if (!(value instanceof JSONObject)) {
            throw invalid(field, "must be an object");
        }
        return (JSONObject) value;
    }

    /**
     * Rejects non-string values, so a JSON number 42 fails instead of being converted. The text is
     * returned trimmed, and a blank or length error from requireText is rethrown as JSONException.
     */
    private static String requiredText(
            final JSONObject object, final String key, final String field, final int maxLength
    ) throws JSONException {
        final Object value = requiredValue(object, key, field);
        if (!(value instanceof String)) {
            throw invalid(field, "must be a string");
        }
        try {
            return requireText((String) value, field, maxLength);
        } catch (IllegalArgumentException error) {
            throw invalid(field, error.getMessage());
        }
    }

    /**
     * The trimmed text must fit 40 characters before its format is checked. The text is returned,
     * not the parsed milliseconds.
     */
    private static String requiredTimestamp(
            final JSONObject object, final String key, final String field
    ) throws JSONException {
        final String value = requiredText(object, key, field, MAX_TIMESTAMP_LENGTH);
        try {
            parseRfc3339EpochMillis(value, field);
            return value;
        } catch (IllegalArgumentException error) {
            throw invalid(field, error.getMessage());
        }
    }

    /**
     * intValueExact accepts 3 and 3.00 but throws for 3.5 or anything beyond the int range, which
     * is reported as a JSONException.
     */
    private static int requiredInt(
            final JSONObject object, final String key, final String field
    ) throws JSONException {
        try {
            return requiredNumber(object, key, field).intValueExact();
        } catch (ArithmeticException error) {
            throw invalid(field, "must be an integer in the supported range");
        }
    }

    private static long requiredLong(
            final JSONObject object, final String key, final String field
    ) throws JSONException {
        try {
            return requiredNumber(object, key, field).longValueExact();
        } catch (ArithmeticException error) {
            throw invalid(field, "must be an integer in the supported range");
        }
    }

    /**
     * Converting through the number's text keeps fractions and huge values exact, so they are
     * detected rather than truncated by a cast. Text BigDecimal cannot parse, such as NaN or
     * Infinity, is reported as non-finite.
     */
    private static BigDecimal requiredNumber(
            final JSONObject object, final String key, final String field
    ) throws JSONException {
        final Object value = requiredValue(object, key, field);
        if (!(value instanceof Number)) {
            throw invalid(field, "must be a JSON number");
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException error) {
            throw invalid(field, "must be a finite JSON number");
        }
    }

    /**
     * A key that is present but holds JSON null counts as missing.
     */
    private static Object requiredValue(
            final JSONObject object, final String key, final String field
    ) throws JSONException {
        if (!object.has(key) || object.isNull(key)) {
            throw invalid(field, "is required and must not be null");
        }
        return object.get(key);
    }

    /**
     * Counterpart of requiredTimestamp for the constructors; it throws IllegalArgumentException
     * instead of JSONException.
     */
    private static String requireTimestamp(final String value, final String field) {
        final String normalized = requireText(value, field, MAX_TIMESTAMP_LENGTH);
        parseRfc3339EpochMillis(normalized, field);
        return normalized;
    }

    /**
     * Reads the calendar fields as UTC, adds the fraction, then subtracts the offset. With
     * "+05:30" the offset is 330 minutes, so 19,800,000 ms are taken away to reach UTC.
     */
    static long parseRfc3339EpochMillis(final String value, final String field) {
        final Matcher match = RFC3339_PATTERN.matcher(value);
        if (!match.matches()) {
            throw new IllegalArgumentException(field + " must be an RFC 3339 timestamp");
        }
        final int year = Integer.parseInt(match.group(1));
        final int month = Integer.parseInt(match.group(2));
        final int day = Integer.parseInt(match.group(3));
        final int hour = Integer.parseInt(match.group(4));
        final int minute = Integer.parseInt(match.group(5));
        final int second = Integer.parseInt(match.group(6));
        int offsetMinutes = 0;
        if (match.group(8) != null) {
            final int offsetHour = Integer.parseInt(match.group(9));
            final int offsetMinute = Integer.parseInt(match.group(10));
            // Offsets stop at 14:00 either way: +14:00 passes, while +14:01 and +15:00 fail. A
            // minute above 59 always fails.
            if (offsetHour > 14 || offsetMinute > 59 || (offsetHour == 14 && offsetMinute != 0)) {
                throw new IllegalArgumentException(field + " has an invalid UTC offset");
            }
            offsetMinutes = offsetHour * 60 + offsetMinute;
            if ("-".equals(match.group(8))) {
                offsetMinutes = -offsetMinutes;
            }
        }

        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // Moving the Gregorian change to the earliest instant makes the calendar proleptic
        // Gregorian, so early dates are not computed with Julian rules.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        // In non-lenient mode, getTimeInMillis throws for out-of-range fields, such as month 13 or
        // day 31 in a 30-day month, instead of rolling them over.
        calendar.setLenient(false);
        // Clears the fields taken from the current time, including milliseconds, so only the
        // parsed values count.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        final long localEpochMs;
        try {
            localEpochMs = calendar.getTimeInMillis();
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(field + " is not a valid timestamp", error);
        }
        int fractionalMs = 0;
        final String fraction = match.group(7);
        if (fraction != null) {
            // Pads to at least three digits and keeps the first three, so ".5" gives 500 ms and
            // ".123456789" gives 123 ms. Finer digits are dropped, not rounded.
            fractionalMs = Integer.parseInt((fraction + "000").substring(0, 3));
        }
        try {
            // Exact arithmetic turns overflow near the ends of the long range into a range error
            // instead of a wrapped value.
            return Math.subtractExact(Math.addExact(localEpochMs, fractionalMs), offsetMinutes * 60_000L);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException(field + " is outside the supported range", error);
        }
    }

    /**
     * Null is treated as blank. The trimmed text must be 1 to maxLength characters.
     */
    private static String requireText(
            final String value, final String field, final int maxLength
    ) {
        final String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " must be a non-blank string");
        }
        if (normalized.length() > maxLength) {
            throw new IllegalArgumentException(field + " must not exceed " + maxLength + " characters");
        }
        return normalized;
    }

    /**
     * Produces messages like "Invalid event.quote.quantity: must be between 1 and 20".
     */
    private static JSONException invalid(final String field, final String message) {
        return new JSONException("Invalid " + field + ": " + message);
    }

    /**
     * Holds one validated event envelope. The constructor checks every field before assigning the
     * remaining ones.
     */
    public static final class QuoteEvent {
        public final String eventId;
        public final long sequence;
        public final String type;
        public final QuoteRequest quote;

        public QuoteEvent(
                final String eventId,
                final long sequence,
                final String type,
                final QuoteRequest quote
        ) {
            this.eventId = requireText(eventId, "eventId", MAX_EVENT_ID_LENGTH);
            if (sequence < 1L) {
                throw new IllegalArgumentException("sequence must be at least 1");
            }
            // type is compared as given, without trimming, so a value with a leading space fails
            // here.
            if (!QUOTE_REQUESTED_EVENT_TYPE.equals(type)) {
                throw new IllegalArgumentException(
                        "type must be '" + QUOTE_REQUESTED_EVENT_TYPE + "'"
                );
            }
            if (quote == null) {
                throw new IllegalArgumentException("quote must not be null");
            }
            this.sequence = sequence;
            this.type = type;
            this.quote = quote;
        }

        /**
         * Uses the same keys that parseQuoteEvent reads.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("eventId", eventId)
                    .put("sequence", sequence)
                    .put("type", type)
                    .put("quote", quote.toJson());
        }
    }

    /**
     * The epoch fields are derived from the timestamp strings and are left out of toJson.
     */
    public static final class QuoteRequest {
        public final String id;
        public final String stallId;
        public final String customerName;
        public final int quantity;
        public final ProductSnapshot product;
        public final String requestedAt;
        public final String merchantRespondBy;
        public final long requestedAtEpochMs;
        public final long merchantRespondByEpochMs;
        public final String action;

        public QuoteRequest(
                final String id,
                final String stallId,
                final String customerName,
                final int quantity,
                final ProductSnapshot product,
                final String requestedAt,
                final String merchantRespondBy,
                final String action
        ) {
            this.id = requireText(id, "quote id", MAX_QUOTE_ID_LENGTH);
            this.stallId = requireText(stallId, "stallId", MAX_STALL_ID_LENGTH);
            this.customerName = requireText(
                    customerName, "customer name", MAX_CUSTOMER_NAME_LENGTH
            );
            if (quantity < 1 || quantity > MAX_QUANTITY) {
                throw new IllegalArgumentException("quantity must be between 1 and " + MAX_QUANTITY);
            }
            if (product == null) {
                throw new IllegalArgumentException("product must not be null");
            }
            this.quantity = quantity;
            this.product = product;
            // Both timestamps are trimmed and format-checked first, so the epoch values below come
            // from the stored text.
            this.requestedAt = requireTimestamp(requestedAt, "requestedAt");
            this.merchantRespondBy = requireTimestamp(
                    merchantRespondBy, "merchantRespondBy"
            );
            this.requestedAtEpochMs = parseRfc3339EpochMillis(
                    this.requestedAt, "requestedAt"
            );
            this.merchantRespondByEpochMs = parseRfc3339EpochMillis(
                    this.merchantRespondBy, "merchantRespondBy"
            );
            // Requested at hh:00:00Z and due at hh:30:00Z gives 1,800,000 ms, which passes. One
            // millisecond more fails, and so do an equal or an earlier due time.
            final long responseWindowMs;
            try {
                responseWindowMs = Math.subtractExact(
                        merchantRespondByEpochMs, requestedAtEpochMs
                );
            } catch (ArithmeticException error) {
                throw new IllegalArgumentException(
                        "merchant response window is invalid", error
                );
            }
            if (responseWindowMs <= 0L || responseWindowMs > MAX_MERCHANT_RESPONSE_WINDOW_MS) {
                throw new IllegalArgumentException(
                        "merchantRespondBy must be after requestedAt and within 30 minutes"
                );
            }
            if (!ENTER_SELLING_PRICE_ACTION.equals(action)) {
                throw new IllegalArgumentException(
                        "action must be '" + ENTER_SELLING_PRICE_ACTION + "'"
                );
            }
            this.action = action;
        }

        /**
         * The deadline instant itself already counts as expired.
         */
        public boolean isExpiredAt(final long nowEpochMs) {
            return nowEpochMs >= merchantRespondByEpochMs;
        }

        /**
         * Emits timestamps as their stored text, so parsing the output gives the same epoch
         * values.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("stallId", stallId)
                    .put("customerName", customerName)
                    .put("quantity", quantity)
                    .put("product", product.toJson())
                    .put("requestedAt", requestedAt)
                    .put("merchantRespondBy", merchantRespondBy)
                    .put("action", action);
        }
    }

    /**
     * The constructor trims each product field and requires it to be non-blank within its length
     * limit.
     */
    public static final class ProductSnapshot {
        public final String id;
        public final String name;
        public final String image;

        public ProductSnapshot(final String id, final String name, final String image) {
            this.id = requireText(id, "product id", MAX_PRODUCT_ID_LENGTH);
            this.name = requireText(name, "product name", MAX_PRODUCT_NAME_LENGTH);
            this.image = requireText(image, "product image", MAX_PRODUCT_IMAGE_LENGTH);
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("image", image);
        }
    }
}
