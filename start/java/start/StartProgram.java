/*
 * THE START, not part of the app: runs the program as its users meet it, under Robolectric (the
 * Android host here). It starts the stand-ins from stubs/ (backend, LAN printer, device service,
 * keystore), then the real Z80TestApplication, MerchantRuntimeService and MainActivity, and keeps
 * the main looper idling in real time for -Dstart.seconds, so that orders, quotes and payments sent
 * with the README's customer calls arrive. Every -Dstart.snapshotSeconds it writes what the screen
 * shows to target/start: screen.png and screen.txt (the visible texts). -Dstart.signIn=EMAIL signs
 * the stall in through the stall admin screen first, as a user would, with the code the backend
 * stand-in "e-mails"; -Dstart.lanPrinter=true then types the LAN printer stand-in's address into
 * the settings and switches it on; -Dstart.online=true then taps the status tile to go online.
 *
 *     mvn -B test-compile surefire:test -Dtest=StartProgram -Dstart.seconds=120
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivabex.z80hardwaretest.MainActivity;
import com.mivabex.z80hardwaretest.MerchantRuntimeService;
import com.mivabex.z80hardwaretest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.device.LanPrinterStandIn;
import stubs.keystore.SoftwareAndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h480dp-mdpi")
public class StartProgram {
    private static final File OUT = new File("target/start");
    /**
     * Each idle step sleeps and advances the main looper by the same 50 ms, so posted delays fire
     * at about real time; waitFor polls at this interval too.
     */
    private static final long TICK_MS = 50;

    /**
     * Kept so idleFor can deliver recorded startService intents to this same instance and run can
     * destroy it at the end.
     */
    private ServiceController<MerchantRuntimeService> service;
    /**
     * startId for each delivered start command, counting 1, 2, 3 and so on.
     */
    private int starts;

    @Test
    public void run() throws Exception {
        // Defaults: 120 s of running and a snapshot every 5 s, that is 5 × 1000 = 5000 ms.
        long seconds = Long.getLong("start.seconds", 120);
        long snapshotMs = Long.getLong("start.snapshotSeconds", 5) * 1000;
        OUT.mkdirs();
        BackendServer backend = BackendServer.start();
        LanPrinterStandIn lanPrinter = LanPrinterStandIn.start();
        SoftwareAndroidKeyStore.install();
        DeviceStandIns.install();
        say("backend on 127.0.0.1:" + BackendServer.ADMIN_PORT + " and :" + BackendServer.PAYNOW_PORT
                + ", LAN printer at " + lanPrinter.address() + ", printouts in "
                + DeviceStandIns.printoutDir());

        Application app = RuntimeEnvironment.getApplication();
        // The terminal's user grants the Bluetooth permission the dashboard asks for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Intent serviceIntent = new Intent(app, MerchantRuntimeService.class);
        // The service is built by hand, and its binder is registered with the shadow application
        // so bindService with this intent connects to this instance.
        service = Robolectric.buildService(MerchantRuntimeService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, MerchantRuntimeService.class),
                service.get().onBind(serviceIntent));
        // setup drives the activity through create, start, resume and visible.
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class)
                .setup();
        MainActivity activity = dashboard.get();
        idleFor(2_000);

        // With start.signIn unset the value is empty and the dashboard stays signed out.
        String email = System.getProperty("start.signIn", "");
        if (!email.isEmpty()) {
            // An empty address tells signIn to skip the printer settings.
            signIn(activity, backend, email,
                    Boolean.getBoolean("start.lanPrinter") ? lanPrinter.address() : "");
        }
        if (Boolean.getBoolean("start.online")) {
            // The tile opens a confirmation dialog; 500 ms of idling lets it show before its
            // positive button is pressed.
            activity.findViewById(R.id.onlineTile).performClick();
            idleFor(500);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                    .performClick();
        }

        say("dashboard up; running for " + seconds + " s, screen in " + OUT);
        long end = System.currentTimeMillis() + seconds * 1000;
        // Zero makes the first pass of the loop take a snapshot at once.
        long nextSnapshot = 0;
        while (System.currentTimeMillis() < end) {
            idleFor(TICK_MS);
            if (System.currentTimeMillis() >= nextSnapshot) {
                snapshot();
                // The next time is counted from after the snapshot, so writing the files does not
                // eat into the interval.
                nextSnapshot = System.currentTimeMillis() + snapshotMs;
            }
        }
        // One last snapshot, so the final screen is on disk.
        snapshot();
        dashboard.pause().stop().destroy();
        service.destroy();
        lanPrinter.stop();
        backend.stop();
    }

    /** Lets real time pass on the main looper, and starts the service as Android would. */
    private void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // do-while runs at least one step, so idleFor(0) still drains started services once.
        do {
            Thread.sleep(Math.min(TICK_MS, millis));
            // min(TICK_MS, millis) keeps a short wait such as 20 ms from advancing a whole 50 ms
            // step; the loop repeats until the wall clock passes end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(TICK_MS, millis)));
            Intent started;
            // Robolectric only records startService calls; this drains them and hands each one for
            // MerchantRuntimeService to the live controller as onStartCommand with flags 0 and the
            // next startId, and drops the rest.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                    != null) {
                if (MerchantRuntimeService.class.getName().equals(
                        started.getComponent() == null ? null : started.getComponent().getClassName())) {
                    service.withIntent(started).startCommand(0, ++starts);
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Signs the stall in on the stall admin screen the "connect stall" button opens. */
    private void signIn(MainActivity activity, BackendServer backend, String email,
                        String lanPrinterAddress) throws InterruptedException {
        // The button opens the admin dialog, which is added as a window above the activity.
        activity.findViewById(R.id.connectStallButton).performClick();
        idleFor(500);
        View admin = topWindow();
        ((EditText) admin.findViewById(R.id.adminEmailInput)).setText(email);
        admin.findViewById(R.id.adminLoginButton).performClick();
        // The backend keys the mailbox by the trimmed, lowercased address, so start.signIn must
        // already be in that form for this wait to end.
        waitFor(() -> mailbox(backend, email) != null);
        // Lets the app handle the code reply before the code is typed.
        idleFor(500);
        ((EditText) admin.findViewById(R.id.adminOtpInput)).setText(mailbox(backend, email));
        admin.findViewById(R.id.adminLoginButton).performClick();
        // The back button appears only on the signed-in admin screen; waitFor gives up after 15 s.
        waitFor(() -> topWindow().findViewById(R.id.adminBackButton) != null);
        if (!lanPrinterAddress.isEmpty()) {
            topWindow().findViewById(R.id.adminSettingsButton).performClick();
            waitFor(() -> topWindow().findViewById(R.id.adminExternalPrinterSwitch) != null);
            topWindow().findViewById(R.id.adminExternalPrinterSwitch).performClick();
            ((EditText) topWindow().findViewById(R.id.adminExternalPrinterIpInput))
                    .setText(lanPrinterAddress);
            topWindow().findViewById(R.id.adminSettingsSaveButton).performClick();
            waitFor(() -> topWindow().findViewById(R.id.adminBackButton) != null);
            say("LAN printer switched on at " + lanPrinterAddress);
        }
        // Back returns to the dashboard; a second of idling lets it refresh.
        topWindow().findViewById(R.id.adminBackButton).performClick();
        idleFor(1_000);
        say("signed in as " + email);
    }

    private static String mailbox(BackendServer backend, String email) {
        // Backend handler threads write the mailbox under this lock.
        synchronized (backend.state.lock) {
            return backend.state.mailbox.get(email);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idling between checks lets main-thread work that the condition depends on run; after 15
        // s it fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            idleFor(TICK_MS);
        }
    }

    /** The windows on screen, bottom first (the activity, then dialogs above it). */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // Reads the hidden mViews list of WindowManagerGlobal, whose root views are in the
            // order they were added, and copies it so windows added later do not change the
            // caller's list.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The last window added is the top one; with no windows get(-1) throws.
     */
    private static View topWindow() {
        List<View> all = windows();
        return all.get(all.size() - 1);
    }

    private static void snapshot() throws IOException {
        // 480 × 480 pixels matches the w480dp-h480dp-mdpi qualifier, where 1 dp is 1 px.
        Bitmap screen = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        StringBuilder texts = new StringBuilder();
        for (View window : windows()) {
            // Hidden windows and windows not yet laid out are skipped.
            if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) continue;
            int[] at = new int[2];
            // Each window is drawn at its screen position, so dialogs sit where they appear over
            // the activity.
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
            texts.append("== window ").append(window.getClass().getSimpleName()).append('\n');
            collectTexts(window, texts);
        }
        try (FileOutputStream png = new FileOutputStream(new File(OUT, "screen.png"))) {
            // PNG is lossless, so Android ignores the quality value of 100.
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Each snapshot overwrites both files.
        Files.write(new File(OUT, "screen.txt").toPath(),
                texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Depth first; a view that is not VISIBLE hides its whole subtree. EditText is a TextView, so
     * typed input is listed, and empty texts are left out.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
