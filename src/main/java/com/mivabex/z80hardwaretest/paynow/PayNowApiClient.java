/*
 * Talks to the payment server's device API with JSON over HttpURLConnection. registerReference
 * posts a QR reference and returns what to display, getPendingPaymentEvents reads a stall's
 * unacknowledged events, and acknowledgePaymentEvent marks one as delivered. All three go through
 * request, which sets timeouts and the two identity headers, writes an optional body, reads a
 * capped response, and turns any non-2xx status into ApiException. The constructor validates the
 * base URL, token and serial once, so request can join them into URLs and headers without further
 * checks. Malformed JSON surfaces as IOException, so callers handle one checked failure type.
 */
package com.mivabex.z80hardwaretest.paynow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * HTTP client for the PayNow device API: registers the 15-second QR reference, polls the pending
 * payment events of a stall and acknowledges them once announced.
 *
 * <p>The device token travels as a bearer token and the device serial in {@code X-Device-Serial}.
 * Construction does no I/O; every call blocks on the network and must run off the main thread.
 */
public final class PayNowApiClient {
    /**
     * A connect attempt gives up after 10 s. The read limit applies to each wait for data, not to
     * the whole call, so a slow but steady response can take longer than 15 s in total.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Length caps checked by requireHeaderValue; a longer token or serial makes the constructor
     * throw.
     */
    private static final int MAX_TOKEN_LENGTH = 512;
    private static final int MAX_SERIAL_LENGTH = 128;
    /**
     * 256 * 1024 = 262,144 bytes. readBody throws once a response would grow past this, so an
     * oversized answer is never fully buffered.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    private final String baseUrl;
    private final String deviceToken;
    private final String deviceSerial;

    public PayNowApiClient(String baseUrl, String deviceToken, String deviceSerial) {
        // The validators run before any field is set, so a bad argument fails construction with
        // IllegalArgumentException.
        this.baseUrl = requireBaseUrl(baseUrl);
        this.deviceToken = requireHeaderValue(deviceToken, "PayNow device token", MAX_TOKEN_LENGTH);
        this.deviceSerial = requireHeaderValue(deviceSerial, "PayNow device serial", MAX_SERIAL_LENGTH);
    }

    /** Registers the reference shown in the QR and returns the payload to display. */
    public ReferenceRegistration registerReference(Reference reference) throws IOException {
        // Rejected up front so a null reference fails with IllegalArgumentException rather than a
        // NullPointerException from the field reads below.
        if (reference == null) {
            throw new IllegalArgumentException("PayNow reference is required");
        }
        try {
            JSONObject body = new JSONObject()
                    .put("paymentReference", reference.paymentReference)
                    .put("billReference", reference.billReference)
                    .put("createdAt", reference.createdAt)
                    .put("stallId", reference.stallId);
            // The answer must carry paymentReference, expiresAtEpochMs and a presentation object
            // with payload, merchantName and merchantCity. Any missing key throws JSONException,
            // reported by the catch as an invalid response. An ApiException from request is an
            // IOException and passes through unwrapped.
            JSONObject response = request("POST", "/api/paynow/references", body);
            JSONObject presentation = response.getJSONObject("presentation");
            return new ReferenceRegistration(
                    response.getString("paymentReference"),
                    response.getLong("expiresAtEpochMs"),
                    new Presentation(
                            presentation.getString("payload"),
                            presentation.getString("merchantName"),
                            presentation.getString("merchantCity")));
        } catch (JSONException error) {
            throw new IOException("PayNow registration response is invalid", error);
        }
    }

    /** Returns the stall's payment events that are not yet acknowledged. */
    public PendingPayments getPendingPaymentEvents(String stallId) throws IOException {
        try {
            // A null stallId is sent as an empty stallId= value rather than failing here.
            // URLEncoder form-encodes the id, so a space becomes "+", which query strings read as
            // a space.
            JSONObject response = request("GET", "/api/paynow/events?stallId="
                    + URLEncoder.encode(stallId == null ? "" : stallId, "UTF-8"), null);
            // A missing or non-array "events" throws JSONException, so the whole response counts
            // as invalid.
            JSONArray array = response.getJSONArray("events");
            List<PaymentEvent> events = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                // An entry that is not an object becomes a null element at the same index, so the
                // returned list can hold nulls.
                JSONObject event = array.optJSONObject(index);
                // Absent or JSON-null text fields become null through text. amountMinor falls back
                // to 0 when absent or not numeric.
                events.add(event == null ? null : new PaymentEvent(
                        text(event, "id"),
                        text(event, "txnRefId"),
                        event.optLong("amountMinor", 0L),
                        text(event, "currency"),
                        text(event, "paymentReference"),
                        text(event, "receivedAt"),
                        text(event, "stallId")));
            }
            // providerReady is required. retryAfterMs is optional and clamped, so a missing value
            // and a negative one such as -500 both give 0.
            return new PendingPayments(
                    Collections.unmodifiableList(events),
                    response.getBoolean("providerReady"),
                    Math.max(0L, response.optLong("retryAfterMs", 0L)));
        } catch (JSONException error) {
            throw new IOException("PayNow events response is invalid", error);
        }
    }

    /** Tells the server the event was delivered, so it stops serving it. */
    public void acknowledgePaymentEvent(String eventId) throws IOException {
        // The id is trimmed first, so a null, empty or whitespace-only id is rejected before any
        // network call.
        String id = eventId == null ? "" : eventId.trim();
        if (id.isEmpty()) {
            throw new IllegalArgumentException("PayNow event id is required");
        }
        // URLEncoder writes a space as "+", which a path would keep literally, so "+" is rewritten
        // as %20. A real "+" in the id was already encoded as %2B, so only spaces are affected: "a
        // b/c" becomes "a%20b%2Fc", one path segment. The empty object makes this a POST with a
        // "{}" body, and the response is ignored.
        request("POST", "/api/paynow/events/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20")
                + "/ack", new JSONObject());
    }

    /**
     * Runs one HTTP exchange and returns the parsed JSON object. A null body sends none, as for
     * GET. The connection is released on every path.
     */
    private JSONObject request(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            // A 3xx answer is not followed. It reaches the status check below and becomes an
            // ApiException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
            connection.setRequestProperty("X-Device-Serial", deviceSerial);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Declares the exact byte count up front, so the body streams with a
                // Content-Length instead of being buffered by the connection. The single write
                // below supplies exactly that many bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // This call sends the request if it has not been sent yet and blocks until the status
            // line arrives.
            int status = connection.getResponseCode();
            // Statuses of 400 and above come through the error stream, which can be null; readBody
            // then yields an empty string.
            String text = readBody(status >= 400
                    ? connection.getErrorStream() : connection.getInputStream());
            // Anything outside 200–299, including 1xx and 3xx, throws. The body text and
            // Retry-After header feed the exception's code, message and delay.
            if (status < 200 || status >= 300) {
                throw apiException(status, text, connection.getHeaderField("Retry-After"));
            }
            // An empty or whitespace-only success body becomes an empty object. A caller that
            // needs keys from it then fails with JSONException.
            if (text.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                // Valid JSON that is not an object, such as an array, also lands in the catch
                // below.
                return new JSONObject(text);
            } catch (JSONException error) {
                throw new IOException("PayNow response is not JSON", error);
            }
        } finally {
            // Runs after both returns and throws, so a failed or rejected call does not keep its
            // connection.
            connection.disconnect();
        }
    }

    /**
     * If the error body parses as a JSON object, its "error" field becomes errorCode and a
     * non-blank "message" replaces the default "HTTP <status>" text. A non-JSON body keeps both
     * defaults. Retry-After is read only as whole seconds: "30" gives 30, while an HTTP date or
     * "1.5" fails to parse and stays 0. A negative value is clamped to 0 by ApiException.
     */
    private static ApiException apiException(int status, String text, String retryAfter) {
        String errorCode = "";
        String message = "PayNow request failed with HTTP " + status;
        try {
            JSONObject error = new JSONObject(text);
            errorCode = error.optString("error", "");
            String detail = error.optString("message", "").trim();
            if (!detail.isEmpty()) message = detail;
        } catch (JSONException ignored) {
        }
        int retryAfterSeconds = 0;
        try {
            if (retryAfter != null) retryAfterSeconds = Integer.parseInt(retryAfter.trim());
        } catch (NumberFormatException ignored) {
        }
        return new ApiException(status, errorCode, message, retryAfterSeconds);
    }

    /**
     * A null stream gives "". The size check runs before each write, so a body of exactly 262,144
     * bytes is accepted and one byte more throws. Decoding happens only after all bytes arrive, so
     * a UTF-8 character split across two 4096-byte chunks still decodes correctly.
     */
    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                if (buffer.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("PayNow response is too large");
                }
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        }
    }

    /**
     * isNull is true for both a missing key and JSON null, so both return Java null instead of the
     * text "null". Numbers come back as their text: an id of 42 yields "42".
     */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key, null);
    }

    private static String requireBaseUrl(String value) {
        String normalized = value == null ? "" : value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        try {
            URI uri = new URI(normalized);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!("http".equals(scheme) || "https".equals(scheme))
                    || uri.getHost() == null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || uri.getRawUserInfo() != null) {
                throw new IllegalArgumentException("PayNow base URL is invalid");
            }
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("PayNow base URL is invalid", error);
        }
        return normalized;
    }

    /**
     * Trims the value, then rejects it if empty, longer than maximumLength, or containing any
     * character outside 0x21–0x7E. That excludes spaces, control characters such as CR or LF, and
     * non-ASCII. The error message names only the label, never the value.
     */
    private static String requireHeaderValue(String value, String label, int maximumLength) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty() || normalized.length() > maximumLength) {
            throw new IllegalArgumentException(label + " is invalid");
        }
        for (int index = 0; index < normalized.length(); index++) {
            char character = normalized.charAt(index);
            if (character < 0x21 || character > 0x7e) {
                throw new IllegalArgumentException(label + " is invalid");
            }
        }
        return normalized;
    }

    /** The QR reference of one 15-second window. */
    public static final class Reference {
        public final String paymentReference;
        public final String billReference;
        public final String createdAt;
        public final String stallId;

        /**
         * Stores the values as given, without checks.
         */
        public Reference(String paymentReference, String billReference, String createdAt,
                String stallId) {
            this.paymentReference = paymentReference;
            this.billReference = billReference;
            this.createdAt = createdAt;
            this.stallId = stallId;
        }
    }

    /**
     * Result of registerReference: the reference the server echoed back, its expiry in epoch
     * milliseconds, and what to display.
     */
    public static final class ReferenceRegistration {
        public final String paymentReference;
        public final long expiresAtEpochMs;
        public final Presentation presentation;

        ReferenceRegistration(String paymentReference, long expiresAtEpochMs,
                Presentation presentation) {
            this.paymentReference = paymentReference;
            this.expiresAtEpochMs = expiresAtEpochMs;
            this.presentation = presentation;
        }
    }

    /** What the QR screen shows: the EMVCo payload and the merchant identity inside it. */
    public static final class Presentation {
        public final String payload;
        public final String merchantName;
        public final String merchantCity;

        Presentation(String payload, String merchantName, String merchantCity) {
            this.payload = payload;
            this.merchantName = merchantName;
            this.merchantCity = merchantCity;
        }
    }

    /**
     * As built by getPendingPaymentEvents, events is unmodifiable and may hold null entries, and
     * retryAfterMs is never negative.
     */
    public static final class PendingPayments {
        public final List<PaymentEvent> events;
        public final boolean providerReady;
        public final long retryAfterMs;

        PendingPayments(List<PaymentEvent> events, boolean providerReady, long retryAfterMs) {
            this.events = events;
            this.providerReady = providerReady;
            this.retryAfterMs = retryAfterMs;
        }
    }

    /**
     * Text fields are null when the server omitted them or sent null; amountMinor is 0 when
     * missing or not numeric.
     */
    public static final class PaymentEvent {
        public final String id;
        public final String txnRefId;
        public final long amountMinor;
        public final String currency;
        public final String paymentReference;
        public final String receivedAt;
        public final String stallId;

        PaymentEvent(String id, String txnRefId, long amountMinor, String currency,
                String paymentReference, String receivedAt, String stallId) {
            this.id = id;
            this.txnRefId = txnRefId;
            this.amountMinor = amountMinor;
            this.currency = currency;
            this.paymentReference = paymentReference;
            this.receivedAt = receivedAt;
            this.stallId = stallId;
        }
    }

    /** A non-2xx answer, with the server's error code and Retry-After (seconds, 0 if none). */
    public static class ApiException extends IOException {
        public final int statusCode;
        public final String errorCode;
        public final int retryAfterSeconds;

        public ApiException(int statusCode, String errorCode, String message,
                int retryAfterSeconds) {
            super(message);
            this.statusCode = statusCode;
            // A null code becomes "" and surrounding whitespace is dropped, so callers can compare
            // it without null checks.
            this.errorCode = errorCode == null ? "" : errorCode.trim();
            // A negative delay is stored as 0, the same value used when no Retry-After was given.
            this.retryAfterSeconds = Math.max(0, retryAfterSeconds);
        }
    }
}
