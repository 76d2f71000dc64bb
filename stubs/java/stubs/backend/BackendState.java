/* STAND-IN, not part of the app: what the backend stand-in (BackendServer) holds, in memory. */
package stubs.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendState {
    /** Guards every field; each route handler takes it. */
    public final Object lock = new Object();
    /** Orders in the shape the runtime feed sends them (RuntimeRoutes writes, admin history reads). */
    public final List<JSONObject> orders = new ArrayList<>();
    /** PayNow payments in the shape PayNowRoutes keeps them (admin PayNow history reads). */
    public final List<JSONObject> payments = new ArrayList<>();

    // Runtime area (RuntimeRoutes): feeds per stall, quotes, availability, push tokens.
    /** Paid-order events per stall id, in sequence order. */
    public final Map<String, List<JSONObject>> orderEvents = new HashMap<>();
    /** Order event ids the stall terminal acknowledged. */
    public final Set<String> acknowledgedOrderEvents = new HashSet<>();
    /** Price-quote request events per stall id, in sequence order. */
    public final Map<String, List<JSONObject>> quoteEvents = new HashMap<>();
    /** Quotes with the stall's answer (status, amountMinor) once given. */
    public final List<JSONObject> quotes = new ArrayList<>();
    /** Per stall: open, preparationMinutes, serverVersion. */
    public final Map<String, JSONObject> stallAvailability = new HashMap<>();
    /** Push registration per device instance id. */
    public final Map<String, JSONObject> pushTokens = new HashMap<>();
}
