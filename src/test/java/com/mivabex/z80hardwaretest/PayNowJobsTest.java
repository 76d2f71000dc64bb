package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.keystore.SoftwareAndroidKeyStore;

/** The PayNow jobs, run from the dashboard against the backend and device-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PayNowJobsTest {
    private static final String STALL = "S001";
    /**
     * epochSeconds reads group 1, the ten trailing digits, as the reference's time in whole
     * seconds. reference takes the whole match.
     */
    private static final Pattern REFERENCE = Pattern.compile("H-SG-[A-Z0-9]{2}\\.[A-Z0-9]{1,6}-([0-9]{10})");

    private BackendServer backend;
    private MerchantRuntimeService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        DeviceStandIns.install();
        SoftwareAndroidKeyStore.install();
        startBackend();
        // Registering US English and Malay as available lets the speech shadow accept both
        // languages these tests use.
        for (Locale locale : new Locale[] {Locale.US, new Locale("ms", "MY")}) {
            ShadowTextToSpeech.addLanguageAvailability(locale);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The service is built directly and registered as the result of binding its intent. The
        // activity's bindService therefore receives this same instance, which the tests query.
        service = Robolectric.buildService(MerchantRuntimeService.class).create().get();
        Intent intent = new Intent(app, MerchantRuntimeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MerchantRuntimeService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The speech engine reports that it has started, as Android's TTS service does.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void tearDown() {
        // Teardown runs the activity first, then the service, then the backend. Each step is
        // guarded because a test may have nulled the backend.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        if (backend != null) backend.stop();
    }

    @Test
    public void payNowTileShowsTheStallQrAndRenewsItEachWindow() throws Exception {
        Dialog payNow = openPayNow();
        assertEquals("Demo Noodle Stall", text(payNow, R.id.payNowMerchantName));
        assertEquals("Food Centre #01-01", text(payNow, R.id.payNowLocation));
        // The payload must validate against the reference it contains and carry the seeded
        // merchant name.
        String payload = shownPayload(payNow);
        String reference = reference(payload);
        assertEquals("Demo Noodle Stall",
                PayNowPayloadGenerator.validateQrPayload(payload, reference).merchantName);

        // References renew in 15-second windows, so the next one shown is exactly 15 seconds later
        // than the first.
        waitFor("the next 15 s reference", () -> !reference.equals(reference(shownPayload(payNow))));
        assertEquals(epochSeconds(reference) + 15, epochSeconds(reference(shownPayload(payNow))));
    }

    @Test
    public void payNowScreenShowsTheOutageAndRecovers() throws Exception {
        signIn().dismiss();
        // The backend is stopped after sign-in but before the tile is tapped, so the screen's
        // first QR load fails.
        backend.stop();
        backend = null;
        click(R.id.payNowTile);
        Dialog payNow = ShadowDialog.getLatestDialog();
        waitFor("the outage", () -> visible(payNow, R.id.payNowStatus)
                && text(payNow, R.id.payNowStatus).equals(activity.getString(R.string.paynow_qr_unavailable)));

        // A fresh backend with the same seeding brings the QR back inside the same open dialog.
        // The reference call asserts that the new payload is well formed.
        startBackend();
        waitFor("the QR again", () -> visible(payNow, R.id.payNowQrImage));
        reference(shownPayload(payNow));
    }

    @Test
    public void customerPaymentIsSpokenAcknowledgedAndListedInHistory() throws Exception {
        // Stall language ms plus a saved Malay template select the Malay announcement.
        synchronized (backend.state.lock) {
            backend.state.stall.getJSONObject("settings").put("language", "ms");
        }
        new PayNowVoiceSettingsStore(activity, HawkerEnvironmentStore.Environment.LOCAL).save(STALL,
                PayNowVoiceSettings.defaults().withTemplate("ms", "Duit masuk {amount}, terima kasih"));
        String reference = reference(shownPayload(openPayNow()));
        // 1250 minor units is 12.50, spoken in the template as Malay words for twelve dollars and
        // fifty cents.
        JSONObject payment = pay(reference, 1250);

        waitFor("the announcement", () -> spoken().contains(
                "Duit masuk dua belas dolar dan lima puluh sen, terima kasih"));
        // The app then acknowledges the payment to the backend. get(0) is the only payment made.
        waitFor("the acknowledgement", () -> {
            synchronized (backend.state.lock) {
                return backend.state.payments.get(0).optBoolean("acknowledged");
            }
        });

        // The history row must show this payment's reference, its 12.50 total and the backend's
        // txnRefId.
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.historyTile);
        Dialog history = ShadowDialog.getLatestDialog();
        waitFor("the PayNow history row", () -> history.findViewById(R.id.payNowHistoryReference) != null);
        assertTrue(text(history, R.id.payNowHistoryReference).endsWith(reference));
        assertTrue(text(history, R.id.payNowHistoryTotal).contains("12.50"));
        assertTrue(text(history, R.id.payNowHistoryTransaction).contains(payment.getString("txnRefId")));
    }

    @Test
    public void voiceSettingsAreSavedAndPreviewed() throws Exception {
        Dialog admin = signIn();
        click(admin, R.id.adminSettingsButton);
        click(admin, R.id.adminPayNowVoiceFemale);
        click(admin, R.id.adminPayNowVoicePaceFast);
        ((EditText) admin.findViewById(R.id.adminPayNowVoiceTemplateInput)).setText("Got {amount} thanks");
        // The preview speaks the unsaved template with {amount} filled in as one cent.
        click(admin, R.id.adminPayNowVoicePreviewButton);
        waitFor("the preview", () -> spoken().endsWith("Got One cent thanks"));

        click(admin, R.id.adminSettingsSaveButton);
        // The service reporting female shows that the save has gone through. The store is then
        // read directly to check pace and template as well.
        waitFor("the saved voice", () -> "female".equals(service.getPayNowVoiceSettings(STALL).gender));
        PayNowVoiceSettings saved = new PayNowVoiceSettingsStore(activity,
                HawkerEnvironmentStore.Environment.LOCAL).load(STALL);
        assertEquals("fast", saved.pace);
        assertEquals("Got {amount} thanks", saved.englishTemplate);
    }

    @Test
    public void volumeLevelIsPreviewedAndMuteStaysSilent() throws Exception {
        Dialog admin = signIn();
        click(admin, R.id.adminSettingsButton);
        click(admin, R.id.adminVolumeLoud);
        // Choosing a level speaks a preview, and its volume parameter must equal the LOUD gain
        // exactly.
        waitFor("the volume preview", () -> !spoken().isEmpty());
        assertEquals(VoiceVolume.gain(VoiceVolume.LOUD),
                ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        String before = spoken();
        click(admin, R.id.adminVolumeMute);
        // Two seconds of looper time give any preview a chance to run, and the spoken text must
        // not change after muting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(before, spoken());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** The backend stand-in, with PayNow set up for the seeded stall. */
    private void startBackend() throws Exception {
        // The resend wait is zeroed, and S001 gets an enabled PayNow merchant whose name the
        // PayNow screen shows.
        backend = BackendServer.start();
        synchronized (backend.state.lock) {
            backend.state.otpResendAfterSeconds = 0;
            backend.state.payNowMerchants.put(STALL, new JSONObject().put("uen", "201912345K")
                    .put("merchantName", "Demo Noodle Stall").put("merchantCity", "Singapore")
                    .put("enabled", true));
        }
    }

    /** Without a session the PayNow tile opens stall admin; signs in there with the e-mailed code. */
    private Dialog signIn() throws Exception {
        // The login button is pressed twice: first with the e-mail, then with the code read from
        // the backend's mailbox. The service must then report a verified session.
        click(R.id.payNowTile);
        Dialog admin = ShadowDialog.getLatestDialog();
        ((EditText) admin.findViewById(R.id.adminEmailInput)).setText("owner@stall.example");
        click(admin, R.id.adminLoginButton);
        synchronized (backend.state.lock) {
            ((EditText) admin.findViewById(R.id.adminOtpInput)).setText(
                    backend.state.mailbox.get("owner@stall.example"));
        }
        click(admin, R.id.adminLoginButton);
        waitFor("the signed-in stall", () -> service.hasVerifiedStallAdminSession());
        return admin;
    }

    private Dialog openPayNow() throws Exception {
        // Once signed in, the admin dialog is closed and the same tile opens the PayNow screen.
        // The QR view must exist at once and then become visible.
        signIn().dismiss();
        click(R.id.payNowTile);
        Dialog payNow = ShadowDialog.getLatestDialog();
        assertNotNull(payNow.findViewById(R.id.payNowQrImage));
        waitFor("the QR", () -> visible(payNow, R.id.payNowQrImage));
        return payNow;
    }

    /** What a customer's phone reads from the QR on screen. */
    private static String shownPayload(Dialog payNow) {
        // Pixels are copied out as ARGB ints for ZXing. A decode failure becomes an
        // AssertionError, which fails the test at once, even inside waitFor.
        ImageView image = payNow.findViewById(R.id.payNowQrImage);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                    bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception unreadable) {
            throw new AssertionError("QR unreadable", unreadable);
        }
    }

    /**
     * find searches anywhere in the payload and group returns the whole match. A missing reference
     * fails with the payload as the message.
     */
    private static String reference(String payload) {
        Matcher matcher = REFERENCE.matcher(payload);
        assertTrue(payload, matcher.find());
        return matcher.group();
    }

    private static long epochSeconds(String reference) {
        Matcher matcher = REFERENCE.matcher(reference);
        assertTrue(matcher.matches());
        return Long.parseLong(matcher.group(1));
    }

    /** The customer's bank pays the scanned reference. */
    private static JSONObject pay(String reference, long amountMinor) throws Exception {
        // Posts the reference and amount to the PayNow port and expects 201. It returns the parsed
        // reply, whose txnRefId the history check uses.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + BackendServer.PAYNOW_PORT + "/api/paynow/payments").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("paymentReference", reference).put("amountMinor", amountMinor)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Joins every utterance of the latest speech instance with spaces, or gives an empty string
     * before one exists. contains and endsWith therefore see all speech so far.
     */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? "" : String.join(" ", shadowOf(tts).getSpokenTextList());
    }

    private void click(int id) {
        // Idles the main looper once and does not wait for background work. Tests that need its
        // result follow with waitFor.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        View busy = dialog.findViewById(R.id.adminBusyOverlay);
        // The overlay is looked up after the click. A dialog without one stops waiting at the
        // first check.
        waitFor("the admin request", () -> busy == null || busy.getVisibility() != View.VISIBLE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean visible(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper before checking, so posted UI work runs first. The
        // deadline is checked after the condition, and the 50 ms sleep lets background threads
        // move on.
        long deadline = System.currentTimeMillis() + 25_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what + "; spoken: " + spoken());
            Thread.sleep(50L);
        }
    }
}
