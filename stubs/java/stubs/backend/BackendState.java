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

    // Admin (AdminRoutes): the one stall, its users, catalogue and settings, sign-in and sessions.
    /** id, stallName, stallLocation, open, preparationMinutes, catalogRevision, payNowScopeCode,
     *  settings (StallSettings keys). PayNow is on when payNowMerchants has it enabled. */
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
    // PayNow (PayNowRoutes). A stall takes PayNow only with an entry in payNowMerchants:
    // {uen, merchantName (<=25 ASCII), merchantCity (<=15 ASCII), enabled}; no entry answers 503
    // paynow_qr_not_configured, enabled=false answers 503 paynow_qr_disabled (the admin API's
    // device-token call reads the same). Live device sessions the admin API issues go in
    // payNowDeviceSessions by token: {deviceSerial, referenceScopeCode, stallId, expiresAtEpochMs}.
    public final Map<String, JSONObject> payNowMerchants = new HashMap<>();
    /** Registered QR references by payment reference: {stallId, deviceSerial, expiresAtEpochMs, presentation}. */
    public final Map<String, JSONObject> payNowReferences = new HashMap<>();
    // Releases (ReleaseRoutes): the newest app build the backend offers.
    public long releaseVersionCode = 2L;
    public String releaseVersionName = "1.1";
    // Runtime area (RuntimeRoutes): feeds per stall, quotes, push tokens; open and preparation
    // time are the admin stall's.
    /** Paid-order events per stall id, in sequence order. */
    public final Map<String, List<JSONObject>> orderEvents = new HashMap<>();
    /** Order event ids the stall terminal acknowledged. */
    public final Set<String> acknowledgedOrderEvents = new HashSet<>();
    /** Price-quote request events per stall id, in sequence order. */
    public final Map<String, List<JSONObject>> quoteEvents = new HashMap<>();
    /** Quotes with the stall's answer (status, amountMinor) once given. */
    public final List<JSONObject> quotes = new ArrayList<>();
    /** Version of the stall's open/preparation time, raised by each availability change. */
    public long availabilityVersion = 1L;
    /** Push registration per device instance id. */
    public final Map<String, JSONObject> pushTokens = new HashMap<>();
}
