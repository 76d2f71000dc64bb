/*
 * STAND-IN, not part of the app: the Admin calls of the backend stand-in (see BackendServer).
 * The stall admin API under /api/admin on 127.0.0.1:4173: e-mail code sign-in (the code is
 * printed on the console and kept in BackendState.mailbox instead of being e-mailed), a session
 * cookie, the stall with its menu, ingredients and settings (kept in BackendState), order and
 * PayNow history read from BackendState.orders/payments. JSON keys are the app's model field
 * names; errors are {"error", "message"} with a Retry-After header for rate limits.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

final class AdminRoutes {
    static final String SEEDED_EMAIL = "owner@stall.example";
    private static final String COOKIE = "hawker_session";
    private static final int CODE_LIFETIME_SECONDS = 600;
    private static final int MAX_CODE_ATTEMPTS = 5;
    private static final int PAYNOW_PAGE_SIZE = 100;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final BackendState state;
    private final SecureRandom random = new SecureRandom();
    /** challengeId to {email, code, expiresAt, sentAt, attempts}. */
    private final Map<String, JSONObject> challenges = new HashMap<>();

    private AdminRoutes(BackendState state) {
        this.state = state;
    }

    static void register(BackendServer server) {
        AdminRoutes routes = new AdminRoutes(server.state);
        try {
            synchronized (server.state.lock) {
                routes.seed();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.admin.createContext("/api/admin/", routes::handle);
    }

    /** An error the handler turns into {"error", "message"}. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;
        final int retryAfter;

        Refusal(int status, String code, String message) {
            this(status, code, message, 0);
        }

        Refusal(int status, String code, String message, int retryAfter) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }

    private void seed() throws JSONException {
        if (state.stall.has("id")) return;
        String stallId = "S001";
        state.stall.put("id", stallId).put("stallName", "Demo Noodle Stall")
                .put("stallLocation", "Food Centre #01-01").put("open", false)
                .put("preparationMinutes", 15)
                .put("catalogRevision", 1L).put("payNowScopeCode", "DEMO01")
                .put("settings", new JSONObject().put("language", "en").put("volumePercent", 50)
                        .put("autoAcceptOrders", true).put("advancedOrdersEnabled", false)
                        .put("advancedOrderHours", 24).put("printReceipt", false)
                        .put("printOrderChit", true).put("printDeliveryChit", false)
                        .put("externalPrinterEnabled", false)
                        .put("externalPrinterType", "generic_lan").put("externalPrinterIp", "")
                        .put("rejectReasons", new JSONArray().put("Run out of ingredients")
                                .put("Close Earlier")));
        state.users.add(new JSONObject().put("id", "U001").put("name", "Stall Owner")
                .put("email", SEEDED_EMAIL).put("role", "owner").put("stallId", stallId));
        JSONObject size = new JSONObject().put("id", "grp-size").put("name", "Size")
                .put("selectionType", "single").put("required", true).put("minSelections", 1)
                .put("maxSelections", 1).put("options", new JSONArray()
                        .put(option("opt-regular", "Regular", 0)).put(option("opt-large", "Large", 1)));
        state.menuItems.add(item("item-laksa", stallId, "Laksa", "Local", "Main", 5.5,
                new JSONArray().put(size)));
        state.menuItems.add(item("item-tea", stallId, "Iced Lemon Tea", "Drink", "Drinks", 2,
                new JSONArray()));
        state.ingredients.add(new JSONObject().put("id", "ing-noodles").put("stallId", stallId)
                .put("name", "Noodles").put("enabled", true).put("sequence", 1)
                .put("productIds", new JSONArray().put("item-laksa")).put("modifierRefs", new JSONArray()));
        state.ingredients.add(new JSONObject().put("id", "ing-lemon").put("stallId", stallId)
                .put("name", "Lemon").put("enabled", true).put("sequence", 2)
                .put("productIds", new JSONArray().put("item-tea")).put("modifierRefs", new JSONArray()));
    }

    private static JSONObject option(String id, String name, double price) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("priceAdjustment", price)
                .put("available", true);
    }

    private static JSONObject item(String id, String stallId, String name, String type,
            String category, double price, JSONArray groups) throws JSONException {
        return new JSONObject().put("id", id).put("stallId", stallId).put("name", name)
                .put("type", type).put("category", category).put("price", price)
                .put("available", true).put("modifierGroups", groups);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/api/admin/".length())
                    .split("/");
            JSONObject body = "GET".equals(exchange.getRequestMethod())
                    ? new JSONObject() : BackendServer.readJson(exchange);
            synchronized (state.lock) {
                route(exchange, exchange.getRequestMethod(), path, body);
            }
        } catch (Refusal refusal) {
            if (refusal.retryAfter > 0) {
                exchange.getResponseHeaders().set("Retry-After", String.valueOf(refusal.retryAfter));
            }
            BackendServer.error(exchange, refusal.status, refusal.code, refusal.getMessage());
        } catch (IOException | JSONException | RuntimeException e) {
            BackendServer.error(exchange, 400, "invalid_request", "The request could not be read");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String[] path, JSONObject body)
            throws IOException, JSONException, Refusal {
        String route = method + " " + String.join("/", path);
        if (route.equals("POST auth/otp")) {
            requestCode(exchange, body);
            return;
        }
        if (route.equals("POST auth/otp/verify")) {
            verifyCode(exchange, body);
            return;
        }
        if (route.equals("POST auth/logout")) {
            state.sessions.remove(sessionCookie(exchange));
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        JSONObject user = signedInUser(exchange);
        if (route.equals("GET stall")) {
            String etag = "\"" + revision() + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            BackendServer.send(exchange, 200, snapshot(user));
            return;
        }
        if (route.equals("GET orders")) {
            BackendServer.send(exchange, 200, orders(user, query(exchange)));
            return;
        }
        if (route.equals("GET paynow/payments")) {
            BackendServer.send(exchange, 200, payments(user, query(exchange)));
            return;
        }
        if (route.equals("POST paynow/device-token")) {
            BackendServer.send(exchange, 200, deviceToken(user, body));
            return;
        }
        if (path.length < 3 || !path[0].equals("stalls")) throw notFound();
        if (!path[1].equals(user.getString("stallId"))) {
            throw new Refusal(403, "stall_mismatch", "This account cannot manage that stall");
        }
        String rest = method + " " + String.join("/", java.util.Arrays.copyOfRange(path, 2, path.length));
        if (rest.equals("POST status")) {
            updateStatus(body);
        } else if (rest.equals("PUT settings")) {
            state.stall.put("settings", settings(body));
        } else if (rest.equals("POST menu-items")) {
            JSONObject item = draft(body).put("id", "item-" + UUID.randomUUID())
                    .put("stallId", user.getString("stallId")).put("available", true);
            state.menuItems.add(item);
        } else if (path.length == 4 && rest.startsWith("PUT menu-items/")) {
            JSONObject item = menuItem(path[3]);
            JSONObject draft = draft(body);
            for (String key : new String[] {"name", "type", "category", "price", "modifierGroups"}) {
                item.put(key, draft.get(key));
            }
        } else if (path.length == 5 && rest.startsWith("POST menu-items/") && path[4].equals("availability")) {
            menuItem(path[3]).put("available", body.getBoolean("available"));
        } else if (rest.equals("GET ingredients")) {
            BackendServer.send(exchange, 200, ingredientList(user));
            return;
        } else if (path.length == 5 && rest.startsWith("POST ingredients/") && path[4].equals("availability")) {
            ingredient(path[3]).put("enabled", body.getBoolean("enabled"));
            bumpRevision();
            BackendServer.send(exchange, 200, ingredientList(user));
            return;
        } else {
            throw notFound();
        }
        bumpRevision();
        BackendServer.send(exchange, 200, snapshot(user));
    }

    private static Refusal notFound() {
        return new Refusal(404, "not_found", "No such admin call");
    }

    /** Moves with the catalogue and with open/preparation time, which the runtime calls change too. */
    private long revision() throws JSONException {
        return state.stall.getLong("catalogRevision") + state.availabilityVersion;
    }

    private void bumpRevision() throws JSONException {
        state.stall.put("catalogRevision", state.stall.getLong("catalogRevision") + 1);
    }

    private void requestCode(HttpExchange exchange, JSONObject body) throws IOException, JSONException, Refusal {
        String email = body.optString("email", "").trim().toLowerCase(Locale.ROOT);
        if (email.length() > 160 || !EMAIL.matcher(email).matches()) {
            throw new Refusal(400, "hoppy_otp_email_invalid", "Enter a valid email address");
        }
        if (userByEmail(email) == null) {
            throw new Refusal(403, "hoppy_otp_not_available",
                    "Email sign-in is not available for this address");
        }
        long now = System.currentTimeMillis();
        for (JSONObject challenge : challenges.values()) {
            long wait = challenge.getLong("sentAt") + state.otpResendAfterSeconds * 1000L - now;
            if (challenge.getString("email").equals(email) && wait > 0) {
                throw new Refusal(429, "hoppy_otp_rate_limited",
                        "Too many codes requested. Try again shortly", (int) ((wait + 999) / 1000));
            }
        }
        // A new code replaces any earlier one for this address.
        challenges.values().removeIf(challenge -> challenge.optString("email").equals(email));
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        String challengeId = UUID.randomUUID().toString();
        challenges.put(challengeId, new JSONObject().put("email", email).put("code", code)
                .put("sentAt", now).put("expiresAt", now + CODE_LIFETIME_SECONDS * 1000L)
                .put("attempts", 0));
        state.mailbox.put(email, code);
        System.out.println("[backend stand-in] sign-in code for " + email + ": " + code);
        BackendServer.send(exchange, 200, new JSONObject().put("challengeId", challengeId)
                .put("expiresInSeconds", CODE_LIFETIME_SECONDS)
                .put("resendAfterSeconds", Math.min(state.otpResendAfterSeconds, CODE_LIFETIME_SECONDS)));
    }

    private void verifyCode(HttpExchange exchange, JSONObject body) throws IOException, JSONException, Refusal {
        String challengeId = body.optString("challengeId", "");
        JSONObject challenge = challenges.get(challengeId);
        if (challenge == null) {
            throw new Refusal(400, "hoppy_otp_session_invalid",
                    "This sign-in request is no longer valid. Request a new code");
        }
        if (challenge.getLong("expiresAt") <= System.currentTimeMillis()) {
            challenges.remove(challengeId);
            throw new Refusal(400, "hoppy_otp_invalid_or_expired", "The code is wrong or has expired");
        }
        if (!challenge.getString("code").equals(body.optString("code", ""))) {
            int attempts = challenge.getInt("attempts") + 1;
            challenge.put("attempts", attempts);
            if (attempts >= MAX_CODE_ATTEMPTS) challenges.remove(challengeId);
            throw new Refusal(400, "hoppy_otp_invalid_or_expired", "The code is wrong or has expired");
        }
        challenges.remove(challengeId);
        JSONObject user = userByEmail(challenge.getString("email"));
        String session = UUID.randomUUID().toString();
        state.sessions.put(session, user.getString("id"));
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
        BackendServer.send(exchange, 200, new JSONObject().put("user", user));
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : state.users) {
            if (user.optString("email").equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private static String sessionCookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return "";
        for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(COOKIE)) return parts[1];
        }
        return "";
    }

    private JSONObject signedInUser(HttpExchange exchange) throws Refusal {
        String userId = state.sessions.get(sessionCookie(exchange));
        for (JSONObject user : state.users) {
            if (user.optString("id").equals(userId)) return user;
        }
        throw new Refusal(401, "unauthenticated", "Your session has ended. Sign in again");
    }

    private JSONObject snapshot(JSONObject user) throws JSONException {
        JSONObject stall = state.stall;
        int disabled = 0;
        for (JSONObject ingredient : state.ingredients) if (!ingredient.getBoolean("enabled")) disabled++;
        return new JSONObject().put("user", user).put("stallId", stall.getString("id"))
                .put("stallName", stall.getString("stallName"))
                .put("stallLocation", stall.getString("stallLocation"))
                .put("open", stall.getBoolean("open"))
                .put("preparationMinutes", stall.getInt("preparationMinutes"))
                .put("paymentEnabled", state.payNowMerchants.containsKey(stall.getString("id"))
                        && state.payNowMerchants.get(stall.getString("id")).optBoolean("enabled", false))
                .put("menuItems", new JSONArray(state.menuItems))
                .put("settings", stall.getJSONObject("settings"))
                .put("catalogRevision", revision())
                .put("hasDisabledIngredients", disabled > 0)
                .put("disabledIngredientCount", disabled);
    }

    private JSONObject ingredientList(JSONObject user) throws JSONException {
        return new JSONObject().put("user", user).put("stallId", user.getString("stallId"))
                .put("ingredients", new JSONArray(state.ingredients));
    }

    private void updateStatus(JSONObject body) throws JSONException, Refusal {
        if (body.has("preparationMinutes")) {
            int minutes = body.getInt("preparationMinutes");
            if (minutes < 1 || minutes > 240) {
                throw new Refusal(422, "invalid_preparation_minutes",
                        "Preparation time must be 1 to 240 minutes");
            }
            state.stall.put("preparationMinutes", minutes);
        }
        if (body.has("open")) state.stall.put("open", body.getBoolean("open"));
        state.availabilityVersion++;
    }

    private static JSONObject settings(JSONObject body) throws JSONException, Refusal {
        String language = body.getString("language");
        int volume = body.getInt("volumePercent");
        int hours = body.getInt("advancedOrderHours");
        if (!language.equals("en") && !language.equals("zh") && !language.equals("ms")) {
            throw new Refusal(422, "invalid_settings", "Language must be English, Chinese or Malay");
        }
        if (volume % 25 != 0 || volume < 0 || volume > 100 || hours < 1 || hours > 168) {
            throw new Refusal(422, "invalid_settings", "Volume or advance-order hours are out of range");
        }
        boolean printer = body.getBoolean("externalPrinterEnabled");
        String ip = body.optString("externalPrinterIp", "").trim();
        if (printer && ip.isEmpty()) {
            throw new Refusal(422, "invalid_settings", "Enter the LAN printer address");
        }
        JSONArray reasons = new JSONArray();
        Set<String> seen = new HashSet<>();
        JSONArray given = body.getJSONArray("rejectReasons");
        for (int index = 0; index < given.length(); index++) {
            String reason = given.getString(index).trim();
            if (!reason.isEmpty() && seen.add(reason)) reasons.put(reason);
        }
        JSONObject saved = new JSONObject().put("language", language).put("volumePercent", volume)
                .put("advancedOrderHours", hours).put("externalPrinterType", "generic_lan")
                .put("externalPrinterIp", ip).put("rejectReasons", reasons);
        for (String key : new String[] {"autoAcceptOrders", "advancedOrdersEnabled", "printReceipt",
                "printOrderChit", "printDeliveryChit", "externalPrinterEnabled"}) {
            saved.put(key, body.getBoolean(key));
        }
        return saved;
    }

    /** A menu item draft, checked as the server would before it is kept. */
    private static JSONObject draft(JSONObject body) throws JSONException, Refusal {
        String name = requireText(body, "name", 100);
        double price = body.getDouble("price");
        if (!(price > 0) || price > 10_000 || Math.abs(price * 100 - Math.rint(price * 100)) > 1e-6) {
            throw new Refusal(422, "invalid_menu_item", "Enter a price above zero with at most two decimals");
        }
        JSONArray groups = body.optJSONArray("modifierGroups");
        groups = groups == null ? new JSONArray() : groups;
        if (groups.length() > 12) throw new Refusal(422, "invalid_menu_item", "Too many modifier groups");
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < groups.length(); index++) {
            JSONObject group = groups.getJSONObject(index);
            String type = group.getString("selectionType");
            JSONArray options = group.getJSONArray("options");
            requireText(group, "name", 60);
            if (!ids.add(requireText(group, "id", 100))
                    || (!type.equals("single") && !type.equals("multiple"))
                    || options.length() < 1 || options.length() > 30) {
                throw new Refusal(422, "invalid_menu_item", "A modifier group is not valid");
            }
            for (int at = 0; at < options.length(); at++) {
                JSONObject option = options.getJSONObject(at);
                requireText(option, "name", 80);
                if (!ids.add(requireText(option, "id", 100)) || option.getDouble("priceAdjustment") < 0) {
                    throw new Refusal(422, "invalid_menu_item", "A modifier option is not valid");
                }
            }
        }
        return new JSONObject().put("name", name).put("type", body.optString("type", "").trim())
                .put("category", body.optString("category", "").trim()).put("price", price)
                .put("modifierGroups", groups);
    }

    private static String requireText(JSONObject json, String key, int maximum) throws Refusal {
        String value = json.optString(key, "").trim();
        if (value.isEmpty() || value.length() > maximum) {
            throw new Refusal(422, "invalid_" + key, "Enter a " + key + " of at most " + maximum + " characters");
        }
        return value;
    }

    private JSONObject menuItem(String id) throws Refusal {
        for (JSONObject item : state.menuItems) if (item.optString("id").equals(id)) return item;
        throw new Refusal(404, "menu_item_not_found", "That menu item no longer exists");
    }

    private JSONObject ingredient(String id) throws Refusal {
        for (JSONObject item : state.ingredients) if (item.optString("id").equals(id)) return item;
        throw new Refusal(404, "ingredient_not_found", "That ingredient no longer exists");
    }

    private JSONObject deviceToken(JSONObject user, JSONObject body) throws JSONException, Refusal {
        String serial = requireText(body, "deviceSerial", 128);
        JSONObject merchant = state.payNowMerchants.get(user.getString("stallId"));
        if (merchant == null) {
            throw new Refusal(503, "paynow_qr_not_configured", "PayNow QR is not configured");
        }
        if (!merchant.optBoolean("enabled", false)) {
            throw new Refusal(503, "paynow_qr_disabled", "PayNow QR is disabled");
        }
        String token = UUID.randomUUID().toString();
        JSONObject session = new JSONObject().put("token", token).put("deviceSerial", serial)
                .put("referenceScopeCode", state.stall.getString("payNowScopeCode"))
                .put("expiresAtEpochMs", System.currentTimeMillis() + 12L * 3600_000L)
                .put("stallId", user.getString("stallId"));
        state.payNowDeviceSessions.put(token, session);
        return session;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static long epochMillis(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    private static boolean inRange(long at, Map<String, String> query) {
        String from = query.getOrDefault("from", "");
        String to = query.getOrDefault("to", "");
        return (from.isEmpty() || at >= epochMillis(from)) && (to.isEmpty() || at < epochMillis(to));
    }

    private JSONObject orders(JSONObject user, Map<String, String> query) throws JSONException, Refusal {
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        if (limit < 1 || limit > 1001) throw new Refusal(400, "invalid_limit", "limit must be 1 to 1001");
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject entry : state.orders) {
            JSONObject order = entry.has("order") ? entry.getJSONObject("order") : entry;
            if (!order.optString("stallId").equals(user.getString("stallId"))) continue;
            if (!inRange(epochMillis(order.getString("createdAt")), query)) continue;
            selected.add(historyOrder(order, entry.optString("eventId", "")));
        }
        selected.sort((a, b) -> Long.compare(b.optLong("createdAtMs"), a.optLong("createdAtMs")));
        JSONArray orders = new JSONArray();
        for (JSONObject order : selected.subList(0, Math.min(limit, selected.size()))) {
            order.remove("createdAtMs");
            orders.put(order);
        }
        return new JSONObject().put("user", user).put("stallId", user.getString("stallId"))
                .put("orders", orders);
    }

    /** A runtime-feed order in the history shape: item unitPrice becomes price, total minor units. */
    private static JSONObject historyOrder(JSONObject order, String eventId) throws JSONException {
        JSONObject history = new JSONObject();
        for (String key : new String[] {"id", "stallId", "customerName", "createdAt", "status",
                "paymentStatus", "fulfilmentType", "requiresDecision", "displayNumber", "stallName",
                "collectionAt", "cutleryRequested", "orderNote", "deliveryAddress"}) {
            if (order.has(key)) history.put(key, order.get(key));
        }
        history.put("z80EventId", order.optString("z80EventId", eventId));
        history.put("totalAmountMinor", new BigDecimal(order.get("total").toString())
                .movePointRight(2).longValueExact());
        history.put("createdAtMs", epochMillis(order.getString("createdAt")));
        JSONArray items = new JSONArray();
        JSONArray given = order.optJSONArray("items");
        for (int index = 0; given != null && index < given.length(); index++) {
            JSONObject item = given.getJSONObject(index);
            JSONObject copy = new JSONObject(item.toString());
            if (!copy.has("price")) copy.put("price", item.opt("unitPrice"));
            copy.remove("unitPrice");
            items.put(copy);
        }
        return history.put("items", items);
    }

    /** Newest first, 100 a page; the cursor is the next page's offset. */
    private JSONObject payments(JSONObject user, Map<String, String> query) throws JSONException, Refusal {
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject payment : state.payments) {
            if (!payment.optString("stallId").equals(user.getString("stallId"))) continue;
            if (!inRange(epochMillis(payment.getString("receivedAt")), query)) continue;
            selected.add(payment);
        }
        selected.sort((a, b) -> {
            int time = Long.compare(epochMillis(b.optString("receivedAt")), epochMillis(a.optString("receivedAt")));
            return time != 0 ? time : b.optString("txnRefId").compareTo(a.optString("txnRefId"));
        });
        String cursor = query.getOrDefault("cursor", "");
        int offset;
        try {
            offset = cursor.isEmpty() ? 0 : Integer.parseInt(cursor.substring(1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new Refusal(400, "invalid_cursor", "The page cursor is not valid");
        }
        JSONArray page = new JSONArray();
        int end = Math.min(selected.size(), offset + PAYNOW_PAGE_SIZE);
        for (int index = offset; index < end; index++) {
            JSONObject payment = selected.get(index);
            JSONObject copy = new JSONObject();
            for (String key : new String[] {"txnRefId", "paymentReference", "amountMinor", "currency",
                    "receivedAt", "stallId"}) {
                copy.put(key, payment.get(key));
            }
            page.put(copy);
        }
        return new JSONObject().put("user", user).put("stallId", user.getString("stallId"))
                .put("payments", page).put("nextCursor", end < selected.size() ? "o" + end : "")
                .put("snapshotLimit", 0).put("snapshotComplete", false);
    }
}
