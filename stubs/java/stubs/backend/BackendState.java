/* STAND-IN, not part of the app: what the backend stand-in (BackendServer) holds, in memory. */
package stubs.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BackendState {
    /** Guards every field; each route handler takes it. */
    public final Object lock = new Object();
    /** Orders in the shape the runtime feed sends them (RuntimeRoutes writes, admin history reads). */
    public final List<JSONObject> orders = new ArrayList<>();
    /** PayNow payments in the shape PayNowRoutes keeps them (admin PayNow history reads). */
    public final List<JSONObject> payments = new ArrayList<>();

    // Releases (ReleaseRoutes): the newest app build the backend offers.
    public long releaseVersionCode = 2L;
    public String releaseVersionName = "1.1";
}
