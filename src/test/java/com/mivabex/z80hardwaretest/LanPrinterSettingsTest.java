package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.device.LanPrinterStandIn;
import stubs.keystore.SoftwareAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LanPrinterSettingsTest {
    private static final String OWNER = "owner@stall.example";

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void settingsTestPageRefusesABadAddressThenPrintsOnTheLanPrinter() throws Exception {
        DeviceStandIns.install();
        SoftwareAndroidKeyStore.install();
        BackendServer backend = null;
        backend = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        MerchantRuntimeService service =
                Robolectric.buildService(MerchantRuntimeService.class).create().get();
        Intent bind = new Intent(app, MerchantRuntimeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MerchantRuntimeService.class), service.onBind(bind));
        try (LanPrinterStandIn lanPrinter = LanPrinterStandIn.start()) {
            MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
            dashboard.findViewById(R.id.connectStallButton).performClick();
            Dialog admin = ShadowDialog.getLatestDialog();
            ((EditText) admin.findViewById(R.id.adminEmailInput)).setText(OWNER);
            admin.findViewById(R.id.adminLoginButton).performClick();
            BackendServer server = backend;
            await(() -> {
                synchronized (server.state.lock) {
                    return server.state.mailbox.containsKey(OWNER);
                }
            });
            await(() -> admin.findViewById(R.id.adminOtpInput).isShown());
            synchronized (server.state.lock) {
                ((EditText) admin.findViewById(R.id.adminOtpInput))
                        .setText(server.state.mailbox.get(OWNER));
            }
            admin.findViewById(R.id.adminLoginButton).performClick();
            await(() -> admin.findViewById(R.id.adminSettingsButton) != null);
            admin.findViewById(R.id.adminSettingsButton).performClick();
            await(() -> admin.findViewById(R.id.adminExternalPrinterSwitch) != null);

            Switch external = admin.findViewById(R.id.adminExternalPrinterSwitch);
            EditText address = admin.findViewById(R.id.adminExternalPrinterIpInput);
            TextView testStatus = admin.findViewById(R.id.adminExternalPrinterTestStatus);
            external.performClick();
            address.setText("192.168.1.256");
            admin.findViewById(R.id.adminExternalPrinterTestButton).performClick();
            assertEquals(app.getString(R.string.admin_test_print_invalid_address),
                    String.valueOf(address.getError()));
            assertNull(lanPrinter.awaitJob(200));

            address.setText(lanPrinter.address());
            admin.findViewById(R.id.adminExternalPrinterTestButton).performClick();
            await(() -> testStatus.isShown() && testStatus.getText().toString()
                    .equals(app.getString(R.string.admin_test_print_success)));
            ByteBuffer expected = EscPosRasterTestPage.buildJob(
                    LanPrinterClient.Endpoint.parse(lanPrinter.address()));
            byte[] page = new byte[expected.remaining()];
            expected.get(page);
            assertArrayEquals(page, lanPrinter.awaitJob(5_000));
        } finally {
            service.onDestroy();
            backend.stop();
        }
    }
}
