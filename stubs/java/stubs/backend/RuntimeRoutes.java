/*
 * STAND-IN, not part of the app: the runtime calls of the backend stand-in (see BackendServer).
 * The stall terminal's side: order and quote event feeds per stall, acknowledgements, order
 * decisions, quote responses, availability, heartbeat and push-token registration per device.
 * The customer's side: place a paid order, ask for a price quote, read either back. The counter's
 * side: mark an order ready. Also the product image the README's quote example names (/fish.png).
 * Paths and bodies are in the README ("Backend stand-in: runtime").
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

final class RuntimeRoutes {
    private static final long DECISION_WINDOW_MS = 10L * 60_000L;
    private static final long QUOTE_WINDOW_MS = 10L * 60_000L;
    private static final long MAX_QUOTE_AMOUNT_MINOR = 1_000_000L;

    private RuntimeRoutes() {}

    static void register(BackendServer server) {
        BackendState state = server.state;
        server.admin.createContext("/api/runtime/", exchange -> handle(exchange, () -> {
            String[] p = parts(exchange, "/api/runtime/");
            String method = exchange.getRequestMethod();
            synchronized (state.lock) {
                if (p.length == 3 && p[0].equals("devices") && p[2].equals("push-token")) {
                    return registerPushToken(state, p[1], BackendServer.readJson(exchange));
                }
                if (p.length < 3 || !p[0].equals("stalls")) return null;
                String stallId = p[1];
                String what = p[2];
                if (method.equals("GET") && p.length == 3 && what.equals("order-events")) {
                    return feed(state.orderEvents, stallId, after(exchange));
                }
                if (method.equals("GET") && p.length == 3 && what.equals("quote-events")) {
                    return feed(state.quoteEvents, stallId, after(exchange));
                }
                if (!method.equals("POST")) return null;
                JSONObject body = BackendServer.readJson(exchange);
                if (p.length == 3 && what.equals("availability")) {
                    return availability(state, stallId, body);
                }
                if (p.length == 3 && what.equals("heartbeat")) return heartbeat(state, stallId);
                if (p.length == 5 && what.equals("order-events") && p[4].equals("ack")) {
                    return acknowledge(state, stallId, p[3]);
                }
                if (p.length == 5 && what.equals("orders") && p[4].equals("decision")) {
                    return decide(state, stallId, p[3], body);
                }
                if (p.length == 5 && what.equals("orders") && p[4].equals("ready")) {
                    return markReady(state, stallId, p[3]);
                }
                if (p.length == 5 && what.equals("quotes") && p[4].equals("response")) {
                    return respond(state, stallId, p[3], body);
                }
                return null;
            }
        }));
        server.admin.createContext("/api/customer/", exchange -> handle(exchange, () -> {
            String[] p = parts(exchange, "/api/customer/");
            String method = exchange.getRequestMethod();
            synchronized (state.lock) {
                if (method.equals("POST") && p.length == 3 && p[0].equals("stalls")
                        && p[2].equals("orders")) {
                    return placeOrder(state, p[1], BackendServer.readJson(exchange));
                }
                if (method.equals("POST") && p.length == 3 && p[0].equals("stalls")
                        && p[2].equals("quotes")) {
                    return requestQuote(state, p[1], BackendServer.readJson(exchange));
                }
                if (method.equals("GET") && p.length == 2 && p[0].equals("orders")) {
                    return found(findById(state.orders, p[1]), "order");
                }
                if (method.equals("GET") && p.length == 2 && p[0].equals("quotes")) {
                    return found(findById(state.quotes, p[1]), "quote");
                }
                return null;
            }
        }));
        // The README's quote example names this product image: one solid colour, made here.
        server.admin.createContext("/fish.png", exchange -> {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = image.createGraphics();
            canvas.setColor(new Color(0x2E7D99));
            canvas.fillRect(0, 0, 96, 96);
            canvas.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
    }

    // ---- Stall terminal ---------------------------------------------------------------------

    private static JSONObject feed(java.util.Map<String, List<JSONObject>> events, String stallId,
                                   long after) throws JSONException {
        JSONArray page = new JSONArray();
        for (JSONObject event : events.getOrDefault(stallId, new ArrayList<>())) {
            if (event.getLong("sequence") > after) page.put(event);
        }
        return new JSONObject().put("events", page);
    }

    private static JSONObject acknowledge(BackendState state, String stallId, String eventId)
            throws JSONException {
        for (JSONObject event : state.orderEvents.getOrDefault(stallId, new ArrayList<>())) {
            if (event.getString("eventId").equals(eventId)) {
                state.acknowledgedOrderEvents.add(eventId);
                return new JSONObject().put("acknowledged", true);
            }
        }
        throw new Failure(404, "event_not_found", "No such order event for this stall");
    }

    private static JSONObject decide(BackendState state, String stallId, String orderId,
                                     JSONObject body) throws JSONException {
        JSONObject order = stallOrder(state, stallId, orderId);
        boolean accepted = body.getBoolean("accepted");
        String reason = body.optString("reason", "").trim();
        String requestId = body.optString("requestId", "");
        if (order.has("decision")) {
            JSONObject decision = order.getJSONObject("decision");
            // The same request, or the same choice again, gets the stored answer.
            if (decision.getString("requestId").equals(requestId)
                    || (decision.getBoolean("accepted") == accepted
                    && decision.getString("reason").equals(accepted ? "" : reason))) {
                return decision;
            }
            throw new Failure(409, "decision_conflict", "The order already has another decision");
        }
        if (!accepted && reason.isEmpty()) {
            throw new Failure(422, "reason_required", "A rejection needs a reason");
        }
        if (order.optBoolean("requiresDecision")
                && System.currentTimeMillis() > millis(order.getString("decisionExpiresAt"))) {
            throw new Failure(409, "decision_expired", "The decision window has closed");
        }
        JSONObject decision = new JSONObject().put("accepted", accepted)
                .put("reason", accepted ? "" : reason).put("requestId", requestId);
        order.put("decision", decision);
        if (accepted) {
            order.put("status", "preparing");
        } else {
            order.put("status", "rejected").put("paymentStatus", "refunded")
                    .put("rejectionReason", reason);
        }
        return decision;
    }

    private static JSONObject markReady(BackendState state, String stallId, String orderId)
            throws JSONException {
        JSONObject order = stallOrder(state, stallId, orderId);
        if (!order.getString("status").equals("preparing")) {
            throw new Failure(409, "not_preparing", "Only an order being prepared can be ready");
        }
        return order.put("status", "ready");
    }

    private static JSONObject respond(BackendState state, String stallId, String quoteId,
                                      JSONObject body) throws JSONException {
        JSONObject quote = findById(state.quotes, quoteId);
        if (quote == null || !quote.getString("stallId").equals(stallId)) {
            throw new Failure(404, "quote_not_found", "No such quote for this stall");
        }
        long amount = body.getLong("amountMinor");
        String responseId = body.optString("clientResponseId", "");
        if (quote.has("clientResponseId")) {
            if (quote.getString("clientResponseId").equals(responseId)) return quote;
            throw new Failure(409, "already_answered", "The quote already has an answer");
        }
        if (System.currentTimeMillis() > millis(quote.getString("merchantRespondBy"))) {
            throw new Failure(409, "quote_expired", "The quote is no longer open");
        }
        if (amount < 0L || amount > MAX_QUOTE_AMOUNT_MINOR) {
            throw new Failure(422, "invalid_amount", "The price is out of range");
        }
        return quote.put("clientResponseId", responseId).put("amountMinor", amount)
                .put("status", amount == 0L ? "unavailable" : "priced");
    }

    private static JSONObject availability(BackendState state, String stallId, JSONObject body)
            throws JSONException {
        JSONObject stall = stall(state, stallId);
        if (body.has("preparationMinutes")) {
            int minutes = body.getInt("preparationMinutes");
            if (minutes < 1 || minutes > 240) {
                throw new Failure(422, "invalid_preparation_minutes", "1 to 240 minutes");
            }
            stall.put("preparationMinutes", minutes);
        }
        if (body.has("open")) stall.put("open", body.getBoolean("open"));
        state.availabilityVersion++;
        return new JSONObject().put("open", stall.getBoolean("open"))
                .put("preparationMinutes", stall.getInt("preparationMinutes"))
                .put("serverVersion", state.availabilityVersion);
    }

    private static JSONObject heartbeat(BackendState state, String stallId) throws JSONException {
        JSONObject stall = stall(state, stallId);
        long now = System.currentTimeMillis();
        String today = singaporeDate(now);
        int ordersToday = 0;
        int preparing = 0;
        int ready = 0;
        JSONObject oldestOverdue = null;
        long oldestCreated = Long.MAX_VALUE;
        for (JSONObject order : state.orders) {
            if (!order.getString("stallId").equals(stallId)) continue;
            long created = millis(order.getString("createdAt"));
            if (singaporeDate(created).equals(today)) ordersToday++;
            String status = order.getString("status");
            if (status.equals("ready")) ready++;
            if (!status.equals("preparing")) continue;
            preparing++;
            // Overdue: still preparing after the prep time the customer was told.
            if (now > created + stall.getInt("preparationMinutes") * 60_000L && created < oldestCreated) {
                oldestCreated = created;
                oldestOverdue = eventOf(state, stallId, order.getString("id"));
            }
        }
        return new JSONObject().put("ordersToday", ordersToday).put("open", stall.getBoolean("open"))
                .put("preparationMinutes", stall.getInt("preparationMinutes"))
                .put("serverVersion", state.availabilityVersion)
                .put("preparing", preparing).put("ready", ready)
                .put("oldestOverdue", oldestOverdue == null ? JSONObject.NULL : oldestOverdue);
    }

    private static JSONObject registerPushToken(BackendState state, String deviceId, JSONObject body)
            throws JSONException {
        String token = body.optString("token", "").trim();
        if (token.isEmpty()) throw new Failure(422, "token_required", "A push token is required");
        JSONObject registration = new JSONObject().put("token", token)
                .put("stallId", body.optString("stallId", "")).put("registered", true);
        state.pushTokens.put(deviceId, registration);
        return registration;
    }

    // ---- Customer ---------------------------------------------------------------------------

    private static JSONObject placeOrder(BackendState state, String stallId, JSONObject body)
            throws JSONException {
        JSONObject stall = stall(state, stallId);
        JSONArray requested = body.optJSONArray("items");
        String customer = body.optString("customerName", "").trim();
        if (requested == null || requested.length() == 0 || customer.isEmpty()) {
            throw new Failure(422, "invalid_order", "A customer name and items are required");
        }
        JSONArray items = new JSONArray();
        double total = 0d;
        for (int i = 0; i < requested.length(); i++) {
            JSONObject item = requested.getJSONObject(i);
            String name = item.optString("name", "").trim();
            int quantity = item.optInt("quantity", 0);
            double unitPrice = item.optDouble("unitPrice", -1d);
            if (name.isEmpty() || quantity < 1 || unitPrice < 0d) {
                throw new Failure(422, "invalid_item", "Each item needs a name, quantity and price");
            }
            total += quantity * unitPrice;
            items.put(new JSONObject().put("menuItemId", item.optString("menuItemId", "item-" + (i + 1)))
                    .put("name", name).put("quantity", quantity).put("unitPrice", unitPrice)
                    .put("options", item.optJSONArray("options") == null
                            ? new JSONArray() : item.getJSONArray("options"))
                    .put("itemNote", nullable(item, "itemNote")));
        }
        long createdMs = body.has("createdAt") ? millis(body.getString("createdAt"))
                : System.currentTimeMillis();
        boolean requiresDecision = body.optBoolean("requiresDecision", true);
        int number = state.orders.size() + 1;
        List<JSONObject> events = state.orderEvents.computeIfAbsent(stallId, k -> new ArrayList<>());
        String eventId = "order-event-" + stallId + "-" + (events.size() + 1);
        JSONObject order = new JSONObject()
                .put("id", "order-" + number)
                .put("displayNumber", String.valueOf(100 + number))
                .put("stallId", stallId)
                .put("stallName", stall.getString("stallName"))
                .put("customerName", customer)
                .put("status", requiresDecision ? "pending_decision" : "preparing")
                .put("requiresDecision", requiresDecision)
                .put("fulfilmentType", body.optString("fulfilmentType", "pickup"))
                .put("paymentStatus", "paid")
                .put("createdAt", iso(createdMs))
                .put("collectionAt", JSONObject.NULL)
                .put("total", total)
                .put("cutleryRequested", body.optBoolean("cutleryRequested", false))
                .put("orderNote", nullable(body, "orderNote"))
                .put("deliveryAddress", nullable(body, "deliveryAddress"))
                .put("items", items)
                .put("z80EventId", eventId);
        if (requiresDecision) order.put("decisionExpiresAt", iso(createdMs + DECISION_WINDOW_MS));
        state.orders.add(order);
        // The event carries the order as it was when paid; later status changes stay out of it.
        events.add(new JSONObject().put("eventId", eventId).put("sequence", events.size() + 1)
                .put("type", "paid_order").put("order", new JSONObject(order.toString())));
        return order;
    }

    private static JSONObject requestQuote(BackendState state, String stallId, JSONObject body)
            throws JSONException {
        stall(state, stallId);
        JSONObject product = body.optJSONObject("product");
        String customer = body.optString("customerName", "").trim();
        int quantity = body.optInt("quantity", 1);
        if (product == null || product.optString("name", "").trim().isEmpty()
                || product.optString("image", "").trim().isEmpty()
                || customer.isEmpty() || quantity < 1 || quantity > 20) {
            throw new Failure(422, "invalid_quote",
                    "A customer name, a product with name and image, and 1 to 20 pieces are required");
        }
        long now = System.currentTimeMillis() / 1000L * 1000L;
        List<JSONObject> events = state.quoteEvents.computeIfAbsent(stallId, k -> new ArrayList<>());
        JSONObject quote = new JSONObject()
                .put("id", "quote-" + (state.quotes.size() + 1))
                .put("stallId", stallId)
                .put("customerName", customer)
                .put("quantity", quantity)
                .put("product", new JSONObject()
                        .put("id", product.optString("id", "product-" + (state.quotes.size() + 1)))
                        .put("name", product.getString("name"))
                        .put("image", product.getString("image")))
                .put("requestedAt", iso(now))
                .put("merchantRespondBy", iso(now + QUOTE_WINDOW_MS))
                .put("action", "enter_selling_price");
        events.add(new JSONObject().put("eventId", "quote-event-" + stallId + "-" + (events.size() + 1))
                .put("sequence", events.size() + 1).put("type", "variable_price_quote_requested")
                .put("quote", new JSONObject(quote.toString())));
        state.quotes.add(quote.put("status", "requested"));
        return quote;
    }

    // ---- Helpers ----------------------------------------------------------------------------

    /** The stall the admin API keeps; availability is shared with it. */
    private static JSONObject stall(BackendState state, String stallId) {
        if (!stallId.equals(state.stall.optString("id"))) {
            throw new Failure(404, "stall_not_found", "No such stall");
        }
        return state.stall;
    }

    private static JSONObject stallOrder(BackendState state, String stallId, String orderId)
            throws JSONException {
        JSONObject order = findById(state.orders, orderId);
        if (order == null || !order.getString("stallId").equals(stallId)) {
            throw new Failure(404, "order_not_found", "No such order for this stall");
        }
        return order;
    }

    private static JSONObject eventOf(BackendState state, String stallId, String orderId)
            throws JSONException {
        for (JSONObject event : state.orderEvents.getOrDefault(stallId, new ArrayList<>())) {
            if (event.getJSONObject("order").getString("id").equals(orderId)) return event;
        }
        return null;
    }

    private static JSONObject findById(List<JSONObject> values, String id) {
        for (JSONObject value : values) {
            if (id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    private static JSONObject found(JSONObject value, String what) {
        if (value == null) throw new Failure(404, what + "_not_found", "No such " + what);
        return value;
    }

    private static Object nullable(JSONObject json, String key) {
        String value = json.optString(key, "").trim();
        return json.isNull(key) || value.isEmpty() ? JSONObject.NULL : value;
    }

    private static long after(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) return 0L;
        for (String pair : query.split("&")) {
            if (pair.startsWith("after=")) return Long.parseLong(pair.substring(6));
        }
        return 0L;
    }

    private static String[] parts(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length()).split("/");
    }

    private static SimpleDateFormat format(String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    private static String iso(long epochMs) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(new Date(epochMs));
    }

    private static long millis(String iso) {
        try {
            return format("yyyy-MM-dd'T'HH:mm:ssX", "UTC").parse(iso).getTime();
        } catch (java.text.ParseException e) {
            throw new Failure(422, "invalid_time", "Times are yyyy-MM-ddTHH:mm:ssZ");
        }
    }

    private static String singaporeDate(long epochMs) {
        return format("yyyy-MM-dd", "Asia/Singapore").format(new Date(epochMs));
    }

    // ---- Plumbing ---------------------------------------------------------------------------

    private interface Route {
        JSONObject answer() throws IOException, JSONException;
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static void handle(HttpExchange exchange, Route route) throws IOException {
        try {
            JSONObject answer = route.answer();
            if (answer == null) {
                BackendServer.error(exchange, 404, "not_found", "No such call");
            } else {
                BackendServer.send(exchange, 200, answer);
            }
        } catch (Failure failure) {
            BackendServer.error(exchange, failure.status, failure.code, failure.getMessage());
        } catch (JSONException | IOException | RuntimeException bad) {
            BackendServer.error(exchange, 400, "bad_request", String.valueOf(bad.getMessage()));
        } finally {
            exchange.close();
        }
    }
}
