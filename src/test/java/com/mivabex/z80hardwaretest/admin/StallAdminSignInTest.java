package com.mivabex.z80hardwaretest.admin;

import static com.mivabex.z80hardwaretest.admin.AdminTestHost.click;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.text;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.type;
import static com.mivabex.z80hardwaretest.admin.AdminTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.mivabex.z80hardwaretest.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StallAdminSignInTest {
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
    public void signInWithEmailedCodeResumesAndSignsOut() {
        Dialog admin = host.openAdmin(StallAdminController.StartDestination.MENU);
        type(admin, R.id.adminEmailInput, " Owner@Stall.example ");
        click(admin, R.id.adminLoginButton);
        String firstCode = host.mailbox();
        waitFor(() -> admin.findViewById(R.id.adminOtpResendButton).isEnabled());

        click(admin, R.id.adminOtpResendButton);
        assertNotEquals(firstCode, host.mailbox());
        type(admin, R.id.adminOtpInput, firstCode);
        click(admin, R.id.adminLoginButton);
        assertEquals(host.activity.getString(R.string.admin_otp_invalid_or_expired),
                text(admin, R.id.adminLoginError));

        click(admin, R.id.adminOtpDifferentEmailButton);
        assertTrue(admin.findViewById(R.id.adminEmailInput).isEnabled());
        type(admin, R.id.adminEmailInput, "stranger@stall.example");
        click(admin, R.id.adminLoginButton);
        assertEquals(host.activity.getString(R.string.admin_otp_not_available),
                text(admin, R.id.adminLoginError));

        host.backend.state.mailbox.clear();
        type(admin, R.id.adminEmailInput, AdminTestHost.EMAIL);
        click(admin, R.id.adminLoginButton);
        type(admin, R.id.adminOtpInput, host.mailbox());
        click(admin, R.id.adminLoginButton);
        assertEquals("Demo Noodle Stall", text(admin, R.id.adminStallName));
        admin.dismiss();

        Dialog resumed = host.openAdmin(StallAdminController.StartDestination.MENU);
        AdminTestHost.settle(resumed);
        click(resumed, R.id.adminSettingsButton);
        click(resumed, R.id.adminLogoutButton);
        assertNotEquals(null, resumed.findViewById(R.id.adminEmailInput));
        synchronized (host.backend.state.lock) {
            assertTrue(host.backend.state.sessions.isEmpty());
        }
        resumed.dismiss();
        Dialog again = host.openAdmin(StallAdminController.StartDestination.MENU);
        assertNotEquals(null, again.findViewById(R.id.adminEmailInput));
    }
}
