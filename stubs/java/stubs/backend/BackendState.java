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

    // PayNow (PayNowRoutes). A stall takes PayNow only with an entry in payNowMerchants:
    // {uen, merchantName (<=25 ASCII), merchantCity (<=15 ASCII), enabled}; no entry answers 503
    // paynow_qr_not_configured, enabled=false answers 503 paynow_qr_disabled (the admin API's
    // device-token call reads the same). Live device sessions the admin API issues go in
    // payNowDeviceSessions by token: {deviceSerial, referenceScopeCode, stallId, expiresAtEpochMs}.
    public final Map<String, JSONObject> payNowMerchants = new HashMap<>();
    public final Map<String, JSONObject> payNowDeviceSessions = new HashMap<>();
    /** Registered QR references by payment reference: {stallId, deviceSerial, expiresAtEpochMs, presentation}. */
    public final Map<String, JSONObject> payNowReferences = new HashMap<>();
}
