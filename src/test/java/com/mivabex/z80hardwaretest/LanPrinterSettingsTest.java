/*
 * Drives the external-printer part of stall admin's settings end to end under Robolectric, with a
 * local BackendServer, the Bluetooth printer from DeviceStandIns and a LanPrinterStandIn that
 * takes jobs over TCP. Each test signs the owner in through the dashboard's admin dialog, reading
 * the one-time code from the backend's mailbox, and then opens settings. One test covers the
 * settings test-page button. The other saves a LAN printer and checks two things: an order chit
 * prints on it rather than on Bluetooth, and a history reprint made while it is stopped reports it
 * unavailable without using Bluetooth.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.device.LanPrinterStandIn;
import stubs.device.PrinterStandIn;
import stubs.keystore.SoftwareAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LanPrinterSettingsTest {
    private static final String OWNER = "owner@stall.example";

    /**
     * Polls up to 750 rounds of 20 ms, about 15 s, and runs the main looper's pending work each
     * round so UI callbacks posted from background threads get delivered. The final assert turns a
     * timeout into a test failure instead of a quiet return.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Application app;
    private PrinterStandIn bluetoothPrinter;
    private BackendServer backend;
    private MerchantRuntimeService service;
    private MainActivity dashboard;

    @Before
    public void start() throws Exception {
        bluetoothPrinter = DeviceStandIns.install();
        SoftwareAndroidKeyStore.install();
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MerchantRuntimeService.class).create().get();
        Intent bind = new Intent(app, MerchantRuntimeService.class);
        // Registering the service's binder routes the dashboard's bindService call for this intent
        // to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MerchantRuntimeService.class), service.onBind(bind));
    }

    @After
    public void stop() {
        service.onDestroy();
        backend.stop();
    }

    /** Signs the owner in from the dashboard and opens stall admin's settings. */
    private Dialog openSettings() throws Exception {
        dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        dashboard.findViewById(R.id.connectStallButton).performClick();
        // The connect button shows the admin dialog, and the later steps keep using this same
        // Dialog as its contents move from login to code entry to settings.
        Dialog admin = ShadowDialog.getLatestDialog();
        ((EditText) admin.findViewById(R.id.adminEmailInput)).setText(OWNER);
        admin.findViewById(R.id.adminLoginButton).performClick();
        BackendServer server = backend;
        // The first login click asks the backend for a code; waiting under the backend's lock
        // until the mailbox holds one for the owner keeps the read below from finding nothing.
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
        // A second click on the same login button submits the code.
        admin.findViewById(R.id.adminLoginButton).performClick();
        await(() -> admin.findViewById(R.id.adminSettingsButton) != null);
        admin.findViewById(R.id.adminSettingsButton).performClick();
        await(() -> admin.findViewById(R.id.adminExternalPrinterSwitch) != null);
        return admin;
    }

    @Test
    public void settingsTestPageRefusesABadAddressThenPrintsOnTheLanPrinter() throws Exception {
        // try-with-resources closes the LAN printer when the test ends, whether it passes or
        // fails.
        try (LanPrinterStandIn lanPrinter = LanPrinterStandIn.start()) {
            Dialog admin = openSettings();
            Switch external = admin.findViewById(R.id.adminExternalPrinterSwitch);
            EditText address = admin.findViewById(R.id.adminExternalPrinterIpInput);
            TextView testStatus = admin.findViewById(R.id.adminExternalPrinterTestStatus);
            external.performClick();
            // The last octet, 256, is out of range, so the test button must flag the field and
            // send nothing; the 200 ms wait shows that no job reached the LAN printer.
            address.setText("192.168.1.256");
            admin.findViewById(R.id.adminExternalPrinterTestButton).performClick();
            assertEquals(app.getString(R.string.admin_test_print_invalid_address),
                    String.valueOf(address.getError()));
            assertNull(lanPrinter.awaitJob(200));

            address.setText(lanPrinter.address());
            admin.findViewById(R.id.adminExternalPrinterTestButton).performClick();
            await(() -> testStatus.isShown() && testStatus.getText().toString()
                    .equals(app.getString(R.string.admin_test_print_success)));
            // The expected bytes are built by EscPosRasterTestPage for the same parsed endpoint,
            // and the job received within 5 s must match them byte for byte. The array is sized by
            // remaining() because get copies from the buffer's current position.
            ByteBuffer expected = EscPosRasterTestPage.buildJob(
                    LanPrinterClient.Endpoint.parse(lanPrinter.address()));
            byte[] page = new byte[expected.remaining()];
            expected.get(page);
            assertArrayEquals(page, lanPrinter.awaitJob(5_000));
        }
    }

    @Test
    public void ordersPrintOnTheLanPrinterWhileItIsOnAndReprintsFailWhenItIsGone() throws Exception {
        // With Bluetooth permission granted, the empty Bluetooth printout list below shows that
        // the LAN printer was chosen, and not merely that permission was missing.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        LanPrinterStandIn lanPrinter = LanPrinterStandIn.start();
        Dialog admin = openSettings();
        admin.findViewById(R.id.adminExternalPrinterSwitch).performClick();
        ((EditText) admin.findViewById(R.id.adminExternalPrinterIpInput))
                .setText(lanPrinter.address());
        admin.findViewById(R.id.adminSettingsSaveButton).performClick();
        // Saving leaves the settings page, which the vanishing switch shows; only then is the
        // dialog dismissed.
        await(() -> admin.findViewById(R.id.adminExternalPrinterSwitch) == null);
        admin.dismiss();

        // The seeded stall accepts orders by itself and prints their order chit.
        HttpURLConnection order = (HttpURLConnection) new URL("http://127.0.0.1:"
                + BackendServer.ADMIN_PORT + "/api/customer/stalls/S001/orders").openConnection();
        order.setRequestMethod("POST");
        order.setDoOutput(true);
        try (OutputStream out = order.getOutputStream()) {
            out.write(("{\"customerName\":\"Mei\",\"items\":[{\"name\":\"Laksa\","
                    + "\"quantity\":1,\"unitPrice\":6}]}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, order.getResponseCode());
        // A one-slot array lets the lambda keep the captured chit across polls. Once it is set,
        // the short-circuit skips awaitJob, so a later job cannot replace it.
        byte[][] chit = new byte[1][];
        await(() -> {
            try {
                return chit[0] != null || (chit[0] = lanPrinter.awaitJob(20)) != null;
            } catch (InterruptedException interrupted) {
                // A BooleanSupplier cannot throw a checked exception, so an interrupt becomes an
                // AssertionError.
                throw new AssertionError(interrupted);
            }
        });
        String text = new String(chit[0], StandardCharsets.UTF_8);
        // The chit must begin with the ESC @ bytes and name the ordered item.
        assertTrue(text, text.startsWith("\u001b@") && text.contains("Laksa"));
        assertTrue(bluetoothPrinter.printouts().isEmpty());

        // With the LAN printer stopped, reprinting the first history document must end in the
        // unavailable toast, and the Bluetooth printer must still have printed nothing.
        lanPrinter.stop();
        dashboard.findViewById(R.id.historyTile).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        history.findViewById(R.id.orderHistoryOrdersButton).performClick();
        await(() -> history.findViewById(R.id.orderHistoryPrintButton) != null
                && history.findViewById(R.id.orderHistoryPrintButton).isEnabled());
        history.findViewById(R.id.orderHistoryPrintButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .contains(app.getString(R.string.order_history_lan_printer_unavailable)));
        assertTrue(bluetoothPrinter.printouts().isEmpty());
    }
}
