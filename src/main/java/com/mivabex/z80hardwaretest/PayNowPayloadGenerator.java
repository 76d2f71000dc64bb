/*
 * Builds and checks PayNow QR payloads as EMVCo-style tag-length-value strings, along with the
 * outlet, merchant and payment references they carry. A caller resolves an outlet reference,
 * either configured or derived by hashing the device serial and stall ID. It turns that into a
 * payment reference snapped to a 15-second window and passes it to buildQrPayload. buildQrPayload
 * nests TLV groups and appends a CRC-16 over everything before the checksum digits.
 * validateQrPayload walks the same structure back through parseTlv, checking fixed tag values, the
 * CRC and that the bill reference equals the expected one. All methods are static and keep no
 * state, and every rejection is an IllegalArgumentException.
 */
package com.mivabex.z80hardwaretest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds and validates PayNow EMVCo QR payloads and their references.
 *
 * <p>The additional-data bill reference tag carries the complete {@code H-SG-} payment reference so
 * validation can compare it with the expected value.
 */
public final class PayNowPayloadGenerator {
    /**
     * Matched after trimming and upper-casing, so "auto" or " Auto " also selects the derived
     * reference.
     */
    public static final String AUTO_OUTLET_REFERENCE = "AUTO";
    public static final String DEFAULT_OUTLET_REFERENCE = "00";
    public static final int UEN_MAX_LENGTH = 13;
    /**
     * Also the exact length of every derived reference; payment references need at least three of
     * these characters, two for the centre and the rest for the stall.
     */
    public static final int OUTLET_REFERENCE_MAX_LENGTH = 8;
    /**
     * Reached exactly with a six-character stall: 5 prefix + 2 centre + 1 dot + 6 stall + 1 dash +
     * 10 digits = 25.
     */
    public static final int PAYMENT_REFERENCE_MAX_LENGTH = 25;
    public static final int MERCHANT_REFERENCE_MAX_LENGTH = 64;
    /**
     * Payloads must be strictly shorter than this many UTF-8 bytes, so 511 is the largest
     * accepted.
     */
    public static final int QR_PAYLOAD_BUFFER_SIZE = 512;

    private static final String PAYLOAD_FORMAT_INDICATOR = "01";
    private static final String DYNAMIC_POINT_OF_INITIATION = "12";
    private static final String PAYNOW_GUI = "SG.PAYNOW";
    private static final String UEN_PROXY_TYPE = "2";
    private static final String EDITABLE_AMOUNT = "1";
    private static final String MERCHANT_CATEGORY_CODE = "0000";
    private static final String SINGAPORE_DOLLAR = "702";
    private static final String SINGAPORE_COUNTRY_CODE = "SG";
    private static final String PAYMENT_REFERENCE_PREFIX = "H-SG-";
    private static final long QR_REFRESH_INTERVAL_MS = 15000L;
    /**
     * There are 32 symbols, one per 5-bit value, and each is an uppercase letter or digit, so
     * derived references pass isValidOutletReference.
     */
    private static final char[] CROCKFORD_BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    /**
     * Hashed ahead of the identities, so these digests differ from a SHA-256 of the same framed
     * identities without this prefix.
     */
    private static final String AUTO_HASH_DOMAIN = "Z80-PAYNOW-OUTLET-V1";

    private PayNowPayloadGenerator() {}

    public static boolean isValidUen(String value) {
        return isUppercaseAlphanumeric(value, UEN_MAX_LENGTH);
    }

    public static boolean isValidOutletReference(String value) {
        return isUppercaseAlphanumeric(value, OUTLET_REFERENCE_MAX_LENGTH);
    }

    public static boolean isValidPaymentReference(String value) {
        // Accepts H-SG-, two centre characters, a dot, one to six stall characters, a dash and
        // exactly ten digits, e.g. H-SG-01.A23-1699999995; null returns false instead of throwing.
        return value != null
                && value.length() <= PAYMENT_REFERENCE_MAX_LENGTH
                && value.matches("^" + PAYMENT_REFERENCE_PREFIX + "[A-Z0-9]{2}\\.[A-Z0-9]{1,6}-[0-9]{10}$");
    }

    /**
     * Resolves the configured outlet reference for payload generation.
     *
     * @param configuredReference configured centre/stall number, or {@code AUTO} to derive one
     * @param deviceSerial device identity used for {@code AUTO}
     * @param stallId stall identifier used for {@code AUTO}
     */
    public static String resolveOutletReference(String configuredReference, String deviceSerial, String stallId) {
        // Null becomes empty, which then fails validation and throws; other input is trimmed and
        // upper-cased with the root locale so the result does not depend on the default locale.
        String normalizedReference = configuredReference == null
                ? ""
                : configuredReference.trim().toUpperCase(Locale.ROOT);
        if (AUTO_OUTLET_REFERENCE.equals(normalizedReference)) {
            return deriveAutoOutletReference(deviceSerial, stallId);
        }
        // A configured value is returned in its normalized form, so " 0a12 " yields "0A12".
        requireValidOutletReference(normalizedReference);
        return normalizedReference;
    }

    /**
     * Derives a deterministic eight-character Crockford Base32 reference from the device serial
     * and stall ID. The identities are length-framed before hashing so adjacent fields cannot be
     * confused by concatenation.
     */
    public static String deriveAutoOutletReference(String deviceSerial, String stallId) {
        // Both identities are trimmed and must be non-empty, free of control characters and at
        // most 1024 UTF-8 bytes.
        byte[] serialBytes = requireHashIdentity(deviceSerial, "Device serial");
        byte[] stallBytes = requireHashIdentity(stallId, "Stall ID");
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is not available", impossible);
        }
        digest.update(AUTO_HASH_DOMAIN.getBytes(StandardCharsets.US_ASCII));
        // Each identity is preceded by its length as four big-endian bytes, so serial "AB" with
        // stall "C" hashes differently from serial "A" with stall "BC".
        updateLength(digest, serialBytes.length);
        digest.update(serialBytes);
        updateLength(digest, stallBytes.length);
        digest.update(stallBytes);
        byte[] hash = digest.digest();

        // Reads the first 40 bits of the 32-byte hash, most-significant bit first, as eight 5-bit
        // groups; group 1, for example, takes the low three bits of hash[0] and the top two bits
        // of hash[1].
        StringBuilder reference = new StringBuilder(OUTLET_REFERENCE_MAX_LENGTH);
        for (int group = 0; group < OUTLET_REFERENCE_MAX_LENGTH; group++) {
            int value = 0;
            for (int bit = 0; bit < 5; bit++) {
                int absoluteBit = group * 5 + bit;
                int sourceByte = hash[absoluteBit / 8] & 0xff;
                int shift = 7 - (absoluteBit % 8);
                // Bits shift in from the right, so value stays within 0..31 and always indexes the
                // alphabet; a hash starting with 0xFF gives 31 for the first group, which maps to
                // 'Z'.
                value = (value << 1) | ((sourceByte >>> shift) & 1);
            }
            reference.append(CROCKFORD_BASE32[value]);
        }
        return reference.toString();
    }

    public static String buildMerchantReference(
            String uen,
            String outletReference,
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second) {
        // Both parts are validated before formatting, so bad input fails with its own message
        // rather than at the length check.
        requireValidUen(uen);
        requireValidOutletReference(outletReference);
        String timestamp = buildTimestamp(year, month, day, hour, minute, second);
        // Joined as UEN.outlet.yyyyMMddHHmmss; with the largest 13- and 8-character parts the
        // result is 37 characters.
        String reference = uen + "." + outletReference + "." + timestamp;
        // Measured in UTF-8 bytes, which equal characters here because the validated parts are
        // ASCII.
        if (utf8Length(reference) > MERCHANT_REFERENCE_MAX_LENGTH) {
            throw new IllegalArgumentException("Merchant reference is too long");
        }
        return reference;
    }

    /**
     * Builds {@code H-SG-{centre}.{stall}-{epochSeconds}}. Epoch milliseconds are snapped to the
     * containing 15-second refresh window, then converted to seconds.
     */
    public static String buildPaymentReference(String outletReference, long epochMs) {
        requireValidOutletReference(outletReference);
        // At least three characters keep both the centre (two) and the stall (one or more)
        // non-empty; negative epochs are rejected here too.
        if (outletReference.length() < 3 || epochMs < 0) {
            throw new IllegalArgumentException(
                    "Payment reference requires a two-character centre and stall number");
        }
        // floorDiv then multiply rounds down to the window start: 1700000007123 ms falls in the
        // window starting at 1699999995000 ms, giving 1699999995 seconds.
        long refreshWindowMs = Math.floorDiv(epochMs, QR_REFRESH_INTERVAL_MS) * QR_REFRESH_INTERVAL_MS;
        String epochSeconds = Long.toString(refreshWindowMs / 1000L);
        // Only window starts from 1000000000 to 9999999999 seconds give ten digits; smaller values
        // throw.
        if (!epochSeconds.matches("[0-9]{10}")) {
            throw new IllegalArgumentException("Payment reference epoch must contain exactly 10 seconds digits");
        }
        // For outlet 01A23 the centre is 01 and the stall is A23, giving H-SG-01.A23-1699999995.
        String centre = outletReference.substring(0, 2);
        String stall = outletReference.substring(2);
        String reference = PAYMENT_REFERENCE_PREFIX + centre + "." + stall + "-" + epochSeconds;
        // Rechecked against the pattern that validation uses, so any reference returned here
        // passes isValidPaymentReference.
        if (!isValidPaymentReference(reference)) {
            throw new IllegalArgumentException("Payment reference is invalid");
        }
        return reference;
    }

    /**
     * Builds a dynamic PayNow payload with tags in ascending EMVCo order.
     *
     * @param uenProxy one-13-character uppercase alphanumeric UEN proxy
     * @param merchantName one-25-byte printable ASCII merchant name
     * @param merchantCity one-15-byte printable ASCII merchant city
     * @param paymentReference complete {@code H-SG-{centre}.{stall}-{epochSeconds}} reference
     * @return payload in which the CRC covers every character before the four-character value
     */
    public static String buildQrPayload(
            String uenProxy,
            String merchantName,
            String merchantCity,
            String paymentReference) {
        requireValidUen(uenProxy);
        requirePrintableAscii(merchantName, 25, "Merchant name");
        requirePrintableAscii(merchantCity, 15, "Merchant city");
        if (!isValidPaymentReference(paymentReference)) {
            throw new IllegalArgumentException(
                    "Payment reference must use H-SG-{centre}.{stall}-{epochSeconds}");
        }

        // Tag 26 nests its own TLV list, and all inner bytes count toward the outer tag's
        // two-digit length, which tlv caps at 99.
        String paynowAccount = tlv("00", PAYNOW_GUI)
                + tlv("01", UEN_PROXY_TYPE)
                + tlv("02", uenProxy)
                + tlv("03", EDITABLE_AMOUNT);
        // The full payment reference goes in subtag 01 of tag 62, which is where validateQrPayload
        // reads it back.
        String additionalData = tlv("01", paymentReference);
        // Tags are joined in ascending order; the literal 6304 is the CRC tag header with length
        // 4, and it is added before the CRC is computed so the checksum covers it.
        String withoutCrc = tlv("00", PAYLOAD_FORMAT_INDICATOR)
                + tlv("01", DYNAMIC_POINT_OF_INITIATION)
                + tlv("26", paynowAccount)
                + tlv("52", MERCHANT_CATEGORY_CODE)
                + tlv("53", SINGAPORE_DOLLAR)
                + tlv("58", SINGAPORE_COUNTRY_CODE)
                + tlv("59", merchantName)
                + tlv("60", merchantCity)
                + tlv("62", additionalData)
                + "6304";
        // Rendered as four zero-padded uppercase hex digits, matching the [0-9A-F]{4} pattern that
        // validation checks.
        String payload = withoutCrc + String.format(Locale.ROOT, "%04X", crc16CcittFalse(withoutCrc));
        if (utf8Length(payload) >= QR_PAYLOAD_BUFFER_SIZE) {
            throw new IllegalArgumentException("PayNow QR payload is too long");
        }
        return payload;
    }

    /**
     * Validates the top-level EMVCo sequence, the supported PayNow fields, the CRC, and the exact
     * payment reference.
     */
    public static ValidatedQrPayload validateQrPayload(String payload, String expectedPaymentReference) {
        // The caller's expected reference is checked first, so a bad argument is reported before
        // any payload problem.
        if (!isValidPaymentReference(expectedPaymentReference)) {
            throw new IllegalArgumentException(
                    "Expected payment reference must use H-SG-{centre}.{stall}-{epochSeconds}");
        }
        if (payload == null || payload.isEmpty() || utf8Length(payload) >= QR_PAYLOAD_BUFFER_SIZE) {
            throw new IllegalArgumentException("PayNow QR payload has an invalid length");
        }
        // Allowing only printable ASCII makes character offsets equal UTF-8 byte offsets, so
        // parseTlv's character lengths agree with the byte lengths tlv wrote.
        for (int index = 0; index < payload.length(); index++) {
            char value = payload.charAt(index);
            if (value < 0x20 || value > 0x7e) {
                throw new IllegalArgumentException("PayNow QR payload must contain printable ASCII only");
            }
        }

        ParsedTlv top = parseTlv(payload, "PayNow QR payload");
        // Only the first and last tags are order-checked; tags in between may appear in any order,
        // and unknown tags are accepted.
        if (!"00".equals(top.firstTag) || !"63".equals(top.lastTag)) {
            throw new IllegalArgumentException("PayNow QR payload has an invalid tag order");
        }
        requireTagValue(top, "00", PAYLOAD_FORMAT_INDICATOR, "payload format");
        requireTagValue(top, "01", DYNAMIC_POINT_OF_INITIATION, "point of initiation");
        requireTagValue(top, "53", SINGAPORE_DOLLAR, "transaction currency");
        requireTagValue(top, "58", SINGAPORE_COUNTRY_CODE, "country code");
        // Tag 54 is rejected whenever it is present, even with an empty value.
        if (top.values.containsKey("54")) {
            throw new IllegalArgumentException("PayNow QR payload must not contain a fixed amount");
        }
        String crc = requireTag(top, "63", "CRC");
        // Because tag 63 is last and its value has four characters, hasValidCrc finds 6304 exactly
        // eight characters from the end and recomputes the CRC over everything before the digits.
        if (crc.length() != 4 || !crc.matches("[0-9A-F]{4}") || !hasValidCrc(payload)) {
            throw new IllegalArgumentException("PayNow QR payload CRC is invalid");
        }
        String merchantCategoryCode = requireTag(top, "52", "merchant category code");
        // Any four digits are accepted here, not only the value that buildQrPayload writes.
        if (!merchantCategoryCode.matches("[0-9]{4}")) {
            throw new IllegalArgumentException("PayNow merchant category code is invalid");
        }
        String merchantName = requireTag(top, "59", "merchant name");
        String merchantCity = requireTag(top, "60", "merchant city");
        // Same limits as buildQrPayload, so a payload built by this class passes them.
        requirePrintableAscii(merchantName, 25, "Merchant name");
        requirePrintableAscii(merchantCity, 15, "Merchant city");

        // The tag 26 value is parsed as its own TLV list; an empty value has already failed in
        // requireTag.
        ParsedTlv account = parseTlv(requireTag(top, "26", "merchant account information"),
                "PayNow merchant account information");
        requireTagValue(account, "00", PAYNOW_GUI, "PayNow GUI");
        requireTagValue(account, "01", UEN_PROXY_TYPE, "PayNow proxy type");
        requireValidUen(requireTag(account, "02", "PayNow UEN proxy"));
        requireTagValue(account, "03", EDITABLE_AMOUNT, "editable amount indicator");

        ParsedTlv additionalData = parseTlv(requireTag(top, "62", "additional data"), "PayNow additional data");
        String reference = requireTag(additionalData, "01", "bill reference");
        if (!isValidPaymentReference(reference)) {
            throw new IllegalArgumentException("PayNow QR bill reference has an invalid format");
        }
        // Exact, case-sensitive comparison, made only after the format check has passed.
        if (!expectedPaymentReference.equals(reference)) {
            throw new IllegalArgumentException("PayNow QR bill reference does not match registration");
        }
        return new ValidatedQrPayload(payload, reference, merchantName, merchantCity);
    }

    /**
     * CRC-16 with initial value 0xFFFF and polynomial 0x1021, processing bits most-significant
     * first with no final XOR, over the UTF-8 bytes of the input.
     */
    public static int crc16CcittFalse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("CRC input is required");
        }
        int crc = 0xffff;
        for (byte source : value.getBytes(StandardCharsets.UTF_8)) {
            // Each byte is XORed into the high half of the register before its eight shift steps.
            crc ^= (source & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Masking with 0xffff after every shift keeps crc within 16 bits of the int.
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    /**
     * Returns false instead of throwing for null or short input, a missing 6304 header, or digits
     * that are not uppercase hex.
     */
    static boolean hasValidCrc(String payload) {
        if (payload == null || payload.length() < 8) {
            return false;
        }
        int crcStart = payload.length() - 8;
        if (!"6304".equals(payload.substring(crcStart, crcStart + 4))) {
            return false;
        }
        String expectedHex = payload.substring(payload.length() - 4);
        if (!expectedHex.matches("[0-9A-F]{4}")) {
            return false;
        }
        int expected = Integer.parseInt(expectedHex, 16);
        // Lowercase digits already failed the pattern above, so only the uppercase form that
        // buildQrPayload writes can match.
        return crc16CcittFalse(payload.substring(0, payload.length() - 4)) == expected;
    }

    /**
     * Reads a two-digit id, a two-digit decimal length and that many characters, repeating until
     * the string is used up exactly; a leftover of one to three characters throws.
     */
    private static ParsedTlv parseTlv(String source, String name) {
        if (source == null || source.isEmpty()) {
            throw new IllegalArgumentException(name + " is empty");
        }
        ParsedTlv parsed = new ParsedTlv();
        int offset = 0;
        while (offset < source.length()) {
            if (source.length() - offset < 4) {
                throw new IllegalArgumentException(name + " has a truncated TLV header");
            }
            String id = source.substring(offset, offset + 2);
            String lengthText = source.substring(offset + 2, offset + 4);
            if (!id.matches("[0-9]{2}") || !lengthText.matches("[0-9]{2}")) {
                throw new IllegalArgumentException(name + " contains an invalid TLV header");
            }
            // A length of 00 is allowed here and stored as an empty value, which requireTag later
            // reports as missing.
            int length = Integer.parseInt(lengthText);
            int valueStart = offset + 4;
            int valueEnd = valueStart + length;
            if (valueEnd > source.length()) {
                throw new IllegalArgumentException(name + " has a truncated TLV value");
            }
            // A repeated tag throws rather than replacing the earlier value.
            if (parsed.values.containsKey(id)) {
                throw new IllegalArgumentException(name + " contains duplicate tag " + id);
            }
            parsed.values.put(id, source.substring(valueStart, valueEnd));
            if (parsed.firstTag == null) {
                parsed.firstTag = id;
            }
            parsed.lastTag = id;
            offset = valueEnd;
        }
        return parsed;
    }

    private static String requireTag(ParsedTlv parsed, String tag, String label) {
        String value = parsed.values.get(tag);
        // Missing and empty values give the same error.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("PayNow QR " + label + " is missing");
        }
        return value;
    }

    private static void requireTagValue(ParsedTlv parsed, String tag, String expected, String label) {
        String actual = requireTag(parsed, tag, label);
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException("PayNow QR " + label + " is invalid");
        }
    }

    /**
     * Example: tlv("00", "01") yields 000201. The length counts UTF-8 bytes, so a value over 99
     * bytes cannot fit in two digits and throws.
     */
    private static String tlv(String id, String value) {
        if (id == null || !id.matches("[0-9]{2}")) {
            throw new IllegalArgumentException("TLV id must contain two digits");
        }
        if (value == null) {
            throw new IllegalArgumentException("TLV value is required");
        }
        int length = utf8Length(value);
        if (length > 99) {
            throw new IllegalArgumentException("TLV " + id + " exceeds 99 bytes");
        }
        return id + String.format(Locale.ROOT, "%02d", length) + value;
    }

    /**
     * Only ASCII 0-9 and A-Z count, so lowercase and non-ASCII letters fail.
     */
    private static boolean isUppercaseAlphanumeric(String value, int maximumLength) {
        if (value == null || value.isEmpty() || value.length() > maximumLength) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!((character >= '0' && character <= '9') || (character >= 'A' && character <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    private static void requireValidUen(String value) {
        if (!isValidUen(value)) {
            throw new IllegalArgumentException("UEN proxy must contain 1-13 uppercase letters or digits");
        }
    }

    private static void requireValidOutletReference(String value) {
        if (!isValidOutletReference(value)) {
            throw new IllegalArgumentException("Outlet reference must contain 1-8 uppercase letters or digits");
        }
    }

    private static void requirePrintableAscii(String value, int maximumUtf8Length, String field) {
        // Length is measured in UTF-8 bytes before the character loop, so a non-ASCII string can
        // fail with the length message first.
        if (value == null || value.isEmpty() || utf8Length(value) > maximumUtf8Length) {
            throw new IllegalArgumentException(
                    field + " must contain 1-" + maximumUtf8Length + " printable ASCII characters");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character > 0x7e) {
                throw new IllegalArgumentException(field + " must contain printable ASCII only");
            }
        }
    }

    private static byte[] requireHashIdentity(String value, String field) {
        // Only trimmed, not case-normalized, so serials that differ only in case derive different
        // references.
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " is required for AUTO outlet reference");
        }
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isISOControl(normalized.charAt(index))) {
                throw new IllegalArgumentException(field + " contains control characters");
            }
        }
        byte[] bytes = normalized.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1024) {
            throw new IllegalArgumentException(field + " is too long");
        }
        return bytes;
    }

    private static void updateLength(MessageDigest digest, int length) {
        // Writes the int as four big-endian bytes, e.g. length 2 becomes 00 00 00 02.
        digest.update((byte) (length >>> 24));
        digest.update((byte) (length >>> 16));
        digest.update((byte) (length >>> 8));
        digest.update((byte) length);
    }

    private static String buildTimestamp(int year, int month, int day, int hour, int minute, int second) {
        // Day is checked only against 1-31, not against the month, so day 31 with month 2 is
        // accepted.
        if (year < 2000 || year > 9999
                || month < 1 || month > 12
                || day < 1 || day > 31
                || hour < 0 || hour > 23
                || minute < 0 || minute > 59
                || second < 0 || second > 59) {
            throw new IllegalArgumentException("Invalid PayNow reference date/time");
        }
        // Zero-padded to a fixed 14 digits.
        return String.format(Locale.ROOT, "%04d%02d%02d%02d%02d%02d",
                year, month, day, hour, minute, second);
    }

    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Holds an insertion-ordered map from tag to value, plus the first and last tags seen;
     * parseTlv rejects empty input, so both are set on every returned instance.
     */
    private static final class ParsedTlv {
        final Map<String, String> values = new LinkedHashMap<>();
        String firstTag;
        String lastTag;
    }

    /** Values extracted after every PayNow payload check passed. */
    public static final class ValidatedQrPayload {
        /**
         * Set only by validateQrPayload after every check passes; paymentReference equals the
         * expected reference the caller supplied.
         */
        public final String payload;
        public final String paymentReference;
        public final String merchantName;
        public final String merchantCity;

        private ValidatedQrPayload(
                String payload,
                String paymentReference,
                String merchantName,
                String merchantCity) {
            this.payload = payload;
            this.paymentReference = paymentReference;
            this.merchantName = merchantName;
            this.merchantCity = merchantCity;
        }
    }
}
