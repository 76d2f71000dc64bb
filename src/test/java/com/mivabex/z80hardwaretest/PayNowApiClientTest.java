/*
 * Checks that PayNowApiClient refuses malformed settings when constructed, and that failed polls
 * reach the failure and UI-state policies in forms they classify. The cases are an HTTP 401, a
 * disabled-merchant error, and no HTTP status once the backend is gone.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivabex.z80hardwaretest.paynow.PayNowApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;

import stubs.backend.BackendServer;

/** How PayNow API failures reach the runtime's failure and UI-state rules. */
public class PayNowApiClientTest {
    private static final String TOKEN = HawkerEnvironmentStore.LOCAL_PAYNOW_DEVICE_TOKEN;
    private BackendServer server;

    @After public void stop() {
        if (server != null) server.stop();
    }

    @Test public void refusedConfigurationFailsBeforeAnyRequest() {
        // The rows are: no scheme, an ftp scheme, a blank token, an empty third argument, and a
        // token with a line break. fail sits inside the try, so any accepted row fails the test.
        for (String[] config : new String[][] {
                {"localhost:3001", TOKEN, "SN1"},
                {"ftp://localhost:3001", TOKEN, "SN1"},
                {HawkerEnvironmentStore.LOCAL_PAYNOW_BASE_URL, " ", "SN1"},
                {HawkerEnvironmentStore.LOCAL_PAYNOW_BASE_URL, TOKEN, ""},
                {HawkerEnvironmentStore.LOCAL_PAYNOW_BASE_URL, "tok\nX-Evil: 1", "SN1"}}) {
            try {
                new PayNowApiClient(config[0], config[1], config[2]);
                fail("accepted " + String.join(",", config));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test public void httpFailuresCarryStatusAndErrorCode() throws Exception {
        // The ports are fixed; another test run on this machine may hold them for a while.
        for (long giveUp = System.currentTimeMillis() + 300_000L; server == null; Thread.sleep(500L)) {
            try {
                server = BackendServer.start();
            } catch (java.net.BindException busy) {
                if (System.currentTimeMillis() > giveUp) throw busy;
            }
        }
        // This token is refused with 401, which the policy takes as grounds to invalidate the
        // provisioned device session.
        PayNowApiClient refused = new PayNowApiClient(
                HawkerEnvironmentStore.LOCAL_PAYNOW_BASE_URL, "revoked-token", "SN1");
        int status = PayNowRuntimeFailurePolicy.httpStatusCode(failure(refused));
        assertEquals(401, status);
        assertTrue(PayNowRuntimeFailurePolicy.shouldInvalidateProvisionedDeviceSession(
                true, true, status));

        // The merchant is seeded disabled, so the valid token's poll fails with a status and error
        // code that map to PAYNOW_NOT_ENABLED.
        synchronized (server.state.lock) {
            server.state.payNowMerchants.put("stall-1", new JSONObject().put("uen", "201234567A")
                    .put("merchantName", "Ah Seng").put("merchantCity", "Singapore")
                    .put("enabled", false));
        }
        PayNowApiClient.ApiException disabled = (PayNowApiClient.ApiException) failure(
                new PayNowApiClient(HawkerEnvironmentStore.LOCAL_PAYNOW_BASE_URL, TOKEN, "SN1"));
        assertEquals(PayNowUiStatePolicy.DeviceSessionFailure.PAYNOW_NOT_ENABLED,
                PayNowUiStatePolicy.deviceSessionFailure(
                        disabled.statusCode, disabled.errorCode, disabled.getMessage()));

        // Nulling the field stops the After hook from stopping the server again. With nothing
        // listening, the failure has NO_HTTP_STATUS.
        server.stop();
        server = null;
        assertEquals(PayNowRuntimeFailurePolicy.NO_HTTP_STATUS,
                PayNowRuntimeFailurePolicy.httpStatusCode(failure(new PayNowApiClient(
                        HawkerEnvironmentStore.LOCAL_PAYNOW_BASE_URL, TOKEN, "SN1"))));
    }

    /**
     * A poll that succeeds becomes an AssertionError, so callers always get an IOException to
     * inspect.
     */
    private static IOException failure(PayNowApiClient client) {
        try {
            client.getPendingPaymentEvents("stall-1");
        } catch (IOException expected) {
            return expected;
        }
        throw new AssertionError("the poll succeeded");
    }
}
