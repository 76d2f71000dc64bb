/*
 * Implements the stall admin repository as JSON over HttpURLConnection against a single base URL.
 * Most public operations build a body with object and put, send it through call, which attaches
 * the stored session cookie, and turn the reply into a model via parse and one of the static
 * parsers such as snapshot, orderHistory or ingredientList. The two login paths go through
 * startSession instead, which sends no cookie, stores the Set-Cookie pairs the server returns, and
 * then loads the snapshot with that new cookie. The session store is the only shared state: it is
 * read before every call, written on login, cleared on logout, and cleared on a 401 only while the
 * refused cookie is still the stored one. Non-2xx answers become AdminApiException carrying the
 * server's error code, message and Retry-After seconds.
 */
package com.mivabex.z80hardwaretest.admin;

import android.content.Context;

import com.mivabex.z80hardwaretest.HawkerEnvironmentStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stall admin calls to Hawker Online over HTTPS (HTTP for the local server). The session is a
 * cookie kept by StallAdminSessionStore for this base URL; every other call sends it back.
 * JSON keys are the AdminModels field names.
 */
public final class HawkerOnlineAdminRepository implements StallAdminRepository {
    /**
     * Applied to every connection in send; a connect or read that runs past these limits surfaces
     * as an IOException from HttpURLConnection.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    /**
     * Every request URL is this string plus a path, and it is also the key under which the session
     * cookie is stored and read.
     */
    private final String baseUrl;
    private final StallAdminSessionStore sessionStore;

    /**
     * Throws IllegalArgumentException for a null context or for any address HawkerEnvironmentStore
     * does not allow; the allow check sees the untrimmed value.
     */
    public HawkerOnlineAdminRepository(Context context, String baseUrl) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (!HawkerEnvironmentStore.isAllowedAdminBaseUrl(baseUrl)) {
            throw new IllegalArgumentException("Hawker Online address is not configured");
        }
        // One normalised string, since the session store wipes a session read under another URL.
        this.baseUrl = baseUrl.trim();
        // LOCAL is chosen only on an exact match with LOCAL_ADMIN_BASE_URL after trimming; any
        // other allowed address gets a LIVE session store.
        this.sessionStore = new StallAdminSessionStore(context,
                HawkerEnvironmentStore.LOCAL_ADMIN_BASE_URL.equals(this.baseUrl)
                        ? HawkerEnvironmentStore.Environment.LOCAL
                        : HawkerEnvironmentStore.Environment.LIVE);
    }

    @Override
    public AdminModels.Snapshot load() throws IOException {
        // No If-None-Match is sent, so a body is expected; a 204 or an empty 2xx body reaches
        // parse as null and fails as an empty response.
        return parse(call("GET", "/api/admin/stall", null, null), HawkerOnlineAdminRepository::snapshot);
    }

    /** A conditional GET: 304 for the current revision means nothing changed. */
    @Override
    public AdminModels.Snapshot loadIfChanged(long currentRevision) throws IOException {
        // The revision is sent quoted, so revision 42 becomes If-None-Match: "42". A 304 (or 204)
        // makes call return null, and this method then returns null rather than a snapshot, so
        // callers must read null as unchanged.
        JSONObject body = call("GET", "/api/admin/stall", null, "\"" + currentRevision + "\"");
        return body == null ? null : parse(body, HawkerOnlineAdminRepository::snapshot);
    }

    @Override
    public AdminModels.LoginOtpChallenge requestLoginOtp(String email) throws IOException {
        // challengeId, expiresInSeconds and resendAfterSeconds are required; a missing one raises
        // JSONException, which parse turns into IOException.
        JSONObject body = object("email", email);
        return parse(call("POST", "/api/admin/auth/otp", body, null), json ->
                new AdminModels.LoginOtpChallenge(json.getString("challengeId"),
                        json.getInt("expiresInSeconds"), json.getInt("resendAfterSeconds")));
    }

    @Override
    public AdminModels.Snapshot loginWithOtp(String verificationId, String code) throws IOException {
        // verificationId is sent under the key challengeId, the same key requestLoginOtp reads its
        // challenge id from.
        JSONObject body = object("challengeId", verificationId);
        put(body, "code", code);
        // A rejected code fails inside startSession and propagates unwrapped; only a failure of
        // the following load, after the cookie has been saved, is wrapped in
        // LoginOtpSessionAcceptedException.
        startSession("/api/admin/auth/otp/verify", body);
        try {
            return load();
        } catch (IOException error) {
            throw new LoginOtpSessionAcceptedException(error);
        }
    }

    @Override
    public boolean hasStoredSession() {
        // True whenever any non-empty cookie is stored for this base URL; it does not check that
        // the server still accepts it.
        return !sessionStore.getCookie(baseUrl).isEmpty();
    }

    @Override
    public AdminModels.Snapshot login(String email, String password) throws IOException {
        JSONObject body = object("email", email);
        put(body, "password", password);
        // Same flow as the OTP login, but a failing load propagates as a plain IOException while
        // the new cookie stays stored.
        startSession("/api/admin/auth/login", body);
        return load();
    }

    /** The local session ends even when the server cannot be told. */
    @Override
    public void logout() throws IOException {
        // The request carries the current cookie and a "{}" body; a network error or
        // AdminApiException still propagates, but only after the finally block has cleared the
        // store.
        try {
            call("POST", "/api/admin/auth/logout", new JSONObject(), null);
        } finally {
            sessionStore.clear();
        }
    }

    @Override
    public AdminModels.PayNowDeviceSession issuePayNowDeviceToken(String deviceSerialNumber)
            throws IOException {
        // The response must echo deviceSerial and include token, referenceScopeCode and an
        // epoch-millisecond expiry, all required.
        JSONObject body = object("deviceSerial", deviceSerialNumber);
        return parse(call("POST", "/api/admin/paynow/device-token", body, null), json ->
                new AdminModels.PayNowDeviceSession(json.getString("token"),
                        json.getString("deviceSerial"), json.getString("referenceScopeCode"),
                        json.getLong("expiresAtEpochMs")));
    }

    @Override
    public AdminModels.Snapshot setStallOpen(String stallId, boolean open) throws IOException {
        // Passing null for preparation minutes means only the open flag is sent.
        return updateStallSettings(stallId, open, null);
    }

    @Override
    public AdminModels.Snapshot setPreparationMinutes(String stallId, int preparationMinutes)
            throws IOException {
        // Passing null for open means only preparationMinutes is sent.
        return updateStallSettings(stallId, null, preparationMinutes);
    }

    @Override
    public AdminModels.Snapshot setOperationalSettings(String stallId,
            AdminModels.StallSettings settings) throws IOException {
        // A PUT with every settings field written by settingsJson; a null string field is sent as
        // JSON null rather than left out.
        return parse(call("PUT", stallPath(stallId, "/settings"), settingsJson(settings), null),
                HawkerOnlineAdminRepository::snapshot);
    }

    @Override
    public AdminModels.Snapshot setMenuItemAvailable(String stallId, String itemId,
            boolean available) throws IOException {
        // itemId goes through segment so it stays one path segment: "a/b c" becomes "a%2Fb%20c".
        JSONObject body = object("available", available);
        return parse(call("POST",
                stallPath(stallId, "/menu-items/" + segment(itemId) + "/availability"), body, null),
                HawkerOnlineAdminRepository::snapshot);
    }

    @Override
    public AdminModels.Snapshot createMenuItem(String expectedStallId,
            AdminModels.MenuItemDraft draft) throws IOException {
        // The new item gets no id from the client; the server answers with the whole refreshed
        // snapshot.
        return parse(call("POST", stallPath(expectedStallId, "/menu-items"), draftJson(draft), null),
                HawkerOnlineAdminRepository::snapshot);
    }

    @Override
    public AdminModels.Snapshot updateMenuItem(String expectedStallId, String itemId,
            AdminModels.MenuItemDraft draft) throws IOException {
        return parse(call("PUT", stallPath(expectedStallId, "/menu-items/" + segment(itemId)),
                draftJson(draft), null), HawkerOnlineAdminRepository::snapshot);
    }

    @Override
    public AdminModels.OrderHistory loadOrderHistory() throws IOException {
        // Unfiltered history, parsed by the same orderHistory parser as the filtered variant.
        return parse(call("GET", "/api/admin/orders", null, null),
                HawkerOnlineAdminRepository::orderHistory);
    }

    @Override
    public AdminModels.OrderHistory loadOrderHistory(String createdAtFrom, String createdAtTo,
            int limit) throws IOException {
        // Each value is form-encoded and a null becomes an empty parameter, so a null from gives
        // "from=&to=..."; limit is sent as given, with no range check.
        String path = "/api/admin/orders?from=" + query(createdAtFrom) + "&to=" + query(createdAtTo)
                + "&limit=" + limit;
        return parse(call("GET", path, null, null), HawkerOnlineAdminRepository::orderHistory);
    }

    /** cursor is the opaque cursor of the previous page. */
    @Override
    public AdminModels.PayNowHistoryPage loadPayNowHistoryPage(String cursor,
            String receivedAtFrom, String receivedAtTo) throws IOException {
        // A null cursor becomes "cursor=" with an empty value, as do null date bounds.
        String path = "/api/admin/paynow/payments?cursor=" + query(cursor)
                + "&from=" + query(receivedAtFrom) + "&to=" + query(receivedAtTo);
        return parse(call("GET", path, null, null), json -> {
            // The payments array and every field of each payment are required; any gap fails the
            // whole page as an invalid response.
            JSONArray array = json.getJSONArray("payments");
            ArrayList<AdminModels.PayNowHistoryPayment> payments = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject payment = array.getJSONObject(index);
                payments.add(new AdminModels.PayNowHistoryPayment(payment.getString("txnRefId"),
                        payment.getString("paymentReference"), payment.getLong("amountMinor"),
                        payment.getString("currency"), payment.getString("receivedAt"),
                        payment.getString("stallId")));
            }
            // An absent or JSON-null nextCursor becomes an empty string; snapshotLimit defaults to
            // 0 and snapshotComplete to false.
            return new AdminModels.PayNowHistoryPage(user(json.getJSONObject("user")),
                    json.getString("stallId"), payments, text(json, "nextCursor"),
                    json.optInt("snapshotLimit", 0), json.optBoolean("snapshotComplete", false));
        });
    }

    @Override
    public AdminModels.IngredientList loadIngredients(String expectedStallId) throws IOException {
        // The stall id in the path is encoded by stallPath; the reply must carry the user, stallId
        // and ingredients array.
        return parse(call("GET", stallPath(expectedStallId, "/ingredients"), null, null),
                HawkerOnlineAdminRepository::ingredientList);
    }

    @Override
    public AdminModels.IngredientList setIngredientEnabled(String expectedStallId,
            String ingredientId, boolean enabled) throws IOException {
        // Ingredient availability is sent under the key "enabled", whereas menu item availability
        // uses "available".
        JSONObject body = object("enabled", enabled);
        return parse(call("POST", stallPath(expectedStallId,
                "/ingredients/" + segment(ingredientId) + "/availability"), body, null),
                HawkerOnlineAdminRepository::ingredientList);
    }

    /** A null value is left as it is on the server. */
    @Override
    public AdminModels.Snapshot updateStallSettings(String stallId, Boolean open,
            Integer preparationMinutes) throws IOException {
        // Keys are added only for non-null arguments, so with both null the server receives an
        // empty object {}.
        JSONObject body = new JSONObject();
        if (open != null) put(body, "open", open);
        if (preparationMinutes != null) put(body, "preparationMinutes", preparationMinutes);
        return parse(call("POST", stallPath(stallId, "/status"), body, null),
                HawkerOnlineAdminRepository::snapshot);
    }

    /**
     * One of the runtime service's calls (order and quote feeds, decisions, quote responses,
     * availability, heartbeat): the JSON answer, empty for none. Failures are AdminApiException.
     */
    public JSONObject runtimeCall(String method, String path, JSONObject body) throws IOException {
        // call returns null for 204, 304 or an empty 2xx body; mapping that to an empty object
        // means runtime callers never see null. Transport failures stay plain IOException.
        JSONObject answer = call(method, path, body, null);
        return answer == null ? new JSONObject() : answer;
    }

    /**
     * Sends with an empty cookie, so no Cookie header goes out and a previously stored session is
     * not presented during login.
     */
    private void startSession(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = send("POST", path, body, "", null);
        try {
            // Headers are read first, but the cookie is saved only after readResponse accepts the
            // status, so an error status throws without storing anything.
            String cookie = sessionCookie(connection);
            // The parsed body is discarded; this call is made only for its status check and error
            // mapping.
            readResponse(connection, "");
            // A 2xx without any usable name=value Set-Cookie pair is treated as a failed login.
            if (cookie.isEmpty()) {
                throw new IOException("Hawker Online did not start a session");
            }
            sessionStore.save(baseUrl, cookie);
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the JSON body, or null for 204 and 304. */
    private JSONObject call(String method, String path, JSONObject body, String ifNoneMatch)
            throws IOException {
        // The cookie is read afresh on each call, so a login or logout between calls takes effect
        // at once; the same string goes to readResponse so a 401 clears only this cookie.
        String cookie = sessionStore.getCookie(baseUrl);
        HttpURLConnection connection = send(method, path, body, cookie, ifNoneMatch);
        try {
            return readResponse(connection, cookie);
        } finally {
            // Disconnecting in finally runs after the body has been fully read or an error has
            // been built from it.
            connection.disconnect();
        }
    }

    private HttpURLConnection send(String method, String path, JSONObject body, String cookie,
            String ifNoneMatch) throws IOException {
        // The admin executor is stopped with shutdownNow; a pending request is not started then.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Hawker Online request cancelled");
        }
        // The URL is plain concatenation, so path must begin with "/" and already be
        // percent-encoded.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        // Redirects are not followed: any 3xx other than 304 reaches readResponse as a non-success
        // status and becomes AdminApiException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        // An empty cookie means the Cookie header is omitted entirely rather than sent blank.
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (ifNoneMatch != null) connection.setRequestProperty("If-None-Match", ifNoneMatch);
        if (body != null) {
            // The body is encoded once so the length given to fixed-length mode equals the bytes
            // written; "{}" sends exactly 2 bytes.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the output stream completes the request body before getResponseCode is
            // called.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    private JSONObject readResponse(HttpURLConnection connection, String cookie) throws IOException {
        // Blocks until the status line arrives, bounded by the read timeout.
        int status = connection.getResponseCode();
        // Neither status has a body to read, so null is returned without opening a stream.
        if (status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return null;
        }
        boolean success = status >= 200 && status < 300;
        // Error statuses are read from the error stream, which can be null; readText then yields
        // "", giving the generic message below.
        String text = readText(success ? connection.getInputStream() : connection.getErrorStream());
        if (!success) {
            throw apiError(status, text, connection.getHeaderField("Retry-After"), cookie);
        }
        // A 2xx whose body is empty after trimming looks to callers exactly like a 204.
        if (text.isEmpty()) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            // A 2xx body that is not a JSON object is reported as IOException, not
            // AdminApiException.
            throw new IOException("Hawker Online sent an unreadable response", error);
        }
    }

    /**
     * Example: a 429 with body {"error":"x"} and Retry-After: 30 gives code "x", message "Hawker
     * Online request failed (HTTP 429)" and a retry of 30 seconds.
     */
    private AdminApiException apiError(int status, String text, String retryAfter, String cookie) {
        String code = "";
        String message = "";
        try {
            JSONObject json = new JSONObject(text);
            // Through text, an absent or JSON-null error or message becomes an empty string.
            code = text(json, "error");
            message = text(json, "message");
        } catch (JSONException ignored) {
            // A body that is not JSON keeps the generic message.
        }
        if (message.isEmpty()) message = "Hawker Online request failed (HTTP " + status + ")";
        // The cookie that was refused is dropped, unless a newer session replaced it meanwhile.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            sessionStore.clearIfMatches(baseUrl, cookie);
        }
        return new AdminApiException(status, code, message, retryAfterSeconds(retryAfter));
    }

    /**
     * Only the delta-seconds form parses; a missing header, an HTTP-date or a value beyond long
     * range gives 0. Large values clamp to Integer.MAX_VALUE, while a negative number is returned
     * as it is.
     */
    private static int retryAfterSeconds(String header) {
        if (header == null) return 0;
        try {
            return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(header.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Keeps only the name=value part of each Set-Cookie header: "sid=abc; Path=/; HttpOnly" yields
     * "sid=abc", and a second header with "k=v" makes "sid=abc; k=v". A value with no '=' or an
     * empty name is skipped.
     */
    private static String sessionCookie(HttpURLConnection connection) {
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which must be skipped
            // before the case-insensitive name comparison.
            if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                String pair = value.split(";", 2)[0].trim();
                if (pair.indexOf('=') < 1) continue;
                if (cookie.length() > 0) cookie.append("; ");
                cookie.append(pair);
            }
        }
        return cookie.toString();
    }

    /**
     * Reads the whole stream into memory, closes it, decodes it as UTF-8 and trims surrounding
     * whitespace.
     */
    private static String readText(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            return buffer.toString("UTF-8").trim();
        }
    }

    /**
     * Lets parser lambdas throw the checked JSONException, which java.util.function.Function does
     * not allow.
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /** The model constructors reject bad data; either failure is an unusable response. */
    private static <T> T parse(JSONObject json, Parser<T> parser) throws IOException {
        // A null here comes from a 204, 304 or empty 2xx body on a call that needs data.
        if (json == null) throw new IOException("Hawker Online sent an empty response");
        try {
            return parser.parse(json);
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("Hawker Online sent an invalid response", error);
        }
    }

    /**
     * Example: stallId "S 1" with "/settings" gives "/api/admin/stalls/S%201/settings".
     */
    private static String stallPath(String stallId, String rest) {
        return "/api/admin/stalls/" + segment(stallId) + rest;
    }

    /**
     * URLEncoder produces form encoding, where a space is '+'; in a path '+' is literal, so it
     * becomes %20. A '+' in the input is already %2B and stays untouched.
     */
    private static String segment(String value) {
        return query(value).replace("+", "%20");
    }

    /**
     * A null value encodes as an empty string; UTF-8 support is required of every Java platform,
     * so the catch cannot fire in practice.
     */
    private static String query(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONObject object(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    /**
     * org.json removes a key when put is given null, so JSONObject.NULL keeps the key with an
     * explicit null. A JSONException, such as for a non-finite double, becomes
     * IllegalArgumentException, which escapes the public methods unwrapped rather than as
     * IOException.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(key + " is invalid", error);
        }
    }

    /**
     * An absent key or JSON null gives ""; a non-string value is returned as its string form, so 5
     * becomes "5".
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * A null array gives an empty list, which lets optional arrays be passed straight from
     * optJSONArray.
     */
    private static List<String> texts(JSONArray array) throws JSONException {
        ArrayList<String> values = new ArrayList<>();
        if (array == null) return values;
        for (int index = 0; index < array.length(); index++) values.add(array.getString(index));
        return values;
    }

    /**
     * Writes all twelve settings fields on every call, so the PUT always carries the complete
     * settings.
     */
    private static JSONObject settingsJson(AdminModels.StallSettings settings) {
        JSONObject json = new JSONObject();
        put(json, "language", settings.language);
        put(json, "volumePercent", settings.volumePercent);
        put(json, "autoAcceptOrders", settings.autoAcceptOrders);
        put(json, "advancedOrdersEnabled", settings.advancedOrdersEnabled);
        put(json, "advancedOrderHours", settings.advancedOrderHours);
        put(json, "printReceipt", settings.printReceipt);
        put(json, "printOrderChit", settings.printOrderChit);
        put(json, "printDeliveryChit", settings.printDeliveryChit);
        put(json, "externalPrinterEnabled", settings.externalPrinterEnabled);
        put(json, "externalPrinterType", settings.externalPrinterType);
        put(json, "externalPrinterIp", settings.externalPrinterIp);
        // rejectReasons is copied element by element into a JSONArray, keeping their order.
        put(json, "rejectReasons", new JSONArray(settings.rejectReasons));
        return json;
    }

    /**
     * Group and option key names match those read back by modifierGroups, and the order of groups
     * and options is preserved. The draft carries no item id; updates put it in the path instead.
     */
    private static JSONObject draftJson(AdminModels.MenuItemDraft draft) {
        JSONArray groups = new JSONArray();
        for (AdminModels.ModifierGroup group : draft.modifierGroups) {
            JSONArray options = new JSONArray();
            for (AdminModels.ModifierOption option : group.options) {
                JSONObject json = object("id", option.id);
                put(json, "name", option.name);
                put(json, "priceAdjustment", option.priceAdjustment);
                put(json, "available", option.available);
                options.put(json);
            }
            JSONObject json = object("id", group.id);
            put(json, "name", group.name);
            put(json, "selectionType", group.selectionType);
            put(json, "required", group.required);
            put(json, "minSelections", group.minSelections);
            put(json, "maxSelections", group.maxSelections);
            put(json, "options", options);
            groups.put(json);
        }
        JSONObject json = object("name", draft.name);
        put(json, "type", draft.type);
        put(json, "category", draft.category);
        put(json, "price", draft.price);
        put(json, "modifierGroups", groups);
        return json;
    }

    /**
     * Every user field goes through text, so missing ones become "" rather than failing; only the
     * user object itself is required by the callers.
     */
    private static AdminModels.User user(JSONObject json) {
        return new AdminModels.User(text(json, "id"), text(json, "name"), text(json, "email"),
                text(json, "role"), text(json, "stallId"));
    }

    /**
     * Required: menuItems, user, stallId, open and preparationMinutes, plus id, stallId, name,
     * price and available on each item. paymentEnabled defaults to false, catalogRevision to 0,
     * the ingredient flags to false and 0, and absent settings are passed on as null.
     */
    private static AdminModels.Snapshot snapshot(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("menuItems");
        ArrayList<AdminModels.MenuItem> items = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            items.add(new AdminModels.MenuItem(item.getString("id"), item.getString("stallId"),
                    item.getString("name"), text(item, "type"), text(item, "category"),
                    item.getDouble("price"), item.getBoolean("available"),
                    modifierGroups(item.optJSONArray("modifierGroups"))));
        }
        JSONObject settings = json.optJSONObject("settings");
        return new AdminModels.Snapshot(user(json.getJSONObject("user")), json.getString("stallId"),
                text(json, "stallName"), text(json, "stallLocation"), json.getBoolean("open"),
                json.getInt("preparationMinutes"), json.optBoolean("paymentEnabled", false), items,
                settings == null ? null : settings(settings), json.optLong("catalogRevision", 0L),
                json.optBoolean("hasDisabledIngredients", false),
                json.optInt("disabledIngredientCount", 0));
    }

    /**
     * An absent array gives no groups, but within a group the options array is required; an option
     * without priceAdjustment gets 0 and without available gets true.
     */
    private static List<AdminModels.ModifierGroup> modifierGroups(JSONArray array)
            throws JSONException {
        ArrayList<AdminModels.ModifierGroup> groups = new ArrayList<>();
        if (array == null) return groups;
        for (int index = 0; index < array.length(); index++) {
            JSONObject group = array.getJSONObject(index);
            JSONArray optionArray = group.getJSONArray("options");
            ArrayList<AdminModels.ModifierOption> options = new ArrayList<>();
            for (int at = 0; at < optionArray.length(); at++) {
                JSONObject option = optionArray.getJSONObject(at);
                options.add(new AdminModels.ModifierOption(option.getString("id"),
                        option.getString("name"), option.optDouble("priceAdjustment", 0d),
                        option.optBoolean("available", true)));
            }
            groups.add(new AdminModels.ModifierGroup(group.getString("id"), group.getString("name"),
                    group.getString("selectionType"), group.getBoolean("required"),
                    group.getInt("minSelections"), group.getInt("maxSelections"), options));
        }
        return groups;
    }

    /**
     * Each missing field takes its value from StallSettings.defaults(), except the printer type
     * and address, which become "" through text. An absent rejectReasons keeps the defaults, while
     * a present empty array gives an empty list.
     */
    private static AdminModels.StallSettings settings(JSONObject json) throws JSONException {
        AdminModels.StallSettings defaults = AdminModels.StallSettings.defaults();
        JSONArray reasons = json.optJSONArray("rejectReasons");
        return new AdminModels.StallSettings(json.optString("language", defaults.language),
                json.optInt("volumePercent", defaults.volumePercent),
                json.optBoolean("autoAcceptOrders", defaults.autoAcceptOrders),
                json.optBoolean("advancedOrdersEnabled", defaults.advancedOrdersEnabled),
                json.optInt("advancedOrderHours", defaults.advancedOrderHours),
                json.optBoolean("printReceipt", defaults.printReceipt),
                json.optBoolean("printOrderChit", defaults.printOrderChit),
                json.optBoolean("printDeliveryChit", defaults.printDeliveryChit),
                json.optBoolean("externalPrinterEnabled", defaults.externalPrinterEnabled),
                text(json, "externalPrinterType"), text(json, "externalPrinterIp"),
                reasons == null ? defaults.rejectReasons : texts(reasons));
    }

    /**
     * Each ingredient needs id, stallId, name, enabled and sequence; modifierRefs and productIds
     * are optional and become empty lists.
     */
    private static AdminModels.IngredientList ingredientList(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("ingredients");
        ArrayList<AdminModels.Ingredient> ingredients = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject ingredient = array.getJSONObject(index);
            ArrayList<AdminModels.IngredientModifierRef> refs = new ArrayList<>();
            JSONArray refArray = ingredient.optJSONArray("modifierRefs");
            // The null check sits in the loop condition, so an absent modifierRefs simply skips
            // the loop.
            for (int at = 0; refArray != null && at < refArray.length(); at++) {
                JSONObject ref = refArray.getJSONObject(at);
                refs.add(new AdminModels.IngredientModifierRef(ref.getString("menuItemId"),
                        ref.getString("groupId"), ref.getString("optionId")));
            }
            ingredients.add(new AdminModels.Ingredient(ingredient.getString("id"),
                    ingredient.getString("stallId"), ingredient.getString("name"),
                    ingredient.getBoolean("enabled"), ingredient.getInt("sequence"),
                    texts(ingredient.optJSONArray("productIds")), refs));
        }
        return new AdminModels.IngredientList(user(json.getJSONObject("user")),
                json.getString("stallId"), ingredients);
    }

    private static AdminModels.OrderHistory orderHistory(JSONObject json) throws JSONException {
        // The orders array is required; each element is parsed by order, and one bad order fails
        // the whole history.
        JSONArray array = json.getJSONArray("orders");
        ArrayList<AdminModels.OrderHistoryOrder> orders = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) orders.add(order(array.getJSONObject(index)));
        return new AdminModels.OrderHistory(user(json.getJSONObject("user")),
                json.getString("stallId"), orders);
    }

    /** The total comes either in minor units or as a major-unit amount with two decimals. */
    private static AdminModels.OrderHistoryOrder order(JSONObject json) throws JSONException {
        // An absent items array yields an order with no items rather than an error.
        JSONArray array = json.optJSONArray("items");
        ArrayList<AdminModels.OrderHistoryItem> items = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            ArrayList<AdminModels.OrderHistoryModifierSelection> selections = new ArrayList<>();
            JSONArray selectionArray = item.optJSONArray("modifierSelections");
            for (int at = 0; selectionArray != null && at < selectionArray.length(); at++) {
                JSONObject selection = selectionArray.getJSONObject(at);
                ArrayList<AdminModels.OrderHistoryModifierOption> options = new ArrayList<>();
                JSONArray optionArray = selection.optJSONArray("options");
                // Options of a selection are optional, and a missing priceAdjustment counts as 0.
                for (int o = 0; optionArray != null && o < optionArray.length(); o++) {
                    JSONObject option = optionArray.getJSONObject(o);
                    options.add(new AdminModels.OrderHistoryModifierOption(
                            option.getString("optionId"), option.getString("name"),
                            option.optDouble("priceAdjustment", 0d)));
                }
                selections.add(new AdminModels.OrderHistoryModifierSelection(
                        selection.getString("groupId"), selection.getString("groupName"),
                        selection.getString("selectionType"), options));
            }
            // menuItemId, quantity and price are required per item; name and itemNote default to
            // "", and options to an empty list.
            items.add(new AdminModels.OrderHistoryItem(item.getString("menuItemId"),
                    text(item, "name"), item.getInt("quantity"), item.getDouble("price"),
                    texts(item.optJSONArray("options")), text(item, "itemNote"), selections));
        }
        String id = json.getString("id");
        // A present, non-null totalAmountMinor takes precedence and total is then ignored:
        // {"totalAmountMinor":1250,"total":12.5} is read as 1250 minor units.
        if (json.has("totalAmountMinor") && !json.isNull("totalAmountMinor")) {
            return new AdminModels.OrderHistoryOrder(id, json.getString("stallId"),
                    text(json, "customerName"), json.getString("createdAt"),
                    json.getLong("totalAmountMinor"), json.getString("status"),
                    text(json, "paymentStatus"), text(json, "fulfilmentType"),
                    json.optBoolean("requiresDecision", false), text(json, "displayNumber"),
                    text(json, "stallName"), text(json, "collectionAt"),
                    json.optBoolean("cutleryRequested", false), text(json, "orderNote"),
                    text(json, "deliveryAddress"), text(json, "z80EventId"), items);
        }
        // Without a usable totalAmountMinor, total becomes required; if it is missing too, the
        // JSONException fails the response as invalid.
        return new AdminModels.OrderHistoryOrder(id, json.getString("stallId"),
                text(json, "customerName"), json.getString("createdAt"), json.getDouble("total"),
                json.getString("status"), text(json, "paymentStatus"),
                text(json, "fulfilmentType"), json.optBoolean("requiresDecision", false),
                text(json, "displayNumber"), text(json, "stallName"), text(json, "collectionAt"),
                json.optBoolean("cutleryRequested", false), text(json, "orderNote"),
                text(json, "deliveryAddress"), text(json, "z80EventId"), items);
    }
}
