package com.mivabex.z80hardwaretest.admin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivabex.z80hardwaretest.AppLanguageManager;
import com.mivabex.z80hardwaretest.HawkerEnvironmentStore;
import com.mivabex.z80hardwaretest.PayNowVoiceSettings;
import com.mivabex.z80hardwaretest.PayNowVoiceSettingsStore;
import com.mivabex.z80hardwaretest.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.keystore.SoftwareAndroidKeyStore;

/** Opens the admin and history screens the way the dashboard does, against the backend stand-in. */
final class AdminTestHost implements StallAdminController.Listener {
    static final String EMAIL = "owner@stall.example";

    final BackendServer backend;
    final Activity activity;
    final List<String> events = new ArrayList<>();

    AdminTestHost() throws java.io.IOException {
        SoftwareAndroidKeyStore.install();
        backend = BackendServer.start();
        backend.state.otpResendAfterSeconds = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    String baseUrl() {
        return new HawkerEnvironmentStore(activity).getConfiguration().adminBaseUrl;
    }

    Dialog openAdmin(StallAdminController.StartDestination destination) {
        StallAdminController.show(activity, baseUrl(), destination, this);
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in with the code the stand-in "e-mailed" and waits for the menu. */
    Dialog openSignedIn(StallAdminController.StartDestination destination) {
        Dialog admin = openAdmin(destination);
        type(admin, R.id.adminEmailInput, EMAIL);
        click(admin, R.id.adminLoginButton);
        type(admin, R.id.adminOtpInput, mailbox());
        click(admin, R.id.adminLoginButton);
        return admin;
    }

    String mailbox() {
        synchronized (backend.state.lock) {
            return backend.state.mailbox.get(EMAIL);
        }
    }

    void close() {
        backend.stop();
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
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
        settle(dialog);
    }

    /** Waits until the admin screen's busy overlay is gone, i.e. its request has been answered. */
    static void settle(Dialog dialog) {
        View busy = dialog.findViewById(R.id.adminBusyOverlay);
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
        for (int index = 0; index < list.getChildCount(); index++) {
            View row = list.getChildAt(index);
            TextView name = row.findViewById(labelId);
            if (name != null && label.equals(name.getText().toString())) return row;
        }
        throw new AssertionError("no row " + label);
    }

    // Listener, as the dashboard wires it when its runtime service is not bound.
    @Override public void onAdminStateChanged(AdminModels.Snapshot snapshot) {
        events.add("state open=" + snapshot.open + " prep=" + snapshot.preparationMinutes);
    }

    @Override public void onAdminSignedOut() {
        events.add("signed out");
    }

    @Override public void onIngredientStatusChanged(String stallId, boolean hasDisabled, int count) {
        events.add("ingredients " + stallId + " disabled=" + count);
    }

    @Override public boolean canOpenStall() {
        return true;
    }

    @Override public void onLanguageSelected(String languageCode) {
        AppLanguageManager.applyAndPersist(activity, languageCode);
    }

    @Override public PayNowVoiceSettings getPayNowVoiceSettings(String stallId) {
        return new PayNowVoiceSettingsStore(activity).load(stallId);
    }

    @Override public void onPayNowVoiceSettingsChanged(String stallId, PayNowVoiceSettings settings) {
        new PayNowVoiceSettingsStore(activity).save(stallId, settings);
    }
}
