/*
 * Runs the dashboard against an in-process backend and checks jobs the terminal starts from it. It
 * checks that the push token reaches the backend and that the admin settings links upgrade or roll
 * back the app through PackageInstaller, reporting the outcome after a restart. It also checks
 * that the loudest volume setting takes the music, alarm and notification streams to their
 * maximum. @Before installs the device, key store and backend, and launch creates the service and
 * MainActivity; tearDown destroys them in reverse order. Waits keep running the main looper
 * because results come back from background work.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.keystore.SoftwareAndroidKeyStore;

/** Push registration at start, the app update links and the very loud volume, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HoppyDeviceJobsTest {
    /**
     * Used both to sign in and as the key under which the backend's mailbox holds the one-time
     * code.
     */
    private static final String EMAIL = "owner@stall.example";

    private BackendServer backend;
    private MerchantRuntimeService service;
    /**
     * Replaced when a test restarts MainActivity, so tearDown destroys the latest instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        DeviceStandIns.install();
        SoftwareAndroidKeyStore.install();
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        // Each null check covers a test that failed before the field was set.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        if (backend != null) backend.stop();
    }

    @Test
    public void appStartRegistersItsPushTokenWithTheBackend() throws Exception {
        launch();
        // The stored token is looked up among the backend's registered devices under its lock. An
        // empty token never matches, so the wait continues until a token is stored and registered.
        waitFor("the push token at the backend", () -> {
            String token = new HoppyFcmTokenStore(activity).getToken();
            synchronized (backend.state.lock) {
                for (JSONObject device : backend.state.pushTokens.values()) {
                    if (!token.isEmpty() && token.equals(device.optString("token"))) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void upgradeAndRollbackLinksInstallThroughPackageInstaller() throws Exception {
        // The release is newer than the installed app, which the rollback toast below reports as
        // version 0.
        backend.state.releaseVersionCode = 2L;
        backend.state.releaseVersionName = "1.1";
        launch();
        Dialog admin = openSettings();
        // Rollback stays hidden before any update has been made.
        assertEquals(View.GONE, admin.findViewById(R.id.adminRollbackHoppyAppLink).getVisibility());
        click(admin, R.id.adminUpgradeHoppyAppLink);
        waitFor("the install", () -> "Hoppy version 1.1 installed".equals(ShadowToast.getTextOfLatestToast()));
        List<PackageInstaller.SessionInfo> sessions = installer().getAllSessions();
        // Exactly one session, for this app's own package, shows the install went through
        // PackageInstaller.
        assertEquals(1, sessions.size());
        assertEquals(activity.getPackageName(), sessions.get(0).getAppPackageName());

        // Android replaces the app with the release and starts it again.
        PackageInfo installed = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        // The restarted app reads its version from this package info, so it is set to the
        // release's 2 and "1.1".
        installed.setLongVersionCode(2L);
        installed.versionName = "1.1";
        admin.dismiss();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Only the new MainActivity reports the update, comparing the version now installed with
        // the one requested.
        waitFor("the update report", () -> "Hoppy updated to version 1.1".equals(ShadowToast.getTextOfLatestToast()));

        admin = openSettings();
        // After a successful update the rollback link appears, and using it opens a second
        // installer session.
        assertEquals(View.VISIBLE, admin.findViewById(R.id.adminRollbackHoppyAppLink).getVisibility());
        click(admin, R.id.adminRollbackHoppyAppLink);
        waitFor("the rollback", () -> "Hoppy rolled back to version 0".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, installer().getAllSessions().size());
    }

    @Test
    public void upgradeReportsUpToDateAndAnInstallThatDidNotTakeEffect() throws Exception {
        // A release code equal to the installed version 0 must yield "up to date" and no installer
        // session.
        backend.state.releaseVersionCode = 0L;
        launch();
        Dialog admin = openSettings();
        click(admin, R.id.adminUpgradeHoppyAppLink);
        waitFor("up to date", () -> "Hoppy is up to date (version 0)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(installer().getAllSessions().isEmpty());

        // Changed under the backend's lock, as every read of its state in this class is.
        synchronized (backend.state.lock) {
            backend.state.releaseVersionCode = 3L;
            backend.state.releaseVersionName = "1.2";
        }
        click(admin, R.id.adminUpgradeHoppyAppLink);
        waitFor("the install", () -> "Hoppy version 1.2 installed".equals(ShadowToast.getTextOfLatestToast()));
        // The app starts again still at version 0: the update did not take.
        admin.dismiss();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The version is still 0 after the restart, so the report must say the update did not
        // complete.
        waitFor("the report", () -> "Hoppy update to version 1.2 did not complete"
                .equals(ShadowToast.getTextOfLatestToast()));
        admin = openSettings();
        // A failed update leaves rollback hidden.
        assertEquals(View.GONE, admin.findViewById(R.id.adminRollbackHoppyAppLink).getVisibility());
    }

    @Test
    public void veryLoudVolumeSettingRaisesTheAlertAndSpeechStreams() throws Exception {
        launch();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM,
                AudioManager.STREAM_NOTIFICATION};
        Dialog admin = openSettings();
        click(admin, R.id.adminVolumeLoud);
        click(admin, R.id.adminSettingsSaveButton);
        // backendVolume compares the saved volumePercent with VoiceVolume.LOUD, so the wait ends
        // once the save reached the backend.
        waitFor("loud saved", () -> backendVolume() == VoiceVolume.LOUD);
        // The loud setting alone must leave every stream below its maximum.
        for (int stream : streams) assertFalse(atMax(audio, stream));

        admin = openSettings();
        click(admin, R.id.adminVolumeVeryLoud);
        click(admin, R.id.adminSettingsSaveButton);
        // Only the very loud setting takes all three streams to their maximum.
        waitFor("the streams at their maximum", () -> atMax(audio, streams[0])
                && atMax(audio, streams[1]) && atMax(audio, streams[2]));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The terminal starts: the Application, the runtime service, then the dashboard. */
    private void launch() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MerchantRuntimeService.class).create().get();
        Intent intent = new Intent(app, MerchantRuntimeService.class);
        // Without this mapping, bindService from the activity would not reach the created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MerchantRuntimeService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs start-up work the activity posted to the main thread before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens stall admin from the dashboard, signs in if asked to, and opens settings. */
    private Dialog openSettings() throws InterruptedException {
        // Each click is followed by settle, so the next step sees the dialog after its request was
        // answered.
        activity.findViewById(R.id.connectStallButton).performClick();
        Dialog admin = ShadowDialog.getLatestDialog();
        settle(admin);
        // The sign-in steps run only when the dialog shows the email field.
        if (admin.findViewById(R.id.adminEmailInput) != null) {
            ((EditText) admin.findViewById(R.id.adminEmailInput)).setText(EMAIL);
            // The first click asks for a code, which the backend places in its mailbox under
            // EMAIL. The second click submits the code copied from there.
            click(admin, R.id.adminLoginButton);
            synchronized (backend.state.lock) {
                ((EditText) admin.findViewById(R.id.adminOtpInput)).setText(backend.state.mailbox.get(EMAIL));
            }
            click(admin, R.id.adminLoginButton);
        }
        click(admin, R.id.adminSettingsButton);
        return admin;
    }

    /**
     * Reads the stall's saved volumePercent under the lock; a missing value reads as 0.
     */
    private int backendVolume() {
        synchronized (backend.state.lock) {
            return backend.state.stall.optJSONObject("settings").optInt("volumePercent");
        }
    }

    private static boolean atMax(AudioManager audio, int stream) {
        // Compares each stream with its own maximum, since streams can have different ranges.
        return audio.getStreamVolume(stream) == audio.getStreamMaxVolume(stream);
    }

    private PackageInstaller installer() {
        return activity.getPackageManager().getPackageInstaller();
    }

    private static void click(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        settle(dialog);
    }

    /** Waits until the admin screen's busy overlay is gone, i.e. its request has been answered. */
    private static void settle(Dialog dialog) throws InterruptedException {
        waitFor("the admin screen", () -> {
            View busy = dialog.findViewById(R.id.adminBusyOverlay);
            // A dialog without the overlay counts as settled.
            return busy == null || busy.getVisibility() != View.VISIBLE;
        });
    }

    /**
     * Before each check the main looper runs, so posted results are applied. Checks repeat every
     * 50 ms until 20 s have passed, then the test fails naming what it waited for.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(50L);
        }
    }
}
