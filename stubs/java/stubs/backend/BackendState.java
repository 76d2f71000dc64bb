/* STAND-IN, not part of the app: what the backend stand-in (BackendServer) holds, in memory. */
package stubs.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackendState {
    /** Guards every field; each route handler takes it. */
    public final Object lock = new Object();
    /** Orders in the shape the runtime feed sends them (RuntimeRoutes writes, admin history reads). */
    public final List<JSONObject> orders = new ArrayList<>();
    /** PayNow payments in the shape PayNowRoutes keeps them (admin PayNow history reads). */
    public final List<JSONObject> payments = new ArrayList<>();

    // Admin (AdminRoutes): the one stall, its users, catalogue and settings, sign-in and sessions.
    /** id, stallName, stallLocation, open, preparationMinutes, paymentEnabled, catalogRevision,
     *  payNowScopeCode, settings (StallSettings keys). */
    public final JSONObject stall = new JSONObject();
    /** id, name, email, role, stallId. */
    public final List<JSONObject> users = new ArrayList<>();
    /** MenuItem keys. */
    public final List<JSONObject> menuItems = new ArrayList<>();
    /** Ingredient keys. */
    public final List<JSONObject> ingredients = new ArrayList<>();
    /** Session cookie value to user id. */
    public final Map<String, String> sessions = new HashMap<>();
    /** E-mail to the last sign-in code sent there (the console prints it too): the mailbox. */
    public final Map<String, String> mailbox = new HashMap<>();
    /** Seconds before another code may be sent to the same e-mail. */
    public int otpResendAfterSeconds = 30;
    /** PayNow device token to {deviceSerial, referenceScopeCode, expiresAtEpochMs, stallId}. */
    public final Map<String, JSONObject> payNowDeviceSessions = new HashMap<>();
    /** Device instance id to its last presence {stallId, payNowVersion, at}. */
    public final Map<String, JSONObject> presence = new HashMap<>();
}
