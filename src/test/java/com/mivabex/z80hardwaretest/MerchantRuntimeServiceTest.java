/*
 * Runs MainActivity and MerchantRuntimeService together under Robolectric against a local
 * BackendServer and the Bluetooth printer installed by DeviceStandIns. The tests cover
 * availability, preparation time, accepting and rejecting orders, auto-accept, chit printing and
 * its reprint question, history reprints, quotes, and the preparing, ready and overdue counts.
 * Some tests place orders over HTTP before launching, so the dashboard finds them already waiting;
 * others launch first. Both launch and launchSignedIn end in start, which binds the service, hands
 * it the snapshot and opens the dashboard. The tests read the screen through the helpers below and
 * the backend over its HTTP API or straight from its state under its lock.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivabex.z80hardwaretest.admin.AdminModels;
import com.mivabex.z80hardwaretest.admin.HawkerOnlineAdminRepository;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.DeviceStandIns;
import stubs.device.PrinterStandIn;
import stubs.keystore.SoftwareAndroidKeyStore;

/** The dashboard's order, quote, availability and count jobs, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MerchantRuntimeServiceTest {
    private static final String STALL = "S001";
    /**
     * placeOrder, requestQuote and the backend reads all build their URLs from this loopback
     * address.
     */
    private static final String BASE = "http://127.0.0.1:" + BackendServer.ADMIN_PORT;

    private BackendServer backend;
    private PrinterStandIn printer;
    private MerchantRuntimeService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        printer = DeviceStandIns.install();
        backend = BackendServer.start();
    }

    /**
     * Each part is null-checked because a test may fail before that part is built, or may stop the
     * backend itself and clear the field. The activity is taken down before the service.
     */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        if (backend != null) backend.stop();
    }

    /** The stall is signed in (the admin screen handed its snapshot on) and the dashboard opens. */
    private void launch(boolean autoAccept, boolean chit, boolean receipt, boolean delivery)
            throws Exception {
        // The four flags fill their slots among fixed values. The closing list supplies the reject
        // dialog's reasons, so item 1 there is "Closing early", as the rejection test checks.
        AdminModels.StallSettings settings = new AdminModels.StallSettings("en", 50, autoAccept,
                false, 24, receipt, chit, delivery, false, "generic_lan", "",
                Arrays.asList("Sold out today", "Closing early"));
        start(new AdminModels.Snapshot(
                new AdminModels.User("u1", "Owner", "owner@stall.example", "owner", STALL), STALL,
                "Demo Noodle Stall", "Maxwell", false, 15, Collections.emptyList(), settings));
    }

    /** The owner signs in with the code the backend e-mailed (the seeded stall's own settings). */
    private void launchSignedIn() throws Exception {
        // The keystore goes in before the repository is built, because this path signs in through
        // the repository instead of building the snapshot by hand.
        SoftwareAndroidKeyStore.install();
        HawkerOnlineAdminRepository admin = new HawkerOnlineAdminRepository(
                RuntimeEnvironment.getApplication(), "http://admin.localhost:" + BackendServer.ADMIN_PORT);
        String email = "owner@stall.example";
        AdminModels.LoginOtpChallenge challenge = admin.requestLoginOtp(email);
        String code;
        // The backend files the code it sends for an address in its mailbox map, and this read
        // happens under its lock like the other reads of its state.
        synchronized (backend.state.lock) {
            code = backend.state.mailbox.get(email);
        }
        start(admin.loginWithOtp(challenge.challengeId, code));
    }

    private void start(AdminModels.Snapshot signedIn) throws Exception {
        // US English is registered as available before the app creates its speech engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Registering the binder routes the dashboard's bindService call for this intent to this
        // service instance.
        service = Robolectric.buildService(MerchantRuntimeService.class).create().get();
        Intent intent = new Intent(app, MerchantRuntimeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MerchantRuntimeService.class), service.onBind(intent));
        // What the dashboard does with the admin screen's snapshot.
        service.applyAdminSnapshot(signedIn);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The terminal's speech engine comes up.
        waitFor("the speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        // The shadow engine's init callback is fired here with SUCCESS. The dashboard counts as
        // ready once its status reads offline.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        waitFor("the dashboard", () -> status().equals(str(R.string.status_offline)));
    }

    @Test
    public void statusFollowsTheBackendAndTheOnlineTile() throws Exception {
        launch(false, false, false, false);
        // While the reply is held back, the status must already read syncing. Once the lock is
        // released it settles on online and the backend's stall is open.
        synchronized (backend.state.lock) { // holds the backend's answer back
            switchAvailability(R.string.go_online);
            assertEquals(str(R.string.status_syncing), status());
        }
        waitFor("online", () -> status().equals(str(R.string.status_online)));
        assertTrue(backendStall().getBoolean("open"));

        // Going offline shows closing within the same held-back window.
        synchronized (backend.state.lock) {
            switchAvailability(R.string.go_offline);
            assertEquals(str(R.string.status_closing), status());
        }
        waitFor("offline", () -> status().equals(str(R.string.status_offline)));
        assertFalse(backendStall().getBoolean("open"));

        // Clearing the field keeps tearDown from stopping the backend twice. With nothing
        // listening, going online ends in connection lost.
        backend.stop();
        backend = null;
        switchAvailability(R.string.go_online);
        waitFor("connection lost", () -> status().equals(str(R.string.status_connection_lost)));
    }

    @Test
    public void prepTimeStepsByFiveWithinLimitsAndTakesACustomValue() throws Exception {
        launch(false, false, false, false);
        // A stepper press moves the time by five, so one plus press gives 20 here.
        click(R.id.prepPlusButton);
        waitForPrep(20);

        click(R.id.waitTimeTile);
        // The wait-time dialog offers a custom value through a second dialog whose view is a
        // single EditText, so 7, which is not a multiple of five, is taken as entered.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.waitMoreButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(custom).getView()).setText("7");
        press(custom, AlertDialog.BUTTON_POSITIVE);
        waitForPrep(7);

        // From 7, one minus press would give 2, but the time stops at 5 and the minus button then
        // disables.
        click(R.id.prepMinusButton);
        waitForPrep(5);
        assertFalse(activity.findViewById(R.id.prepMinusButton).isEnabled());
    }

    @Test
    public void paidOrderIsAnnouncedShownAndAcceptedFromTheDialog() throws Exception {
        launch(false, false, false, false);
        JSONObject order = placeOrder("{\"customerName\":\"Mei\",\"items\":[{\"name\":\"Chicken Rice\","
                + "\"quantity\":2,\"unitPrice\":4.5}]}");
        waitFor("the order card", () -> visible(R.id.orderActionCard));
        // The card's number text starts with the backend's display number, and the orders tile
        // gains a foreground highlight.
        assertTrue(text(R.id.orderNumberText), text(R.id.orderNumberText).startsWith(order.getString("displayNumber")));
        assertNotNull(activity.findViewById(R.id.ordersTile).getForeground());
        waitFor("the spoken order", () -> spoken().contains("Chicken Rice"));
        // More tones after 3 s of looper time show that the alert keeps sounding while the order
        // waits.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > tones);

        // The orders tile opens a dialog for the waiting order, and its positive button accepts
        // it, which the backend records as preparing.
        click(R.id.ordersTile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(order.getString("displayNumber"),
                ((TextView) dialog.findViewById(R.id.pendingOrderNumber)).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("the card to clear", () -> !visible(R.id.orderActionCard));
        assertEquals("preparing", backendOrder(order).getString("status"));
    }

    @Test
    public void homeCardAcceptsEachTopOrderInTurnAndNamesARecordedRejectionForItsRetry()
            throws Exception {
        // Both orders exist before launch, so the dashboard finds them waiting and shows the first
        // one first.
        String item = "\"items\":[{\"name\":\"Laksa\",\"quantity\":1,\"unitPrice\":6}]}";
        JSONObject first = placeOrder("{\"customerName\":\"A\"," + item);
        JSONObject second = placeOrder("{\"customerName\":\"B\"," + item);
        launch(false, false, false, false);
        waitFor("the first order", () -> visible(R.id.orderActionCard)
                && text(R.id.orderNumberText).startsWith(first.optString("displayNumber")));
        click(R.id.acceptOrderButton);
        // Accepting moves the card on to the second order. The test waits until that order's
        // accept button is enabled again before it goes on.
        waitFor("the next order, ready to accept", () -> text(R.id.orderNumberText)
                .startsWith(second.optString("displayNumber"))
                && activity.findViewById(R.id.acceptOrderButton).isEnabled());
        assertEquals("preparing", backendOrder(first).getString("status"));

        // With the backend gone, the rejection cannot be sent: negative button, reason item 1,
        // then confirm. The card's accept button turns into a retry of that rejection.
        backend.stop();
        backend = null;
        click(R.id.ordersTile);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(reasons).clickOnItem(1);
        press(reasons, AlertDialog.BUTTON_POSITIVE);
        waitFor("the rejection to wait for its retry", () -> text(R.id.acceptOrderButton)
                .equals(str(R.string.retry_reject_order)));
    }

    @Test
    public void paidOrderIsRejectedWithAConfiguredReason() throws Exception {
        launch(false, false, false, false);
        JSONObject order = placeOrder("{\"customerName\":\"Mei\",\"items\":[{\"name\":\"Laksa\","
                + "\"quantity\":1,\"unitPrice\":6}]}");
        waitFor("the order card", () -> visible(R.id.orderActionCard));
        click(R.id.ordersTile);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(reasons).clickOnItem(1);
        press(reasons, AlertDialog.BUTTON_POSITIVE);
        waitFor("the card to clear", () -> !visible(R.id.orderActionCard));
        JSONObject kept = backendOrder(order);
        assertEquals("rejected", kept.getString("status"));
        assertEquals("Closing early", kept.getString("rejectionReason"));
    }

    @Test
    public void autoAcceptAcceptsWithoutATap() throws Exception {
        launch(true, false, false, false);
        JSONObject order = placeOrder("{\"customerName\":\"Mei\",\"items\":[{\"name\":\"Laksa\","
                + "\"quantity\":1,\"unitPrice\":6}]}");
        // With auto-accept on, the order turns preparing on the backend without a tap, today's
        // count becomes 1 and no card stays on screen.
        waitFor("the order to be accepted", () -> "preparing".equals(
                backendOrder(order).optString("status")));
        waitFor("today's count", () -> text(R.id.todayOrdersText).equals("1"));
        assertFalse(visible(R.id.orderActionCard));
    }

    @Test
    public void chitsPrintAsSetAndAFailedPrintAsksForAReprintOrAlreadyPrinted() throws Exception {
        // Auto-accept, chit and delivery printing are on and receipts are off, so a delivery order
        // prints two documents, and the second carries the delivery address.
        launch(true, true, false, true);
        placeOrder("{\"customerName\":\"Mei\",\"fulfilmentType\":\"delivery\",\"deliveryAddress\":"
                + "\"Blk 1 Tanjong Pagar\",\"items\":[{\"name\":\"Laksa\",\"quantity\":1,\"unitPrice\":6}]}");
        waitFor("the order chit and delivery chit", () -> printer.printouts().size() == 2);
        assertTrue(String.join("\n", printer.printouts().get(1).lines).contains("Blk 1 Tanjong Pagar"));

        // With Bluetooth off, the next chit fails and raises a notification asking what to do.
        // Action 0 reprints and action 1 marks the chit as already printed.
        printer.setBluetoothEnabled(false);
        placeOrder("{\"customerName\":\"Ali\",\"items\":[{\"name\":\"Satay\",\"quantity\":10,"
                + "\"unitPrice\":0.8}]}");
        Notification.Action[] asked = waitForPrintQuestion();
        // The printer is back and ready before the answer, so a reprint has a connected printer to
        // go to.
        printerBackOn();
        answer(asked[0]); // reprint
        waitFor("the reprinted chit", () -> printer.printouts().size() == 3);
        assertTrue(String.join("\n", printer.printouts().get(2).lines).contains("Satay"));

        printer.setBluetoothEnabled(false);
        placeOrder("{\"customerName\":\"Tan\",\"items\":[{\"name\":\"Popiah\",\"quantity\":1,"
                + "\"unitPrice\":2}]}");
        asked = waitForPrintQuestion();
        printerBackOn();
        answer(asked[1]); // already printed
        // After "already printed" the question notification is removed. The 3 s real sleep gives
        // any late print time to appear, and the count must stay at three.
        waitFor("the question to go", () -> notificationManager().getAllNotifications().stream()
                .noneMatch(this::isPrintQuestion));
        Thread.sleep(3_000L);
        assertEquals(3, printer.printouts().size());
    }

    @Test
    public void aPrintThatFailsOnTheConnectedPrinterReprintsOnceTheFaultClears() throws Exception {
        // A file stands where the printer writes its output, so it takes the job and then fails.
        File jam = File.createTempFile("printouts", ".jam");
        // The property is cleared in finally right after install, so it does not linger for later
        // tests in the same JVM.
        System.setProperty(DeviceStandIns.PRINTOUT_DIR_PROPERTY, jam.getPath());
        try {
            printer = DeviceStandIns.install();
        } finally {
            System.clearProperty(DeviceStandIns.PRINTOUT_DIR_PROPERTY);
        }
        launch(true, true, false, false);
        Z80BluetoothPrinter bluetoothPrinter =
                ((Z80TestApplication) activity.getApplication()).getBluetoothPrinter();
        // The printer is connected first, so the failure comes from writing the job and not from a
        // missing connection.
        waitFor("the printer", () -> bluetoothPrinter.getState().isReady());
        placeOrder("{\"customerName\":\"Ali\",\"items\":[{\"name\":\"Satay\",\"quantity\":10,"
                + "\"unitPrice\":0.8}]}");
        Notification.Action[] asked = waitForPrintQuestion();
        // Deleting the file clears the fault, and 5 s of looper time lets the printer recover. The
        // reprint answer then yields the first and only printout.
        assertTrue(jam.delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the printer to be ready again", () -> bluetoothPrinter.getState().isReady());
        answer(asked[0]); // reprint
        waitFor("the reprinted chit", () -> printer.printouts().size() == 1);
    }

    @Test
    public void historyReprintsReceiptChitAndDeliveryChitAndPrintsTheRangeReport() throws Exception {
        // The seeded stall's own settings apply here. requiresDecision false means no accept tap
        // is needed, so the order's chit is printout 1.
        launchSignedIn();
        placeOrder("{\"customerName\":\"Mei\",\"requiresDecision\":false,\"fulfilmentType\":"
                + "\"delivery\",\"deliveryAddress\":\"Blk 9 Amoy St\",\"items\":[{\"name\":"
                + "\"Laksa\",\"quantity\":1,\"unitPrice\":6}]}");
        waitFor("the order chit", () -> printer.printouts().size() == 1);

        click(R.id.historyTile);
        Dialog history = ShadowDialog.getLatestDialog();
        history.findViewById(R.id.orderHistoryOrdersButton).performClick();
        waitFor("the order in history", () -> history.findViewById(R.id.orderHistoryPrintButton) != null
                && history.findViewById(R.id.orderHistoryPrintButton).isEnabled());
        String[] titles = {"RECEIPT", "ORDER CHIT", "DELIVERY CHIT"};
        for (int document = 0; document < 3; document++) {
            history.findViewById(R.id.orderHistoryPrintButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(document);
            // The original chit is printout 1, so document d lands as printout d + 2: the receipt
            // (0) is second and the delivery chit (2) is fourth, at index 3.
            int printed = document + 2;
            // Waiting for the print button to be enabled again keeps the next loop's click from
            // landing while the button is disabled.
            waitFor(titles[document], () -> printer.printouts().size() == printed
                    && history.findViewById(R.id.orderHistoryPrintButton).isEnabled());
            String text = String.join("\n", printer.printouts().get(printed - 1).lines);
            assertTrue(text, text.contains(titles[document]) && text.contains("REPRINT"));
        }
        assertTrue(String.join("\n", printer.printouts().get(3).lines).contains("Blk 9 Amoy St"));

        history.findViewById(R.id.orderHistoryReportPrintButton).performClick();
        // The range report arrives as the fifth printout.
        waitFor("the report", () -> printer.printouts().size() == 5);
        assertTrue(String.join("\n", printer.printouts().get(4).lines).contains("ORDER REPORT"));
    }

    @Test
    public void quotePriceIsSentBadPricesAreRefusedOrItIsMarkedUnavailable() throws Exception {
        launch(false, false, false, false);
        JSONObject first = requestQuote();
        waitFor("the quote card", () -> visible(R.id.quoteActionCard));
        EditText price = activity.findViewById(R.id.quotePriceInput);
        // An empty price, one above 10000 and zero are each refused with an error on the field.
        // The error is cleared before each try so every assert sees a fresh one, and the quote
        // stays requested throughout.
        for (String refused : new String[]{"", "10000.01", "0"}) {
            price.setError(null);
            price.setText(refused);
            click(R.id.sendPriceButton);
            assertNotNull(price.getError());
        }
        assertEquals("requested", backendQuote(first).getString("status"));
        price.setText("12.50");
        click(R.id.sendPriceButton);
        waitFor("the price to be sent", () -> "priced".equals(backendQuote(first).optString("status")));
        // The price is stored in minor units: 12.50 × 100 = 1250.
        assertEquals(1250, backendQuote(first).getLong("amountMinor"));

        JSONObject second = requestQuote();
        // The next quote takes over the card, and the test waits until its unavailable button is
        // enabled.
        waitFor("the next quote", () -> visible(R.id.quoteActionCard)
                && activity.findViewById(R.id.unavailableQuoteButton).isEnabled());
        click(R.id.unavailableQuoteButton);
        waitFor("unavailable", () -> "unavailable".equals(backendQuote(second).optString("status")));
    }

    @Test
    public void preparingReadyAndOverdueAreCounted() throws Exception {
        String item = "\"items\":[{\"name\":\"Laksa\",\"quantity\":1,\"unitPrice\":6}]";
        // The old creation time makes this order overdue. The third order is marked ready on the
        // backend before launch, which leaves two orders preparing (this one and the second) and
        // one ready.
        JSONObject late = placeOrder("{\"customerName\":\"A\",\"requiresDecision\":false,"
                + "\"createdAt\":\"2020-01-01T00:00:00Z\"," + item + "}");
        placeOrder("{\"customerName\":\"B\",\"requiresDecision\":false," + item + "}");
        JSONObject done = placeOrder("{\"customerName\":\"C\",\"requiresDecision\":false," + item + "}");
        post("/api/runtime/stalls/" + STALL + "/orders/" + done.getString("id") + "/ready", "{}");
        launch(false, false, false, false);
        // Each count text ends in a newline followed by the number, hence the endsWith checks.
        waitFor("the counts", () -> text(R.id.preparingCountText).endsWith("\n2")
                && text(R.id.readyCountText).endsWith("\n1"));
        assertTrue(visible(R.id.overdueAlertCard));
        assertTrue(text(R.id.overdueAlertCard).contains(late.getString("displayNumber")));
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Shown, sent and confirmed: the steppers unlock once the backend has it. */
    private void waitForPrep(int minutes) throws InterruptedException {
        waitFor(minutes + " min", () -> text(R.id.waitTimeText).equals(minutes + " min")
                && activity.findViewById(R.id.prepPlusButton).isEnabled()
                && backendStall().optInt("preparationMinutes") == minutes);
    }

    /**
     * The dialog labels its positive button with the action it will take, so the assert confirms
     * the direction before pressing.
     */
    private void switchAvailability(int action) {
        click(R.id.onlineTile);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(action), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Idling after the click runs the work that the click posted to the main looper.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printerBackOn() throws InterruptedException {
        printer.setBluetoothEnabled(true);
        // The printer retries within 30 s once it has seen Bluetooth off; that time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Z80BluetoothPrinter bluetoothPrinter =
                ((Z80TestApplication) activity.getApplication()).getBluetoothPrinter();
        // Waits until the printer reports ready, so an answer that reprints finds it connected.
        waitFor("the printer to reconnect", () -> bluetoothPrinter.getState().isReady());
    }

    private Notification.Action[] waitForPrintQuestion() throws InterruptedException {
        waitFor("the print question", () -> notificationManager().getAllNotifications().stream()
                .anyMatch(this::isPrintQuestion));
        // Returns the first matching notification's actions; the tests read index 0 as reprint and
        // index 1 as already printed.
        return notificationManager().getAllNotifications().stream().filter(this::isPrintQuestion)
                .findFirst().get().actions;
    }

    private boolean isPrintQuestion(Notification notification) {
        // A print question is recognised only by its title.
        return str(R.string.print_attention_title).equals(
                notification.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The system hands the tapped action's intent to the service. */
    private void answer(Notification.Action action) {
        service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
    }

    private ShadowNotificationManager notificationManager() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private JSONObject placeOrder(String body) throws Exception {
        return post("/api/customer/stalls/" + STALL + "/orders", body);
    }

    private JSONObject requestQuote() throws Exception {
        return post("/api/customer/stalls/" + STALL + "/quotes", "{\"customerName\":\"Mei\","
                + "\"quantity\":1,\"product\":{\"name\":\"Steamed Fish\",\"image\":\"" + BASE
                + "/fish.png\"}}");
    }

    /**
     * Reads the backend's stall state directly, under its lock, rather than over HTTP.
     */
    private JSONObject backendStall() {
        synchronized (backend.state.lock) {
            return backend.state.stall;
        }
    }

    private JSONObject backendOrder(JSONObject placed) {
        return get("/api/customer/orders/" + placed.optString("id"));
    }

    private JSONObject backendQuote(JSONObject requested) {
        return get("/api/customer/quotes/" + requested.optString("id"));
    }

    /**
     * Checked exceptions become AssertionError so that this can be called inside BooleanSupplier
     * lambdas.
     */
    private static JSONObject get(String path) {
        try {
            return call("GET", path, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject post(String path, String body) throws Exception {
        return call("POST", path, body);
    }

    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Error replies are read from the error stream. Every reply is parsed as JSON, and a
        // status of 400 or more fails the test with the body in the message.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            if (status >= 400) throw new AssertionError(method + " " + path + ": " + json);
            return json;
        }
    }

    private String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns an empty string until a speech engine exists; after that, every spoken phrase
        // joined by spaces.
        return tts == null ? "" : String.join(" ", shadowOf(tts).getSpokenTextList());
    }

    private String status() {
        return text(R.id.onlineText);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall-clock time. Each round advances the main looper's clock by
        // 50 ms, then sleeps 50 ms so background threads can run.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            // The main looper's clock keeps pace with the wall clock, so delayed work runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            Thread.sleep(50L);
        }
    }
}
