/*
 * Drives the hardware diagnostics screen end to end under Robolectric. A long press on the
 * dashboard's menu tile opens the screen. The test then waits for the printer to report ready and
 * the QR to render, prints a test page and inspects what the printer recorded, rechecks, and
 * finally long-presses recheck to reset the printer selection. The runtime service is created by
 * hand and registered for binding so that both activities can reach it.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.function.BooleanSupplier;

import stubs.device.DeviceStandIns;
import stubs.device.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HardwareDiagnosticsTest {

    /**
     * Up to 750 rounds of running queued main-looper work and sleeping 20 ms, roughly 15 s in all,
     * so results posted from background work get delivered. The final assert fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void showsTheDevicePrintsATestPageRechecksAndForgetsThePrinter() throws Exception {
        // The returned printer records each printout, which the checks after the print click read.
        PrinterStandIn printer = DeviceStandIns.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MerchantRuntimeService service =
                Robolectric.buildService(MerchantRuntimeService.class).create().get();
        Intent bind = new Intent(app, MerchantRuntimeService.class);
        // Maps the bind intent to the created service's binder so bindService calls from the
        // activities receive it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MerchantRuntimeService.class), service.onBind(bind));
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // performLongClick returns true only if the tile handled the long press.
        assertTrue(dashboard.findViewById(R.id.menuTile).performLongClick());
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(HardwareDiagnosticsActivity.class.getName(), started.getComponent().getClassName());
        HardwareDiagnosticsActivity activity =
                Robolectric.buildActivity(HardwareDiagnosticsActivity.class, started).setup().get();
        TextView status = activity.findViewById(R.id.statusText);
        TextView detail = activity.findViewById(R.id.detailText);
        Button print = activity.findViewById(R.id.printButton);
        Button recheck = activity.findViewById(R.id.refreshButton);
        ImageView qr = activity.findViewById(R.id.qrImage);

        // Both the ready state and the rendered QR image must be present before the print button
        // is used.
        await(() -> print.isEnabled() && qr.getDrawable() != null);
        assertEquals("Bluetooth printer ready - QR and voice tests available", status.getText());
        String details = detail.getText().toString();
        assertTrue(details, details.contains("YSDK service: 6.05-standin\nDevice SN: Z80STANDIN0001"));
        assertTrue(details, details.contains("Bluetooth printer service: 2.1-standin"));
        assertTrue(details, details.contains("Bluetooth printer: ready (V5-STANDIN-0001)"));

        print.performClick();
        // printouts().get(0) below relies on the success status only appearing after the page
        // reached the printer.
        await(() -> "Bluetooth print test completed successfully".equals(status.getText().toString()));
        PrinterStandIn.Printout printout = printer.printouts().get(0);
        String printed = String.join("\n", printout.lines);
        assertTrue(printed, printed.startsWith("Z80 BLUETOOTH PRINTER TE"));
        assertTrue(printed, printed.contains("\nDriver service       2.1-standin\n"));
        // The test page's QR image is followed by its reference text on the next line.
        assertTrue(printed, printed.contains("\n[image 384x280 CENTER]\n             Z80-QR-TEST-001\n"));
        assertTrue(printout.image.isFile());

        recheck.performClick();
        // The recheck disables printing at once, before its result arrives, and the await waits
        // for it to be enabled again.
        assertFalse(print.isEnabled());
        await(print::isEnabled);

        // A long press on recheck resets the printer choice, after which printing stays disabled.
        assertTrue(recheck.performLongClick());
        await(() -> status.getText().toString().startsWith("Printer selection reset"));
        assertFalse(print.isEnabled());
        // The service was created outside a controller lifecycle, so it is destroyed by hand.
        service.onDestroy();
    }
}
