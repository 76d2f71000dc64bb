package com.mivabex.z80hardwaretest.admin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivabex.z80hardwaretest.HawkerEnvironmentStore;
import com.mivabex.z80hardwaretest.MainActivity;
import com.mivabex.z80hardwaretest.MerchantRuntimeService;
import com.mivabex.z80hardwaretest.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.keystore.SoftwareAndroidKeyStore;

/**
 * The dashboard (MainActivity, its runtime service bound) with the device and keystore stand-ins
 * and the backend stand-in; the admin and history screens are opened from its buttons.
 */
final class AdminTestHost {
    static final String EMAIL = "owner@stall.example";

    /**
     * Exposed to tests, which read and change backend.state while holding backend.state.lock.
     */
    final BackendServer backend;
    final MainActivity activity;
    private final ActivityController<MainActivity> screen;
    private final ServiceController<MerchantRuntimeService> runtime;

    /** The test class must load the Application lazily (@LazyApplication(LazyLoad.ON)). */
    AdminTestHost() throws java.io.IOException {
        DeviceStandIns.install();
        SoftwareAndroidKeyStore.install();
        backend = BackendServer.start();
        backend.state.otpResendAfterSeconds = 0;
        // If creating the service or the activity throws, the backend already started here is
        // stopped before the failure is rethrown. A constructor that fails leaves no host for
        // close to be called on.
        try {
            Application application = RuntimeEnvironment.getApplication();
            runtime = Robolectric.buildService(MerchantRuntimeService.class).create();
            // The binder is registered for this ComponentName before the activity is built, so a
            // bindService from the activity to MerchantRuntimeService is handed this service's
            // binder.
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, MerchantRuntimeService.class),
                    runtime.get().onBind(new Intent(application, MerchantRuntimeService.class)));
            // setup drives the activity through create, start, post-create, resume and visible
            // before it is returned.
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            activity = screen.get();
        } catch (RuntimeException | Error failure) {
            backend.stop();
            throw failure;
        }
    }

    String baseUrl() {
        // Builds a store on the activity and reads the admin base URL from its current
        // configuration.
        return new HawkerEnvironmentStore(activity).getConfiguration().adminBaseUrl;
    }

    /** Stall admin from the dashboard: the connect button opens the menu, the tile the ingredients. */
    Dialog openAdmin(StallAdminController.StartDestination destination) {
        // MENU opens through the connect-stall button; every other destination goes through the
        // ingredient tile.
        activity.findViewById(destination == StallAdminController.StartDestination.MENU
                ? R.id.connectStallButton : R.id.ingredientTile).performClick();
        // The newest dialog Robolectric has recorded is taken to be the admin screen the click
        // just opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in with the code the stand-in "e-mailed" and waits for the menu. */
    Dialog openSignedIn(StallAdminController.StartDestination destination) {
        Dialog admin = openAdmin(destination);
        type(admin, R.id.adminEmailInput, EMAIL);
        // Each click settles on the busy overlay. The first login press runs the e-mail step, so
        // by the time the code is typed the mailbox holds it; the second press submits the code.
        click(admin, R.id.adminLoginButton);
        type(admin, R.id.adminOtpInput, mailbox());
        click(admin, R.id.adminLoginButton);
        return admin;
    }

    String mailbox() {
        // Read under state.lock, the same lock tests hold whenever they touch backend state.
        synchronized (backend.state.lock) {
            return backend.state.mailbox.get(EMAIL);
        }
    }

    void close() {
        // Teardown runs in the reverse of construction: the activity's lifecycle first, then the
        // service, then the backend last.
        screen.pause().stop().destroy();
        runtime.destroy();
        backend.stop();
    }

    /**
     * Polls up to about 10 seconds, idling the main looper before each check and sleeping 10 ms
     * between checks. Because the check comes before the deadline test, the condition is always
     * evaluated at least once, and only a timeout raises AssertionError.
     */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure instead of a silent early return.
                throw new AssertionError(e);
            }
        }
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        assertNotNull(view);
        view.performClick();
        // Settling after every click means the next step sees the screen after its request was
        // answered, not while it is pending.
        settle(dialog);
    }

    /** Waits until the admin screen's busy overlay is gone, i.e. its request has been answered. */
    static void settle(Dialog dialog) {
        View busy = dialog.findViewById(R.id.adminBusyOverlay);
        // The overlay view is looked up once. A dialog without one counts as settled straight
        // away.
        waitFor(() -> busy == null || busy.getVisibility() != View.VISIBLE);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row in a list whose label view shows the text. */
    static View row(ViewGroup list, int labelId, String label) {
        // Only direct children of list are scanned. Rows without the label view are skipped, and
        // the first row whose label equals the text wins; none matching fails with the label in
        // the message.
        for (int index = 0; index < list.getChildCount(); index++) {
            View row = list.getChildAt(index);
            TextView name = row.findViewById(labelId);
            if (name != null && label.equals(name.getText().toString())) return row;
        }
        throw new AssertionError("no row " + label);
    }
}
