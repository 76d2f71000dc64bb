package com.mivabex.z80hardwaretest.admin;

import static com.mivabex.z80hardwaretest.admin.AdminTestHost.click;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.text;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import com.mivabex.z80hardwaretest.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StallAdminRulesTest {
    private AdminTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new AdminTestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void anEndedSessionIsDroppedAndSignInAsked() {
        Dialog admin = host.openSignedIn(StallAdminController.StartDestination.MENU);
        // Cleared under the same lock AdminRoutes.handle holds while it serves a request, so the
        // clear never lands in the middle of a call.
        synchronized (host.backend.state.lock) {
            host.backend.state.sessions.clear();
        }
        // With no server-side session, signedInUser refuses every admin call with 401; the test
        // expects the expired-session message and a new repository that no longer finds a stored
        // session.
        click(admin, R.id.adminOpenButton);
        assertEquals(host.activity.getString(R.string.admin_session_expired), text(admin, R.id.adminLoginError));
        assertFalse(new HawkerOnlineAdminRepository(host.activity, host.baseUrl()).hasStoredSession());
    }

    @Test
    public void aCodeAskedForTooSoonWaitsForTheServersRetryAfter() {
        // requestCode refuses a repeat while sentAt + 30 000 ms is still ahead; a repeat sent at
        // once gives wait ≤ 30 000, so Retry-After = (30 000 + 999) / 1000 = 30, which the button
        // is expected to show.
        host.backend.state.otpResendAfterSeconds = 30;
        Dialog admin = host.openAdmin(StallAdminController.StartDestination.MENU);
        type(admin, R.id.adminEmailInput, AdminTestHost.EMAIL);
        click(admin, R.id.adminLoginButton);
        // Going back to the e-mail step and pressing the button again sends a second code request
        // for the same address inside the window.
        click(admin, R.id.adminOtpDifferentEmailButton);
        click(admin, R.id.adminLoginButton);
        assertEquals(host.activity.getString(R.string.admin_otp_rate_limited), text(admin, R.id.adminLoginError));
        assertEquals(host.activity.getString(R.string.admin_send_code_in, 30), text(admin, R.id.adminLoginButton));
        assertFalse(admin.findViewById(R.id.adminLoginButton).isEnabled());
    }

    @Test
    public void theLivePollSkipsAnUnchangedCatalogue() throws Exception {
        // Signing in and dismissing leaves a stored session that the repository built below
        // reuses.
        host.openSignedIn(StallAdminController.StartDestination.MENU).dismiss();
        HawkerOnlineAdminRepository repository = new HawkerOnlineAdminRepository(host.activity, host.baseUrl());
        AdminModels.Snapshot snapshot = repository.load();
        assertNull(repository.loadIfChanged(snapshot.catalogRevision));
        // Any availability change ends in bumpRevision, raising catalogRevision by one, so the old
        // tag no longer matches.
        repository.setMenuItemAvailable(snapshot.stallId, "item-tea", false);
        assertNotNull(repository.loadIfChanged(snapshot.catalogRevision));
    }

    @Test
    public void anAdminAddressOtherThanTheEnvironmentsIsRefused() {
        // The address differs from host.baseUrl(), so show is expected to return null and toast
        // the configuration-missing text.
        assertNull(StallAdminController.show(host.activity, "http://admin.elsewhere.example", null));
        assertEquals(host.activity.getString(R.string.admin_configuration_missing), ShadowToast.getTextOfLatestToast());
    }
}
