/*
 * STAND-IN, not part of the app: the PayNow calls of the backend stand-in (see BackendServer), on
 * the LOCAL PayNow address 127.0.0.1:3001, because the real PayNow device API cannot be had here.
 * Device calls carry "Authorization: Bearer <device token>" and "X-Device-Serial"; the LOCAL
 * token (HawkerEnvironmentStore.LOCAL_PAYNOW_DEVICE_TOKEN) or a live session in
 * BackendState.payNowDeviceSessions is accepted, anything else gets 401.
 *
 *   POST /api/paynow/references          {paymentReference, billReference, createdAt, stallId}
 *        -> {paymentReference, expiresAtEpochMs, presentation:{payload, merchantName, merchantCity}}
 *   GET  /api/paynow/events?stallId=...   -> {events:[...unacknowledged...], providerReady, retryAfterMs}
 *   POST /api/paynow/events/{id}/ack      -> {acknowledged:true}
 *   POST /api/paynow/payments             {paymentReference, amountMinor}  (a customer pays; no token)
 *   PUT  /api/paynow/merchants/{stallId}  {uen, merchantName, merchantCity, enabled}  (stall identity)
 *
 * The QR payload is an EMVCo dynamic PayNow payload (editable amount, bill reference = payment
 * reference, CRC-16/CCITT-FALSE), built here from the stall's PayNow identity.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PayNowRoutes {
    static final String LOCAL_DEVICE_TOKEN = "YOUR_LOCAL_PAYNOW_DEVICE_TOKEN";
    /** A QR stays payable for its own 15 s window and the next one. */
    private static final long REFERENCE_LIFETIME_MS = 30_000L;
    private static final int MAX_EVENTS_PER_POLL = 50;
    private static final Pattern REFERENCE =
            Pattern.compile("^H-SG-([A-Z0-9]{2})\\.([A-Z0-9]{1,6})-([0-9]{10})$");
    private static final DateTimeFormatter RECEIVED_AT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.ofHours(8));

    private PayNowRoutes() {}

    static void register(BackendServer server) {
        BackendState state = server.state;
        server.payNow.createContext("/api/paynow/references", guard(ex -> references(state, ex)));
        server.payNow.createContext("/api/paynow/events", guard(ex -> events(state, ex)));
        server.payNow.createContext("/api/paynow/payments", guard(ex -> pay(state, ex)));
        server.payNow.createContext("/api/paynow/merchants/", guard(ex -> merchant(state, ex)));
    }

    private interface Route {
        void handle(HttpExchange exchange) throws IOException, JSONException;
    }

    private static HttpHandler guard(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (JSONException | IOException | IllegalArgumentException e) {
                BackendServer.error(exchange, 400, "bad_request", String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        };
    }

    /** The device behind the call, or null once a 401/503 answer has been sent. */
    private static JSONObject device(BackendState state, HttpExchange ex, String stallId)
            throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String serial = ex.getRequestHeaders().getFirst("X-Device-Serial");
        JSONObject device;
        if (LOCAL_DEVICE_TOKEN.equals(token)) {
            device = new JSONObject().put("deviceSerial", serial == null ? "" : serial.trim());
        } else {
            JSONObject session = state.payNowDeviceSessions.get(token);
            device = session == null
                    || session.optLong("expiresAtEpochMs") <= System.currentTimeMillis()
                    || !session.optString("deviceSerial").equals(serial)
                    ? null : session;
        }
        if (device == null || device.optString("deviceSerial").isEmpty()) {
            BackendServer.error(ex, 401, "unauthorized", "PayNow device token is not accepted");
            return null;
        }
        if (device.has("stallId") && !device.getString("stallId").equals(stallId)) {
            BackendServer.error(ex, 403, "forbidden", "This device is not bound to that stall");
            return null;
        }
        JSONObject merchant = state.payNowMerchants.get(stallId);
        if (merchant == null) {
            BackendServer.error(ex, 503, "paynow_qr_not_configured", "PayNow QR is not configured");
            return null;
        }
        if (!merchant.optBoolean("enabled", false)) {
            BackendServer.error(ex, 503, "paynow_qr_disabled", "PayNow QR is disabled");
            return null;
        }
        return device;
    }

    private static void references(BackendState state, HttpExchange ex)
            throws IOException, JSONException {
        if (!requireMethod(ex, "POST")) return;
        JSONObject body = BackendServer.readJson(ex);
        String reference = body.optString("paymentReference");
        String stallId = body.optString("stallId");
        synchronized (state.lock) {
            JSONObject device = device(state, ex, stallId);
            if (device == null) return;
            Matcher matcher = REFERENCE.matcher(reference);
            if (!matcher.matches() || !reference.equals(body.optString("billReference"))) {
                BackendServer.error(ex, 400, "invalid_reference", "Payment reference is invalid");
                return;
            }
            String scope = device.optString("referenceScopeCode");
            if (!scope.isEmpty() && !scope.equals(matcher.group(1) + matcher.group(2))) {
                BackendServer.error(ex, 403, "forbidden", "Reference is outside this device's scope");
                return;
            }
            long windowStart = Long.parseLong(matcher.group(3)) * 1000L;
            long now = System.currentTimeMillis();
            if (windowStart % 15_000L != 0L || Math.abs(now - windowStart) > 60_000L) {
                BackendServer.error(ex, 400, "invalid_reference", "Reference is not a current window");
                return;
            }
            JSONObject registered = state.payNowReferences.get(reference);
            if (registered != null && !registered.getString("stallId").equals(stallId)) {
                BackendServer.error(ex, 409, "reference_conflict", "Reference belongs to another stall");
                return;
            }
            if (registered == null) {
                JSONObject merchant = state.payNowMerchants.get(stallId);
                String name = merchant.getString("merchantName");
                String city = merchant.getString("merchantCity");
                registered = new JSONObject()
                        .put("stallId", stallId)
                        .put("deviceSerial", device.getString("deviceSerial"))
                        .put("expiresAtEpochMs", windowStart + REFERENCE_LIFETIME_MS)
                        .put("presentation", new JSONObject()
                                .put("payload", payload(merchant.getString("uen"), name, city, reference))
                                .put("merchantName", name)
                                .put("merchantCity", city));
                state.payNowReferences.put(reference, registered);
            }
            BackendServer.send(ex, 200, new JSONObject()
                    .put("paymentReference", reference)
                    .put("expiresAtEpochMs", registered.getLong("expiresAtEpochMs"))
                    .put("presentation", registered.getJSONObject("presentation")));
        }
    }

    private static void events(BackendState state, HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/ack")) {
            if (!requireMethod(ex, "POST")) return;
            String eventId = path.substring("/api/paynow/events/".length(), path.length() - 4);
            synchronized (state.lock) {
                JSONObject payment = null;
                for (JSONObject candidate : state.payments) {
                    if (candidate.optString("eventId").equals(eventId)) payment = candidate;
                }
                if (payment == null) {
                    BackendServer.error(ex, 404, "not_found", "Unknown PayNow event");
                    return;
                }
                if (device(state, ex, payment.getString("stallId")) == null) return;
                payment.put("acknowledged", true);
                BackendServer.send(ex, 200, new JSONObject().put("acknowledged", true));
            }
            return;
        }
        if (!requireMethod(ex, "GET")) return;
        String stallId = query(ex, "stallId");
        synchronized (state.lock) {
            if (device(state, ex, stallId) == null) return;
            JSONArray events = new JSONArray();
            for (JSONObject payment : state.payments) {
                if (events.length() == MAX_EVENTS_PER_POLL) break;
                if (!payment.getString("stallId").equals(stallId)
                        || payment.optBoolean("acknowledged")) continue;
                events.put(new JSONObject()
                        .put("id", payment.getString("eventId"))
                        .put("type", "payment_received")
                        .put("txnRefId", payment.getString("txnRefId"))
                        .put("amountMinor", payment.getLong("amountMinor"))
                        .put("currency", payment.getString("currency"))
                        .put("paymentReference", payment.getString("paymentReference"))
                        .put("receivedAt", payment.getString("receivedAt"))
                        .put("stallId", stallId));
            }
            BackendServer.send(ex, 200, new JSONObject()
                    .put("events", events)
                    .put("providerReady", true)
                    .put("retryAfterMs", 0));
        }
    }

    /** A customer's bank pays an amount to the reference in a scanned QR. */
    private static void pay(BackendState state, HttpExchange ex) throws IOException, JSONException {
        if (!requireMethod(ex, "POST")) return;
        JSONObject body = BackendServer.readJson(ex);
        String reference = body.optString("paymentReference").trim();
        long amountMinor = body.optLong("amountMinor", 0L);
        synchronized (state.lock) {
            JSONObject registered = state.payNowReferences.get(reference);
            if (registered == null) {
                BackendServer.error(ex, 404, "unknown_reference", "No QR was registered with that reference");
                return;
            }
            if (amountMinor < 1L || amountMinor > 999_999_999L) {
                BackendServer.error(ex, 400, "invalid_amount", "amountMinor must be 1..999999999");
                return;
            }
            JSONObject merchant = state.payNowMerchants.get(registered.getString("stallId"));
            if (merchant == null || !merchant.optBoolean("enabled", false)) {
                BackendServer.error(ex, 503, "paynow_qr_disabled", "PayNow QR is disabled");
                return;
            }
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            JSONObject payment = new JSONObject()
                    .put("txnRefId", "TXN" + id.substring(0, 20))
                    .put("eventId", "evt_" + id.substring(20))
                    .put("paymentReference", reference)
                    .put("amountMinor", amountMinor)
                    .put("currency", "SGD")
                    .put("receivedAt", RECEIVED_AT.format(Instant.now()))
                    .put("stallId", registered.getString("stallId"))
                    .put("acknowledged", false);
            state.payments.add(payment);
            BackendServer.send(ex, 201, payment);
        }
    }

    private static void merchant(BackendState state, HttpExchange ex) throws IOException, JSONException {
        if (!requireMethod(ex, "PUT")) return;
        String stallId = URLDecoder.decode(ex.getRequestURI().getPath()
                .substring("/api/paynow/merchants/".length()), StandardCharsets.UTF_8);
        JSONObject body = BackendServer.readJson(ex);
        String uen = body.optString("uen");
        String name = body.optString("merchantName");
        String city = body.optString("merchantCity");
        if (stallId.isEmpty() || !uen.matches("[A-Z0-9]{1,13}")
                || !name.matches("[\\x20-\\x7e]{1,25}") || !city.matches("[\\x20-\\x7e]{1,15}")) {
            BackendServer.error(ex, 400, "invalid_merchant", "uen, merchantName or merchantCity is invalid");
            return;
        }
        JSONObject merchant = new JSONObject().put("uen", uen).put("merchantName", name)
                .put("merchantCity", city).put("enabled", body.optBoolean("enabled", true));
        synchronized (state.lock) {
            state.payNowMerchants.put(stallId, merchant);
        }
        BackendServer.send(ex, 200, merchant);
    }

    static String payload(String uen, String name, String city, String reference) {
        String withoutCrc = tlv("00", "01") + tlv("01", "12")
                + tlv("26", tlv("00", "SG.PAYNOW") + tlv("01", "2") + tlv("02", uen) + tlv("03", "1"))
                + tlv("52", "0000") + tlv("53", "702") + tlv("58", "SG")
                + tlv("59", name) + tlv("60", city) + tlv("62", tlv("01", reference)) + "6304";
        int crc = 0xFFFF;
        for (byte b : withoutCrc.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return withoutCrc + String.format(Locale.ROOT, "%04X", crc);
    }

    private static String tlv(String tag, String value) {
        return tag + String.format(Locale.ROOT, "%02d", value.length()) + value;
    }

    private static boolean requireMethod(HttpExchange ex, String method) throws IOException {
        if (method.equals(ex.getRequestMethod())) return true;
        BackendServer.error(ex, 405, "method_not_allowed", method + " only");
        return false;
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
