/*
 * Runs the stall's runtime as a foreground service whose work all passes through one single-thread
 * scheduled executor. tick() runs there about once a second, and every public action from the UI
 * is queued there through submit(), so network calls and inbox writes never overlap. The volatile
 * nextPollAt, nextHeartbeatAt and nextRetryAt times decide which steps a tick runs, and setting
 * one to 0 makes its step run at the next tick. Listeners are sent a full snapshot when they are
 * added and then each change, on whichever thread made it. onCreate has to build the stores and
 * the coordinator before the worker starts, and prepareForEnvironmentSwitch stops everything
 * exactly once.
 */
package com.mivabex.z80hardwaretest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dorvafen.yapi.engine.DeviceServiceEngine;
import com.mivabex.z80hardwaretest.admin.AdminApiException;
import com.mivabex.z80hardwaretest.admin.AdminModels;
import com.mivabex.z80hardwaretest.admin.HawkerOnlineAdminRepository;
import com.mivabex.z80hardwaretest.admin.OrderHistoryController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stall's runtime: polls the backend for orders and quotes, keeps the inboxes, announces and
 * prints orders, publishes decisions, quote responses and availability, keeps the heartbeat and
 * runs PayNow. Every store is opened for the environment captured when the service is created.
 */
public final class MerchantRuntimeService extends Service
        implements PayNowRuntimeCoordinator.Listener, Z80TestApplication.Listener {
    private static final String TAG = "Z80Runtime";
    /**
     * Carries the ongoing foreground notification at low importance; ORDER_CHANNEL carries the
     * high-importance print-attention prompts.
     */
    private static final String RUNTIME_CHANNEL = "runtime";
    private static final String ORDER_CHANNEL = "incoming_orders";
    private static final int RUNTIME_NOTIFICATION_ID = 1;
    /**
     * Actions of the two buttons on a failed-print notification. They come back through
     * onStartCommand as service intents.
     */
    private static final String ACTION_PRINT_REPRINT = "com.mivabex.z80hardwaretest.PRINT_REPRINT";
    private static final String ACTION_PRINT_ALREADY_PRINTED =
            "com.mivabex.z80hardwaretest.PRINT_ALREADY_PRINTED";
    /**
     * Extras on those action intents that name the record to act on. answerPrintAttention looks
     * the record up again by stall and event id.
     */
    private static final String EXTRA_STALL_ID = "stallId";
    private static final String EXTRA_EVENT_ID = "eventId";
    /**
     * Base name of the preferences that hold the last applied stall settings as one JSON string.
     * It is opened per environment through EnvironmentScopedPreferences.
     */
    private static final String SETTINGS_PREFS = "z80_operational_settings";
    /**
     * The delay runs from the end of one tick to the start of the next (scheduleWithFixedDelay),
     * so a slow network call stretches the real period.
     */
    private static final long TICK_MS = 1_000L;
    /**
     * Minimum gap between order and quote polls. Because it is checked once per tick, a poll at
     * t=0 is followed by one at the first tick at or after t=3000.
     */
    private static final long POLL_MS = 3_000L;
    // Must stay well under the 60 s after which the dashboard counts the heartbeat as stale.
    private static final long HEARTBEAT_MS = 10_000L;
    /**
     * Shared back-off after a failed decision or quote publish, and after a failed PayNow
     * device-session request.
     */
    private static final long RETRY_MS = 5_000L;
    /**
     * After a failed voice announcement, the record becomes due again this long after the failure.
     */
    private static final long ANNOUNCEMENT_RETRY_MS = 30_000L;

    /**
     * The live instance, set at the end of onCreate and cleared by prepareForEnvironmentSwitch. It
     * is volatile because refreshPushRegistration reads it from any thread.
     */
    private static volatile MerchantRuntimeService running;

    /**
     * Callbacks run on the thread that caused the change: the worker for ticks and queued actions,
     * and the caller for direct calls such as setMerchantEnabled or addListener.
     */
    public interface Listener {
        void onDashboardStateChanged(DashboardState state);
        void onPayNowViewStateChanged(PayNowViewState state);
        void onPendingOrdersChanged(List<PendingDecision> pendingDecisions);
        void onPendingQuotesChanged(List<PendingQuote> quotes);
        void onNewOrdersReceived(int quantity);
        void onOperationalSettingsChanged(AdminModels.StallSettings settings);
        void onFulfilmentSummaryChanged(FulfilmentSummary summary);
        void onOrderActionMessage(String message, boolean failed);
        void onQuoteActionMessage(String message, boolean error);
    }

    /**
     * Handed out by onBind so that an in-process client can call this service directly.
     */
    public final class LocalBinder extends Binder {
        public MerchantRuntimeService getService() {
            return MerchantRuntimeService.this;
        }
    }

    /**
     * A copy of one inbox record that waits for a manual decision. Listeners receive these values
     * instead of the live record, and pendingDecisions builds them from pendingManualEvents.
     */
    public static final class PendingDecision {
        public final String eventId;
        public final OrderModels.PaidOrder order;
        public final boolean intentRecorded;
        public final boolean intentAccepted;
        public final boolean canChooseAgain;
        public final boolean terminalFailure;
        public final int terminalStatusCode;
        public final String terminalMessage;

        /**
         * canChooseAgain worked through: an intent that was recorded but not published, failed
         * terminally with 422 gives true. The same intent with status 409 gives false, and so does
         * one that was already published.
         */
        PendingDecision(OrderInboxStore.EventRecord record) {
            eventId = record.eventId();
            order = record.order();
            intentRecorded = record.decisionIntentRecorded;
            intentAccepted = record.decisionIntentAccepted;
            terminalFailure = record.decisionTerminalFailure;
            terminalStatusCode = record.decisionTerminalStatusCode;
            terminalMessage = record.decisionTerminalMessage;
            // The precondition of OrderInboxStore.clearUnappliedValidationDecision.
            canChooseAgain = record.decisionIntentRecorded && !record.decisionPublished
                    && record.decisionTerminalFailure
                    && (record.decisionTerminalStatusCode == 400
                    || record.decisionTerminalStatusCode == 422);
        }
    }

    /**
     * A copy of one quote record that still waits, as returned by pendingRecords for the current
     * time.
     */
    public static final class PendingQuote {
        public final String eventId;
        public final QuoteModels.QuoteRequest quote;
        public final boolean intentRecorded;
        public final long priceAmountMinor;
        public final boolean unavailable;
        public final boolean terminalFailure;
        public final int terminalStatusCode;
        public final String terminalMessage;

        /**
         * unavailable is true only once a response was recorded. Amount 0 before any intent reads
         * as not yet answered.
         */
        PendingQuote(QuoteInboxStore.EventRecord record) {
            eventId = record.event.eventId;
            quote = record.event.quote;
            intentRecorded = record.priceIntentRecorded;
            priceAmountMinor = record.priceAmountMinor;
            // An unavailable response is stored as amount 0.
            unavailable = record.priceIntentRecorded && record.priceAmountMinor == 0L;
            terminalFailure = record.terminalFailure;
            terminalStatusCode = record.terminalStatusCode;
            terminalMessage = record.terminalMessage;
        }
    }

    /**
     * Counts of preparing and ready orders taken from the last successful heartbeat answer. A
     * missing field counts as 0.
     */
    public static final class FulfilmentSummary {
        public final int preparing;
        public final int ready;
        /** The oldest order still preparing past its expected ready time, or null. */
        public final OrderModels.PaidOrder oldestOverdue;

        FulfilmentSummary(int preparing, int ready, OrderModels.PaidOrder oldestOverdue) {
            this.preparing = preparing;
            this.ready = ready;
            this.oldestOverdue = oldestOverdue;
        }

        /**
         * Used until the first heartbeat succeeds, and published to listeners added before then.
         */
        public static FulfilmentSummary empty() {
            return new FulfilmentSummary(0, 0, null);
        }
    }

    /**
     * One published PayNow screen state. bitmap is null whenever error is set or there is no
     * payload. stateRevision grows by one per publish, so a listener can drop an older state that
     * arrives late.
     */
    public static final class PayNowViewState {
        public final long stateRevision;
        public final Bitmap bitmap;
        public final String error;
        public final String stallName;
        public final String hawkerCentreName;
        public final boolean testPayload;

        PayNowViewState(long stateRevision, Bitmap bitmap, String error, String stallName,
                        String hawkerCentreName, boolean testPayload) {
            this.stateRevision = stateRevision;
            this.bitmap = bitmap;
            this.error = error;
            this.stallName = stallName;
            this.hawkerCentreName = hawkerCentreName;
            this.testPayload = testPayload;
        }
    }

    /**
     * Returned to every binding client. It holds no state of its own.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so publishing can iterate while another thread adds or removes a listener. A
     * listener added twice is kept once.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Event ids whose announcement is in flight. add() returns false for an id already present,
     * which keeps one order from being announced twice while its callback is pending. The callback
     * removes the id.
     */
    private final Set<String> announcing = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // The printer takes one job at a time.
    private volatile boolean printing;

    /**
     * Captured once in onCreate. Every store and the backend URL below are bound to it for the
     * service's whole life.
     */
    private HawkerEnvironmentStore.Environment environment;
    private HawkerOnlineAdminRepository backend;
    private MerchantStateStore stateStore;
    private OrderInboxStore orderInbox;
    private QuoteInboxStore quoteInbox;
    private OrderTransactionStore transactions;
    private PayNowVoiceSettingsStore voiceSettingsStore;
    /**
     * Opened for the captured environment, so settings saved under one environment are not read
     * under another.
     */
    private SharedPreferences settingsPreferences;
    private OrderVoiceAnnouncer voiceAnnouncer;
    private PayNowRuntimeCoordinator coordinator;
    private ScheduledExecutorService worker;
    private volatile boolean stopped;
    /**
     * Replaced as a whole, never mutated. Readers such as announceAndPrint copy it into a local so
     * that one pass sees one consistent set.
     */
    private volatile AdminModels.StallSettings settings = AdminModels.StallSettings.defaults();
    /**
     * Replaced by each successful heartbeat and published to listeners.
     */
    private volatile FulfilmentSummary fulfilment = FulfilmentSummary.empty();
    /**
     * Null until the first publishPayNow call. getPayNowViewState builds one on demand in that
     * case.
     */
    private volatile PayNowViewState payNowViewState;
    /**
     * Only read or written inside the synchronized publishPayNow.
     */
    private long payNowRevision;
    /**
     * Cache of the last payload and its rendered QR. renderQr runs only when the payload text
     * changes. Both fields are used only inside publishPayNow.
     */
    private String qrPayload = "";
    private Bitmap qrBitmap;
    /**
     * Stall whose inboxes and PayNow coordinator are active, or "" if none. tick compares it with
     * the stored admin stall to notice a stall change.
     */
    private String activatedStallId = "";
    /** True once settings from the admin have been applied in this service's life. */
    private boolean settingsReady;
    /**
     * Epoch milliseconds at which the next poll is due. Zero makes the next tick poll.
     */
    private volatile long nextPollAt;
    /**
     * Set to now + HEARTBEAT_MS before each heartbeat is sent, so a failed heartbeat also waits a
     * full period.
     */
    private volatile long nextHeartbeatAt;
    /**
     * Pushed RETRY_MS into the future by any failed publish. retryUnpublished stops as soon as it
     * sees that happen.
     */
    private volatile long nextRetryAt;
    // LIVE has no configured PayNow device token: the admin API issues one for this device.
    private volatile String payNowToken = "";
    /**
     * Scope, serial and expiry of the cached device session. Together with payNowToken they are
     * fed to PayNowDeviceSessionRecoveryPolicy.needsRefresh.
     */
    private String payNowScope = "";
    private String payNowSerial = "";
    private long payNowExpiresAt;
    /**
     * Bumped before each session request and whenever the coordinator reports the cached token as
     * rejected. A response is checked against the generation taken when it was requested, so a
     * reset during the call can be told apart.
     */
    private volatile long payNowSessionGeneration;
    /**
     * Back-off time for device-session requests, set to now + RETRY_MS after any failure.
     */
    private long nextPayNowSessionAt;

    /**
     * From Android O on, it must be a foreground-service start, and onStartCommand then calls
     * startForeground.
     */
    public static void ensureRunning(Context context) {
        Intent intent = new Intent(context, MerchantRuntimeService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException backgroundStartRefused) {
            Log.w(TAG, "Runtime start refused", backgroundStartRefused);
        }
    }

    /** Sends the stored push token; without a running runtime it is sent on the next start. */
    public static void refreshPushRegistration(Context context) {
        // The volatile field is read once into a local, so a stop between the check and the call
        // cannot leave a null. submit() does nothing once the service is stopped.
        MerchantRuntimeService service = running;
        if (service != null) service.submit(service::registerPushToken);
    }

    /**
     * The order of steps matters: the stores come before loadSettings, and the coordinator before
     * onYsdkConnected and activateStall, which both use it. The worker is created before running
     * is published, because refreshPushRegistration submits to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The environment is read once. A switch afterwards needs a new service instance.
        environment = new HawkerEnvironmentStore(this).getEnvironment();
        backend = new HawkerOnlineAdminRepository(this,
                HawkerEnvironmentStore.configurationFor(environment).adminBaseUrl);
        stateStore = new MerchantStateStore(this, environment);
        orderInbox = new OrderInboxStore(this, environment);
        quoteInbox = new QuoteInboxStore(this, environment);
        transactions = new OrderTransactionStore(this, environment);
        voiceSettingsStore = new PayNowVoiceSettingsStore(this, environment);
        settingsPreferences = EnvironmentScopedPreferences.open(this, SETTINGS_PREFS, environment);
        voiceAnnouncer = new OrderVoiceAnnouncer(this);
        stateStore.beginRuntimeSession();
        // Gives defaults unless the saved settings belong to this same stall.
        settings = loadSettings(stateStore.getAdminStallId());
        voiceAnnouncer.setVolumePercent(settings.volumePercent);
        coordinator = new PayNowRuntimeCoordinator(
                HawkerEnvironmentStore.configurationFor(environment), stateStore,
                new PayNowPaymentStore(this, environment), voiceAnnouncer, this);
        createChannels();
        Z80TestApplication app = (Z80TestApplication) getApplication();
        app.addListener(this);
        // Replays the connected callback if the device service connected before this service
        // existed, so the serial and the QR encoder are known at once.
        if (app.getDeviceService() != null) onYsdkConnected(app.getDeviceService(), app.getDeviceInfo());
        activateStall(stateStore.getAdminStallId());
        // One thread runs ticks, queued actions and Bluetooth print results, so none of them
        // overlap.
        worker = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0: the first tick, and with it a heartbeat and a poll, runs right away.
        worker.scheduleWithFixedDelay(this::tick, 0L, TICK_MS, TimeUnit.MILLISECONDS);
        running = this;
        // Also sends a token that arrived while no runtime was running.
        submit(this::registerPushToken);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start after prepareForEnvironmentSwitch does not bring this instance back. No
        // foreground notification is posted, and the service is not restarted.
        if (stopped) return START_NOT_STICKY;
        // Called on every start, because an Android O+ foreground-service start requires it soon
        // after.
        startForeground(RUNTIME_NOTIFICATION_ID, runtimeNotification());
        String action = intent == null ? null : intent.getAction();
        // These come from the buttons of a failed-print notification and carry the record that the
        // answer applies to.
        if (ACTION_PRINT_REPRINT.equals(action) || ACTION_PRINT_ALREADY_PRINTED.equals(action)) {
            String stallId = intent.getStringExtra(EXTRA_STALL_ID);
            String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
            boolean reprint = ACTION_PRINT_REPRINT.equals(action);
            // The answer is applied on the worker, in order with the print loop that reads the
            // same attempt flags.
            submit(() -> answerPrintAttention(stallId, eventId, reprint));
        } else {
            // A start is also how a change written while unbound is picked up.
            submit(() -> {
                // Both stall reads happen on the worker, so a stall written by another component
                // while unbound is adopted here.
                settings = loadSettings(stateStore.getAdminStallId());
                activateStall(stateStore.getAdminStallId());
                // Forces a heartbeat at the next tick so that the dashboard is refreshed straight
                // away.
                nextHeartbeatAt = 0L;
                publishAll();
            });
        }
        // Sticky: if the process is killed, the system recreates the service, and onCreate starts
        // the loop again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Shares its teardown with an environment switch. A second call finds stopped already set
        // and returns.
        prepareForEnvironmentSwitch();
        super.onDestroy();
    }

    public HawkerEnvironmentStore.Environment getEnvironment() {
        return environment;
    }

    /** Stops every loop now, so no later write recreates the old environment's preferences. */
    public void prepareForEnvironmentSwitch() {
        // Runs once. Every later call, including the one from onDestroy, returns at once.
        if (stopped) return;
        // Set first, so a tick that is already running and any new submit() stop at their stopped
        // checks.
        stopped = true;
        if (running == this) running = null;
        ((Z80TestApplication) getApplication()).removeListener(this);
        // shutdownNow interrupts the task that is running, and a blocked LAN print gives up its
        // connection. Queued tasks are dropped.
        worker.shutdownNow();
        try {
            // Waits at most 2 s for the running task. If this thread is interrupted meanwhile, the
            // flag is restored instead of swallowed.
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Closed only after the worker has stopped, so no tick uses the coordinator afterwards.
        coordinator.close();
        voiceAnnouncer.cancelOutstanding("Runtime stopped");
        voiceAnnouncer.shutdown();
        // true also removes the ongoing runtime notification.
        stopForeground(true);
    }

    /**
     * Sends the new listener the current state right away on the caller's thread, so it need not
     * wait for the next change.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        listener.onDashboardStateChanged(stateStore.snapshot());
        listener.onOperationalSettingsChanged(settings);
        listener.onPendingOrdersChanged(pendingDecisions());
        listener.onPendingQuotesChanged(pendingQuotes());
        listener.onFulfilmentSummaryChanged(fulfilment);
        PayNowViewState payNow = payNowViewState;
        // Nothing is sent for PayNow before the first publish. getPayNowViewState covers that
        // case.
        if (payNow != null) listener.onPayNowViewStateChanged(payNow);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // ---- Availability and admin state --------------------------------------------------------

    public void setMerchantEnabled(boolean enabled) {
        stateStore.setMerchantEnabled(enabled);
        publishDashboard();
        submit(this::syncAvailability);
    }

    /**
     * Same flow as setMerchantEnabled. The sync call sends only the fields that are still pending.
     */
    public void setPrepTimeMinutes(int minutes) {
        stateStore.setPrepTimeMinutes(minutes);
        publishDashboard();
        submit(this::syncAvailability);
    }

    public void applyAdminSnapshot(AdminModels.Snapshot snapshot) {
        // Stall id, open flag and preparation time are adopted first, then name and PayNow
        // identity. applySettings then activates the stall and asks for an early sync.
        stateStore.adoptAdminSnapshot(snapshot.stallId, snapshot.open, snapshot.preparationMinutes);
        stateStore.setAdminStallName(snapshot.stallId, snapshot.stallName);
        stateStore.setPayNowMerchantIdentity(snapshot.stallId, snapshot.stallName, snapshot.stallLocation);
        applySettings(snapshot.stallId, snapshot.settings);
        publishDashboard();
    }

    public void applyAdminPublishedSettings(AdminModels.Snapshot snapshot, boolean openPublished,
                                            boolean prepTimePublished) {
        // The two flags tell the store which of open and preparation time the admin actually
        // published.
        stateStore.acceptAdminPublishedSettings(snapshot.stallId, snapshot.open,
                snapshot.preparationMinutes, openPublished, prepTimePublished);
        applySettings(snapshot.stallId, snapshot.settings);
        publishDashboard();
    }

    public void clearAdminSession() {
        // Clears activatedStallId too, so that when a stall is provisioned again, tick activates
        // it afresh.
        stateStore.clearAdminSessionState();
        activatedStallId = "";
        // Stops PayNow for the old stall before the cleared state is published.
        coordinator.deactivate();
        publishAll();
    }

    public boolean hasVerifiedStallAdminSession() {
        // Both a provisioned flag and a non-empty stall id are required.
        return stateStore.isAdminProvisioned() && !stateStore.getAdminStallId().isEmpty();
    }

    private void applySettings(String stallId, AdminModels.StallSettings stallSettings) {
        // Volume, readiness and whether the stall changed are captured before anything is
        // replaced, because the volume policy and the push-token decision compare old with new.
        int previousVolume = settings.volumePercent;
        boolean settingsWereReady = settingsReady;
        boolean stallChanged = !activatedStallId.equals(stallId);
        // A null settings object keeps the current settings. Volume, stall activation and the
        // early sync still run.
        if (stallSettings != null) {
            settings = stallSettings;
            saveSettings(stallId, stallSettings);
            settingsReady = true;
        }
        voiceAnnouncer.setVolumePercent(settings.volumePercent);
        // Passes the previous and the new volume, whether settings were already applied before,
        // and whether the stall changed. The policy decides whether device volume is raised.
        if (VeryLoudVolumePolicy.shouldApplySavedDeviceVolume(previousVolume, settings.volumePercent,
                settingsWereReady, stallChanged)) {
            new DeviceAudioVolumeController(this).maximizeIfVeryLoud(settings.volumePercent,
                    "stall-settings");
        }
        // Runs after stallChanged was computed, because activateStall updates activatedStallId.
        activateStall(stallId);
        // The backend learns which stall the device's push token now belongs to.
        if (stallChanged) submit(this::registerPushToken);
        // A new stall or settings are synced at the next tick, not at the next period.
        nextHeartbeatAt = 0L;
        // Poll at the next tick too, so that a new stall's orders appear without waiting POLL_MS.
        nextPollAt = 0L;
        for (Listener listener : listeners) listener.onOperationalSettingsChanged(settings);
        // The lists are rebuilt on the worker, after any inbox switch made by activateStall.
        submit(this::publishLists);
    }

    /**
     * An empty or null id is ignored, so activatedStallId keeps its old value.
     */
    private void activateStall(String stallId) {
        if (stallId == null || stallId.isEmpty()) return;
        orderInbox.activateStall(stallId);
        quoteInbox.activateStall(stallId);
        // Uses the language from the current settings and the saved PayNow voice settings of this
        // stall.
        coordinator.activate(stallId, settings.language, voiceSettingsStore.load(stallId));
        activatedStallId = stallId;
    }

    // ---- Voice --------------------------------------------------------------------------------

    public void previewVoiceVolume(int volumePercent, String languageCode) {
        // Fire-and-forget: the result callback is empty.
        voiceAnnouncer.announceVolumePreview(volumePercent, languageCode, (success, detail) -> { });
    }

    public PayNowVoiceSettings getPayNowVoiceSettings(String stallId) {
        return voiceSettingsStore.load(stallId);
    }

    /**
     * Saved first and then pushed to the coordinator, so the new voice applies without a restart.
     */
    public void setPayNowVoiceSettings(String stallId, PayNowVoiceSettings voiceSettings) {
        voiceSettingsStore.save(stallId, voiceSettings);
        coordinator.activate(stallId, settings.language, voiceSettings);
    }

    public void previewPayNowVoice(int volumePercent, String languageCode,
                                   PayNowVoiceSettings voiceSettings) {
        voiceAnnouncer.announcePayNowPreview(volumePercent, languageCode, voiceSettings,
                (success, detail) -> { });
    }

    public void prewarmVoiceLanguage(String languageCode) {
        voiceAnnouncer.prewarmLanguage(languageCode);
    }

    public void cancelVoiceVolumePreview() {
        voiceAnnouncer.cancelVolumePreview();
    }

    // ---- Orders -------------------------------------------------------------------------------

    public void acceptOrder(String stallId, String orderId) {
        // Both decisions run on the worker, after any poll already queued or running.
        submit(() -> decide(stallId, orderId, true, ""));
    }

    public void rejectOrder(String stallId, String orderId, String reason) {
        submit(() -> decide(stallId, orderId, false, reason));
    }

    /**
     * Sends the intent already recorded, with its request id, instead of recording a new one.
     * Without a recorded intent only a message is shown.
     */
    public void retryOrderDecision(String stallId, String orderId) {
        submit(() -> {
            OrderInboxStore.EventRecord record = findOrder(stallId, orderId);
            if (record == null || !record.decisionIntentRecorded) {
                orderMessage(R.string.no_pending_orders, true);
                return;
            }
            orderMessage(R.string.order_action_in_progress, false);
            publishDecision(stallId, record, true);
        });
    }

    public void chooseOrderDecisionAgain(String stallId, String orderId) {
        // Any RuntimeException from the store, including its refusal when the conditions behind
        // canChooseAgain do not hold, is shown as a failed action. The lists are refreshed either
        // way.
        submit(() -> {
            OrderInboxStore.EventRecord record = findOrder(stallId, orderId);
            try {
                if (record == null) throw new IllegalStateException("Unknown order");
                orderInbox.clearUnappliedValidationDecision(stallId, record.eventId());
                orderMessage(R.string.order_decision_choose_again_ready, false);
            } catch (RuntimeException notAllowed) {
                orderMessage(R.string.order_action_failed, true);
            }
            publishLists();
        });
    }

    /**
     * A new random request id is created for every decision. A retry reuses the recorded one.
     */
    private void decide(String stallId, String orderId, boolean accepted, String reason) {
        OrderInboxStore.EventRecord record = findOrder(stallId, orderId);
        if (record == null) {
            orderMessage(R.string.no_pending_orders, true);
            publishLists();
            return;
        }
        try {
            // The intent is saved before the network call, so a failed or cut-off publish leaves
            // it for retryUnpublished to send later.
            record = orderInbox.recordDecisionIntent(stallId, record.eventId(), accepted, reason,
                    UUID.randomUUID().toString());
        } catch (RuntimeException refused) {
            Log.w(TAG, "Decision not recorded", refused);
            orderMessage(R.string.order_action_failed, true);
            publishLists();
            return;
        }
        orderMessage(R.string.order_action_in_progress, false);
        publishDecision(stallId, record, true);
    }

    /** The inboxes are keyed by event id; the dashboard names orders by order id. */
    private OrderInboxStore.EventRecord findOrder(String stallId, String orderId) {
        OrderInboxStore.EventRecord match = null;
        // Gives the last matching record that is manually pending. If none is pending, it gives
        // the first record for the order. Null means the order is not in the inbox.
        for (OrderInboxStore.EventRecord record : orderInbox.orderedEvents(stallId)) {
            if (!record.order().id.equals(orderId)) continue;
            // Several events can carry one order; the pending one is the one being decided.
            if (match == null || record.manualPending) match = record;
        }
        return match;
    }

    /**
     * report is true for actions started by staff, which then get a message. Retries and
     * auto-accepts pass false and stay silent.
     */
    private void publishDecision(String stallId, OrderInboxStore.EventRecord record, boolean report) {
        try {
            JSONObject answer = call("POST", stallPath(stallId) + "/orders/"
                    + encode(record.order().id) + "/decision", new JSONObject()
                    .put("eventId", record.eventId())
                    .put("accepted", record.decisionIntentAccepted)
                    .put("reason", record.decisionIntentReason)
                    .put("requestId", record.decisionRequestId));
            // Stores the accepted flag and reason from the backend's answer, which may differ from
            // the intent. The decision is then marked completed.
            orderInbox.markDecisionPublished(stallId, record.eventId(),
                    answer.getBoolean("accepted"), answer.optString("reason", ""));
            orderInbox.markDecisionCompleted(stallId, record.eventId());
            if (report) {
                orderMessage(record.decisionIntentAccepted
                        ? R.string.order_accepted : R.string.order_rejected, false);
            }
        } catch (AdminApiException failure) {
            // A definitive rejection becomes a terminal failure and is not retried. Any other API
            // error, I/O or JSON failure leaves the intent unpublished and holds back retries for
            // RETRY_MS.
            if (failure.isDefinitiveDecisionRejection()) {
                orderInbox.markDecisionTerminalFailure(stallId, record.eventId(),
                        failure.statusCode, failure.getMessage());
                if (report) orderMessage(R.string.order_decision_needs_attention, true);
            } else {
                nextRetryAt = System.currentTimeMillis() + RETRY_MS;
                if (report) orderMessage(R.string.order_action_failed, true);
            }
        } catch (IOException | JSONException | RuntimeException failure) {
            Log.w(TAG, "Decision not published", failure);
            nextRetryAt = System.currentTimeMillis() + RETRY_MS;
            if (report) orderMessage(R.string.order_action_failed, true);
        }
        // Runs after every outcome, so the list shows published, failed or waiting state at once.
        publishLists();
    }

    // ---- Quotes -------------------------------------------------------------------------------

    public void submitQuotePrice(String stallId, String quoteId, long amountMinor) {
        // Amount 0 is recorded as an unavailable response, so a zero price cannot be sent as an
        // offer.
        submit(() -> respondToQuote(stallId, quoteId, amountMinor));
    }

    public void declineQuote(String stallId, String quoteId) {
        submit(() -> respondToQuote(stallId, quoteId, 0L));
    }

    public void retryQuoteResponse(String stallId, String quoteId) {
        submit(() -> {
            // Without a recorded response there is nothing to resend, so the user only gets a
            // failure message.
            QuoteInboxStore.EventRecord record = findQuote(stallId, quoteId);
            if (record == null || !record.priceIntentRecorded) {
                quoteMessage(R.string.quote_action_failed, true);
                return;
            }
            quoteMessage(R.string.quote_action_in_progress, false);
            publishQuoteResponse(stallId, record, true);
        });
    }

    private void respondToQuote(String stallId, String quoteId, long amountMinor) {
        QuoteInboxStore.EventRecord record = findQuote(stallId, quoteId);
        try {
            // A missing quote is turned into an exception so that it is reported through the same
            // path as a refusal by the store.
            if (record == null) throw new IllegalStateException("Unknown quote");
            // A new client response id for each answer. retryQuoteResponse reuses the stored one.
            String responseId = UUID.randomUUID().toString();
            record = amountMinor == 0L
                    ? quoteInbox.recordUnavailableIntent(stallId, record.event.eventId, responseId)
                    : quoteInbox.recordPriceIntent(stallId, record.event.eventId, amountMinor, responseId);
        } catch (RuntimeException refused) {
            Log.w(TAG, "Quote response not recorded", refused);
            quoteMessage(R.string.quote_action_failed, true);
            publishLists();
            return;
        }
        quoteMessage(R.string.quote_action_in_progress, false);
        publishQuoteResponse(stallId, record, true);
    }

    private QuoteInboxStore.EventRecord findQuote(String stallId, String quoteId) {
        QuoteInboxStore.EventRecord match = null;
        // Gives the last pending record of the quote, or else its first record.
        for (QuoteInboxStore.EventRecord record : quoteInbox.orderedEvents(stallId)) {
            if (record.event.quote.id.equals(quoteId) && (match == null || record.isPending())) {
                match = record;
            }
        }
        return match;
    }

    private void publishQuoteResponse(String stallId, QuoteInboxStore.EventRecord record,
                                      boolean report) {
        try {
            // The same amount field carries both answers: 0 means unavailable and anything else is
            // the offered price.
            call("POST", stallPath(stallId) + "/quotes/" + encode(record.event.quote.id)
                    + "/response", new JSONObject()
                    .put("eventId", record.event.eventId)
                    .put("amountMinor", record.priceAmountMinor)
                    .put("clientResponseId", record.clientResponseId));
            quoteInbox.markResponsePublished(stallId, record.event.eventId);
            if (report) {
                quoteMessage(record.priceAmountMinor == 0L
                        ? R.string.quote_unavailable : R.string.quote_offer_sent, false);
            }
        } catch (AdminApiException failure) {
            // Handled like a decision publish: definitive rejections are final, other failures
            // wait RETRY_MS and are resent by retryUnpublished.
            if (failure.isDefinitiveDecisionRejection()) {
                quoteInbox.markTerminalFailure(stallId, record.event.eventId,
                        failure.statusCode, failure.getMessage());
                if (report) quoteMessage(R.string.quote_response_needs_attention, true);
            } else {
                nextRetryAt = System.currentTimeMillis() + RETRY_MS;
                if (report) quoteMessage(R.string.quote_action_failed, true);
            }
        } catch (IOException | JSONException | RuntimeException failure) {
            Log.w(TAG, "Quote response not published", failure);
            nextRetryAt = System.currentTimeMillis() + RETRY_MS;
            if (report) quoteMessage(R.string.quote_action_failed, true);
        }
        publishLists();
    }

    // ---- History printing ---------------------------------------------------------------------

    public void requestHistoryPrint(AdminModels.OrderHistoryOrder order,
                                    OrderHistoryPrintDocument document,
                                    OrderHistoryController.PrintResultCallback callback) {
        // The callback may run right here on the caller's thread (not eligible, unprintable), or
        // later on the worker or the printer's callback thread.
        if (!OrderHistoryPrintPolicy.canReprint(order)) {
            callback.onComplete(false, getString(R.string.order_history_print_not_eligible));
            return;
        }
        // Read once, so the document is laid out for the printer that will receive it.
        boolean lan = lanPrinterOn(settings);
        BluetoothPrintJob job = null;
        String text = null;
        try {
            // Formatting throws IllegalArgumentException for an order it cannot lay out. That
            // message goes straight to the callback.
            OrderModels.PaidOrder paid =
                    OrderHistoryPrintMapper.toPaidOrder(order, stateStore.snapshot().stallName);
            OrderPrintFormatter.CopyType copy = OrderPrintFormatter.CopyType.REPRINT;
            if (lan) {
                // ORDER_CHIT and DELIVERY_CHIT pick their chit; any other document prints as a
                // receipt. Every copy is marked REPRINT.
                text = document == OrderHistoryPrintDocument.ORDER_CHIT
                        ? OrderPrintFormatter.orderChitPlainText(paid, copy)
                        : document == OrderHistoryPrintDocument.DELIVERY_CHIT
                        ? OrderPrintFormatter.deliveryChitPlainText(paid, copy)
                        : OrderPrintFormatter.receiptPlainText(paid, copy);
            } else {
                job = document == OrderHistoryPrintDocument.ORDER_CHIT
                        ? OrderPrintFormatter.orderChit(paid, copy)
                        : document == OrderHistoryPrintDocument.DELIVERY_CHIT
                        ? OrderPrintFormatter.deliveryChit(paid, copy)
                        : OrderPrintFormatter.receipt(paid, copy);
            }
        } catch (IllegalArgumentException unprintable) {
            callback.onComplete(false, unprintable.getMessage());
            return;
        }
        if (lan) printHistoryOnLan(text, callback);
        else printHistory(job, callback);
    }

    public void requestHistoryReportPrint(HistoryReport report,
                                          OrderHistoryController.PrintResultCallback callback) {
        // Picks LAN text or a Bluetooth job the same way as requestHistoryPrint, without an
        // eligibility check.
        if (lanPrinterOn(settings)) printHistoryOnLan(HistoryReportFormatter.plainText(report), callback);
        else printHistory(HistoryReportFormatter.bluetoothJob(report), callback);
    }

    private void printHistoryOnLan(String text, OrderHistoryController.PrintResultCallback callback) {
        // Read on the caller's thread, so a settings change after the request does not redirect
        // the job.
        String printerIp = settings.externalPrinterIp;
        // Runs on the worker because LanPrinterClient blocks, and so it waits behind any tick in
        // progress.
        submit(() -> {
            try {
                new LanPrinterClient().printText(printerIp, text);
                callback.onComplete(true, "");
            } catch (LanPrinterClient.PrinterWriteOutcomeUnknownException unknown) {
                callback.onComplete(false, getString(R.string.order_history_print_outcome_unknown));
            } catch (IOException | IllegalArgumentException unavailable) {
                callback.onComplete(false, getString(R.string.order_history_lan_printer_unavailable));
            }
        });
    }

    private void printHistory(BluetoothPrintJob job, OrderHistoryController.PrintResultCallback callback) {
        // Maps results: UNKNOWN gives the outcome-unknown message, a result that is safe to retry
        // gives not-ready, any other failure gives the printer's detail, and success gives "".
        printer().print(job, result -> {
            String detail = "";
            if (result.outcome == Z80BluetoothPrinter.PrintOutcome.UNKNOWN) {
                detail = getString(R.string.order_history_print_outcome_unknown);
            } else if (result.isSafeToRetry()) {
                detail = getString(R.string.order_history_printer_not_ready);
            } else if (!result.isSuccess()) {
                detail = result.detail;
            }
            callback.onComplete(result.isSuccess(), detail);
        });
    }

    // ---- PayNow -------------------------------------------------------------------------------

    public void setPayNowModeActive(boolean active) {
        // Republishes straight away so the screen shows the mode change.
        coordinator.setPayNowModeActive(active);
        publishPayNow(null);
    }

    public PayNowViewState getPayNowViewState() {
        PayNowViewState state = payNowViewState;
        // Builds and publishes a state when none exists yet, so callers never get null.
        return state != null ? state : publishPayNow(null);
    }

    @Override
    public void onPresentationChanged() {
        publishPayNow(null);
    }

    @Override
    public void onTransportUnavailable() {
        publishPayNow(getString(R.string.paynow_qr_unavailable));
    }

    @Override
    public void onProvisionedDeviceSessionUnauthorized(String rejectedDeviceToken,
                                                       String rejectedStallId) {
        // A rejection of any token other than the cached one is ignored, so an old request cannot
        // throw away a newer session.
        if (!PayNowRuntimeFailurePolicy.rejectedTokenMatchesCachedSession(rejectedDeviceToken,
                payNowToken)) return;
        // The next tick asks the admin API for a new session.
        payNowToken = "";
        // Also makes a session response that is still in flight fail its generation check.
        payNowSessionGeneration++;
        coordinator.setProvisionedDeviceSession("", "");
        publishPayNow(getString(R.string.paynow_not_enabled));
    }

    @Override
    public void onYsdkConnected(DeviceServiceEngine service, Bundle deviceInfo) {
        // The serial comes from the "sn" entry of the device info, or "" when there is no info. An
        // empty serial holds back PayNow session requests.
        String serial = deviceInfo == null ? "" : deviceInfo.getString("sn", "");
        stateStore.setDeviceId(serial);
        coordinator.setDeviceSerial(serial);
        publishPayNow(null);
    }

    @Override
    public void onYsdkDisconnected(String reason) {
        publishPayNow(null);
    }

    /**
     * Synchronized because both the worker and callers' threads publish, and the QR cache and
     * revision counter are shared. With an error no bitmap is attached. An empty payload gives no
     * bitmap and no error.
     */
    private synchronized PayNowViewState publishPayNow(String error) {
        MerchantStateStore.PayNowPresentation presentation = stateStore.getPayNowPresentation();
        MerchantStateStore.PayNowDisplayIdentity identity =
                stateStore.getPayNowDisplayIdentity(stateStore.getAdminStallId());
        Bitmap bitmap = null;
        if (error == null && !presentation.payload.isEmpty()) {
            if (!presentation.payload.equals(qrPayload)) {
                qrPayload = presentation.payload;
                qrBitmap = renderQr(presentation.payload);
            }
            bitmap = qrBitmap;
            // A payload whose QR could not be rendered, for instance while the device service is
            // not connected, shows the waiting message instead.
            if (bitmap == null) error = getString(R.string.waiting_for_ysdk);
        }
        // The revision grows under the lock, so the state stored last also has the highest
        // revision.
        PayNowViewState state = new PayNowViewState(++payNowRevision, bitmap, error,
                identity.stallName, identity.hawkerCentreName, presentation.test);
        payNowViewState = state;
        for (Listener listener : listeners) listener.onPayNowViewStateChanged(state);
        return state;
    }

    /** The QR comes from the device service, the only QR encoder on the terminal. */
    private Bitmap renderQr(String payload) {
        DeviceServiceEngine service = ((Z80TestApplication) getApplication()).getDeviceService();
        // No device service means no QR. publishPayNow then shows the waiting message.
        if (service == null) return null;
        try {
            // Asks for a 260-pixel QR with empty options. Any exception from the device service is
            // logged and turned into null.
            return service.getMultipleAppPrinter().generateQrBitmap(payload, 260, new Bundle());
        } catch (Exception unavailable) {
            Log.w(TAG, "QR not rendered", unavailable);
            return null;
        }
    }

    // ---- The loop -----------------------------------------------------------------------------

    private void submit(Runnable task) {
        // Does nothing once stopped, so late calls from the UI or from callbacks are dropped
        // quietly.
        if (stopped) return;
        try {
            worker.execute(() -> {
                try {
                    // A RuntimeException is logged here, so one failed action does not go unseen.
                    task.run();
                } catch (RuntimeException failure) {
                    Log.e(TAG, "Runtime task failed", failure);
                }
            });
        } catch (RejectedExecutionException stopping) {
            Log.i(TAG, "Runtime is stopping");
        }
    }

    /**
     * Each pass activates a changed stall, syncs availability, then runs the heartbeat and polls
     * when due. With a stall it also refreshes PayNow, announces and prints, and retries
     * unpublished work. Example: at now=12000 with nextPollAt=11500 it polls and sets
     * nextPollAt=15000.
     */
    private void tick() {
        if (stopped) return;
        try {
            long now = System.currentTimeMillis();
            String stallId = stateStore.getAdminStallId();
            // Picks up a stall provisioned elsewhere without waiting for a start or a settings
            // change.
            if (!stallId.isEmpty() && !stallId.equals(activatedStallId)) activateStall(stallId);
            // Runs every tick but returns at once when no availability change is pending.
            syncAvailability();
            if (now >= nextHeartbeatAt) {
                nextHeartbeatAt = now + HEARTBEAT_MS;
                heartbeat();
            }
            if (!stallId.isEmpty() && now >= nextPollAt) {
                // The next time is set before polling, so a failed poll is retried only after
                // POLL_MS.
                nextPollAt = now + POLL_MS;
                pollOrders(stallId);
                pollQuotes(stallId);
                publishLists();
            }
            if (!stallId.isEmpty()) {
                provisionPayNowDeviceSession(now);
                announceAndPrint(stallId);
                // Skipped while a failure's back-off is running, so a backend that is down gets
                // one retry every RETRY_MS.
                if (now >= nextRetryAt) retryUnpublished(stallId);
            }
        } catch (RuntimeException failure) {
            Log.e(TAG, "Runtime tick failed", failure);
        }
    }

    private void provisionPayNowDeviceSession(long now) {
        String serial = stateStore.getDeviceId();
        // No request when the environment has a fixed PayNow device token, while the serial is
        // unknown, during back-off, or when the policy sees no need to refresh.
        if (!HawkerEnvironmentStore.configurationFor(environment).payNowDeviceToken.isEmpty()
                || serial.isEmpty() || now < nextPayNowSessionAt
                || !PayNowDeviceSessionRecoveryPolicy.needsRefresh(payNowToken, payNowScope,
                        payNowSerial, serial, payNowExpiresAt, now)) return;
        // This request's generation. A reset during the call makes the response stale.
        long generation = ++payNowSessionGeneration;
        try {
            AdminModels.PayNowDeviceSession session = backend.issuePayNowDeviceToken(serial);
            // The response is dropped if a reset happened meanwhile or if the serial no longer
            // matches the device's.
            if (!PayNowDeviceSessionRecoveryPolicy.mayApplyResponse(generation,
                    payNowSessionGeneration, session.deviceSerial, stateStore.getDeviceId())) return;
            payNowScope = session.referenceScopeCode;
            payNowSerial = session.deviceSerial;
            payNowExpiresAt = session.expiresAtEpochMs;
            // The token is written last, after scope, serial and expiry, because it is the field
            // the rejection check compares against.
            payNowToken = session.token;
            coordinator.setProvisionedDeviceSession(session.token, session.referenceScopeCode);
        } catch (AdminApiException failure) {
            nextPayNowSessionAt = now + RETRY_MS;
            // Only a failure the policy classifies as PayNow not enabled changes the screen. Other
            // failures only wait RETRY_MS.
            if (PayNowUiStatePolicy.deviceSessionFailure(failure.statusCode, failure.errorCode,
                    failure.getMessage()) == PayNowUiStatePolicy.DeviceSessionFailure.PAYNOW_NOT_ENABLED) {
                publishPayNow(getString(R.string.paynow_not_enabled));
            }
        } catch (IOException | RuntimeException failure) {
            nextPayNowSessionAt = now + RETRY_MS;
            Log.w(TAG, "PayNow device session not issued", failure);
        }
    }

    /**
     * Sends one pending mutation per call, with only the fields marked pending plus its id.
     * Example: a pending open toggle alone sends mutationId and open, without preparationMinutes.
     */
    private void syncAvailability() {
        MerchantStateStore.AvailabilityMutation mutation = stateStore.getPendingAvailabilityMutation();
        if (mutation == null || mutation.stallId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("mutationId", mutation.id);
            if (mutation.merchantTogglePending) body.put("open", mutation.merchantEnabled);
            if (mutation.prepTimeUpdatePending) {
                body.put("preparationMinutes", mutation.prepTimeMinutes);
            }
            JSONObject answer = call("POST", stallPath(mutation.stallId) + "/availability", body);
            // An answer without serverVersion counts as version 0.
            stateStore.markAvailabilitySynced(mutation, answer.optLong("serverVersion", 0L));
        } catch (AdminApiException failure) {
            // A definitive rejection drops the mutation so it is not sent again. Other failures
            // keep it and mark the sync offline, and the next tick retries.
            if (failure.isDefinitiveDecisionRejection()) stateStore.discardPendingAvailabilityMutation(mutation);
            else stateStore.setLastSyncStatus("offline");
        } catch (IOException | JSONException failure) {
            stateStore.setLastSyncStatus("offline");
        }
        publishDashboard();
    }

    private void heartbeat() {
        // The checkpoint is taken before the call and passed back, so applyHeartbeat can compare
        // it with the store's state after the answer arrives.
        MerchantStateStore.OrderCountCheckpoint checkpoint = stateStore.orderCountCheckpoint();
        // Without a stall nothing is sent, but the dashboard is still refreshed.
        if (checkpoint.stallId.isEmpty()) {
            publishDashboard();
            return;
        }
        try {
            JSONObject answer = call("POST", stallPath(checkpoint.stallId) + "/heartbeat",
                    new JSONObject().put("deviceInstanceId", stateStore.getSessionId()));
            // ordersToday, open and preparationMinutes are required fields, and a missing one
            // fails the whole heartbeat. The last argument tells the store whether no local
            // availability change is waiting.
            stateStore.applyHeartbeat(checkpoint.stallId, checkpoint.businessDate,
                    checkpoint.revision, answer.getInt("ordersToday"), answer.getBoolean("open"),
                    answer.getInt("preparationMinutes"), answer.optLong("serverVersion", 0L),
                    stateStore.getPendingAvailabilityMutation() == null);
            // An overdue order, if any, is parsed from the answer's oldestOverdue object. The
            // preparing and ready counts default to 0.
            JSONObject overdue = answer.optJSONObject("oldestOverdue");
            fulfilment = new FulfilmentSummary(answer.optInt("preparing", 0),
                    answer.optInt("ready", 0),
                    overdue == null ? null : OrderModels.parsePaidOrderEvent(overdue).order);
            for (Listener listener : listeners) listener.onFulfilmentSummaryChanged(fulfilment);
        } catch (IOException | JSONException | IllegalArgumentException failure) {
            Log.w(TAG, "Heartbeat failed", failure);
            stateStore.setLastSyncStatus("offline");
        }
        publishDashboard();
    }

    private void pollOrders(String stallId) {
        OrderInboxStore.IngestResult result;
        // Reads events after the inbox's last cursor. The last argument asks the inbox to flag
        // orders for a manual decision when auto-accept is off.
        try {
            JSONObject page = call("GET", stallPath(stallId) + "/order-events?after="
                    + orderInbox.getLastIngestedCursor(stallId), null);
            result = orderInbox.ingestEvents(stallId,
                    OrderModels.parseEvents(page.getJSONArray("events")), !settings.autoAcceptOrders);
        } catch (IOException | JSONException | IllegalArgumentException failure) {
            Log.w(TAG, "Order poll failed", failure);
            return;
        }
        int inserted = 0;
        for (OrderInboxStore.EventRecord record : result.records) {
            // Only events this poll inserted are counted and announced. Records that were already
            // in the inbox are skipped.
            if (!result.insertedEventIds.contains(record.eventId())) continue;
            inserted++;
            stateStore.recordOrderReceived(stallId, record.eventId(), record.order().createdAt);
            if (record.manualRequired) {
                try {
                    // An exception carries control here: with auto-accept off, or when
                    // recordDecisionIntent refuses with IllegalStateException, the catch below
                    // marks the order pending for staff.
                    if (!settings.autoAcceptOrders) throw new IllegalStateException("Manual");
                    // Auto-accept publishes silently (report false). A failed publish is left for
                    // retryUnpublished.
                    publishDecision(stallId, orderInbox.recordDecisionIntent(stallId,
                            record.eventId(), true, "", UUID.randomUUID().toString()), false);
                } catch (IllegalStateException decidedByTheStall) {
                    // Ingest only marks the order as needing a decision; this makes it pending.
                    orderInbox.markManualPending(stallId, record.eventId(), true);
                }
            }
        }
        // Acknowledges in inbox order and stops at the first I/O failure, so the remaining events
        // wait for the next poll. Each acknowledged event is also recorded as a transaction.
        for (OrderInboxStore.EventRecord record : orderInbox.unacknowledgedEvents(stallId)) {
            try {
                call("POST", stallPath(stallId) + "/order-events/" + encode(record.eventId())
                        + "/ack", new JSONObject());
                orderInbox.markAcknowledged(stallId, record.eventId());
                transactions.record(stallId, record);
            } catch (IOException failure) {
                Log.w(TAG, "Order ack failed", failure);
                break;
            }
        }
        // Listeners hear only the number of new orders, and only when it is above zero.
        if (inserted > 0) {
            for (Listener listener : listeners) listener.onNewOrdersReceived(inserted);
            publishDashboard();
        }
    }

    private void pollQuotes(String stallId) {
        try {
            JSONObject page = call("GET", stallPath(stallId) + "/quote-events?after="
                    + quoteInbox.getLastIngestedCursor(stallId), null);
            // On a failed poll the method still goes on to expire quotes from what is already
            // stored.
            quoteInbox.ingestEvents(stallId, QuoteModels.parseEvents(page.getJSONArray("events")));
        } catch (IOException | JSONException | IllegalArgumentException failure) {
            Log.w(TAG, "Quote poll failed", failure);
        }
        long now = System.currentTimeMillis();
        for (QuoteInboxStore.EventRecord record : quoteInbox.orderedEvents(stallId)) {
            // A quote expires only while it is pending with no response recorded. Once a price or
            // unavailable answer is saved, it is never expired here.
            if (record.isPending() && !record.priceIntentRecorded
                    && record.event.quote.isExpiredAt(now)) {
                quoteInbox.markExpired(stallId, record.event.eventId);
            }
        }
    }

    private void retryUnpublished(String stallId) {
        // Decisions already published but not yet marked completed are finished first. This needs
        // no network call.
        for (OrderInboxStore.EventRecord record : orderInbox.incompletePublishedDecisionEvents(stallId)) {
            orderInbox.markDecisionCompleted(stallId, record.eventId());
        }
        for (OrderInboxStore.EventRecord record : orderInbox.unpublishedDecisionIntentEvents(stallId)) {
            publishDecision(stallId, record, false);
            // A failed publish moved nextRetryAt into the future, so the rest wait RETRY_MS and
            // pruning is skipped this time.
            if (nextRetryAt > System.currentTimeMillis()) return;
        }
        for (QuoteInboxStore.EventRecord record
                : quoteInbox.unpublishedIntentRecords(stallId, System.currentTimeMillis())) {
            publishQuoteResponse(stallId, record, false);
            if (nextRetryAt > System.currentTimeMillis()) return;
        }
        // Pruning runs only after every decision and quote response went out.
        orderInbox.pruneCompleted(stallId);
        quoteInbox.pruneCompleted(stallId);
    }

    // ---- Announcing and printing new orders ---------------------------------------------------

    private void announceAndPrint(String stallId) {
        // Every record is checked on each tick. Both announcements and prints are started from
        // here.
        long now = System.currentTimeMillis();
        AdminModels.StallSettings current = settings;
        for (OrderInboxStore.EventRecord record : orderInbox.orderedEvents(stallId)) {
            String eventId = record.eventId();
            // The announcement must be due, and no earlier one for the same event may still be in
            // flight.
            if (record.isAnnouncementDue(now) && announcing.add(eventId)) {
                // The attempt is recorded before speaking starts, so it is on record even when the
                // callback never comes.
                orderInbox.recordAnnouncementAttempt(stallId, eventId);
                // The callback may arrive on another thread, so it only touches the concurrent set
                // and the inbox store.
                voiceAnnouncer.announce(record.order(), current.language, (success, detail) -> {
                    announcing.remove(eventId);
                    if (success) orderInbox.markAnnounced(stallId, eventId);
                    else orderInbox.markAnnouncementFailed(stallId, eventId,
                            System.currentTimeMillis() + ANNOUNCEMENT_RETRY_MS);
                });
            }
            // LAN prints finish inside the call and never set printing, so several records can
            // print in one tick. A Bluetooth job holds printing until its result is recorded.
            if (!printing) printNextStage(stallId, record, current);
        }
    }

    /** Prints the first stage the settings ask for that was never tried, one at a time. */
    private void printNextStage(String stallId, OrderInboxStore.EventRecord record,
                                AdminModels.StallSettings current) {
        String eventId = record.eventId();
        OrderModels.PaidOrder order = record.order();
        boolean lan = lanPrinterOn(current);
        BluetoothPrintJob job = null;
        String text = null;
        int stage;
        // Stages go in order chit, receipt, delivery chit, one per call. Each is marked attempted
        // before it is sent, so it counts as tried whatever happens. Only answerPrintAttention's
        // reset makes it eligible again.
        if (current.printOrderChit && !record.orderChitAttempted) {
            stage = 0;
            orderInbox.markOrderChitAttempted(stallId, eventId);
            // The order chit is told whether the order still waits for a manual decision.
            if (lan) text = OrderPrintFormatter.orderChitPlainText(order, record.manualPending);
            else job = OrderPrintFormatter.orderChit(order, record.manualPending);
        } else if (current.printReceipt && !record.receiptAttempted) {
            stage = 1;
            orderInbox.markReceiptAttempted(stallId, eventId);
            if (lan) text = OrderPrintFormatter.receiptPlainText(order);
            else job = OrderPrintFormatter.receipt(order);
        } else if (current.printDeliveryChit && !record.deliveryAttempted
                && "delivery".equalsIgnoreCase(order.fulfilmentType)) {
            stage = 2;
            orderInbox.markDeliveryAttempted(stallId, eventId);
            if (lan) text = OrderPrintFormatter.deliveryChitPlainText(order);
            else job = OrderPrintFormatter.deliveryChit(order);
        } else {
            return;
        }
        // Blocks the worker up to the LAN connect timeout plus the send. Any failure, including a
        // malformed address, counts as a failed stage.
        if (lan) {
            boolean success = true;
            try {
                new LanPrinterClient().printText(current.externalPrinterIp, text);
            } catch (IOException | IllegalArgumentException failure) {
                Log.w(TAG, "LAN print failed", failure);
                success = false;
            }
            printResult(stallId, order, eventId, stage, success);
            return;
        }
        // Set on the worker before the job goes out, so the next tick will not start a second
        // Bluetooth job.
        printing = true;
        // The result goes back through the worker, so it is recorded in order with other inbox
        // writes. printing is cleared only after that.
        printer().print(job, result -> submit(() -> {
            printResult(stallId, order, eventId, stage, result.isSuccess());
            printing = false;
        }));
    }

    private void printResult(String stallId, OrderModels.PaidOrder order, String eventId, int stage,
                             boolean success) {
        // Stage numbers as set in printNextStage: 0 is the order chit, 1 the receipt, and anything
        // else the delivery chit.
        if (stage == 0) orderInbox.markOrderChitResult(stallId, eventId, success);
        else if (stage == 1) orderInbox.markReceiptResult(stallId, eventId, success);
        else orderInbox.markDeliveryResult(stallId, eventId, success);
        // Every failed stage posts the attention notification, whatever the printer.
        if (!success) askAboutFailedPrint(stallId, order, eventId);
    }

    /** Prints go to the LAN printer instead of the Bluetooth printer while it is switched on. */
    private static boolean lanPrinterOn(AdminModels.StallSettings current) {
        // Both conditions must hold: with the LAN printer enabled but a blank address, jobs go to
        // Bluetooth.
        return current.externalPrinterEnabled && !current.externalPrinterIp.isEmpty();
    }

    /** Asks whether to print again or whether the copy came out after all. */
    private void askAboutFailedPrint(String stallId, OrderModels.PaidOrder order, String eventId) {
        // One notification per event: a later failure for the same event replaces it. The two
        // buttons use request codes id and id + 1, so their PendingIntents do not overwrite each
        // other.
        int id = eventId.hashCode();
        Notification.Builder builder = notificationBuilder(ORDER_CHANNEL)
                .setContentTitle(getString(R.string.print_attention_title))
                .setContentText(getString(R.string.print_attention_body, order.displayNumber))
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null,
                        getString(R.string.print_attention_reprint),
                        printAttentionIntent(ACTION_PRINT_REPRINT, stallId, eventId, id)).build())
                .addAction(new Notification.Action.Builder(null,
                        getString(R.string.print_attention_already_printed),
                        printAttentionIntent(ACTION_PRINT_ALREADY_PRINTED, stallId, eventId, id + 1))
                        .build());
        // Auto-cancel removes it on tap, and answerPrintAttention cancels it by the same id.
        getSystemService(NotificationManager.class).notify(id, builder.build());
    }

    private PendingIntent printAttentionIntent(String action, String stallId, String eventId,
                                               int requestCode) {
        Intent intent = new Intent(this, MerchantRuntimeService.class).setAction(action)
                .putExtra(EXTRA_STALL_ID, stallId).putExtra(EXTRA_EVENT_ID, eventId);
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that already exists, and
        // FLAG_IMMUTABLE keeps the sender from changing them.
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void answerPrintAttention(String stallId, String eventId, boolean reprint) {
        OrderInboxStore.EventRecord record = orderInbox.get(stallId, eventId);
        // An event that has left the inbox, for instance after pruning, is ignored, and its
        // notification stays.
        if (record == null) return;
        // Cancels by the same hash-based id that askAboutFailedPrint posted under.
        getSystemService(NotificationManager.class).cancel(eventId.hashCode());
        if (!reprint) {
            // Already printed: every failed stage is marked successful, so nothing is printed
            // again.
            orderInbox.markFailedPrintAttemptsSuccessful(stallId, eventId);
            return;
        }
        // Failed stages read as never tried again, so the loop prints them once more.
        if (record.orderChitAttempted && !record.orderChitSuccess) {
            orderInbox.resetOrderChitAttempt(stallId, eventId);
        }
        if (record.receiptAttempted && !record.receiptSuccess) {
            orderInbox.resetReceiptAttempt(stallId, eventId);
        }
        if (record.deliveryAttempted && !record.deliverySuccess) {
            orderInbox.resetDeliveryAttempt(stallId, eventId);
        }
    }

    private Z80BluetoothPrinter printer() {
        // Returns the application's Bluetooth printer object.
        return ((Z80TestApplication) getApplication()).getBluetoothPrinter();
    }

    // ---- Publishing ---------------------------------------------------------------------------

    private void publishAll() {
        // Sends every piece of state to every listener, as after a start or a cleared session.
        publishDashboard();
        for (Listener listener : listeners) listener.onOperationalSettingsChanged(settings);
        for (Listener listener : listeners) listener.onFulfilmentSummaryChanged(fulfilment);
        publishLists();
        publishPayNow(null);
    }

    private void publishDashboard() {
        DashboardState state = stateStore.snapshot();
        for (Listener listener : listeners) listener.onDashboardStateChanged(state);
    }

    private void publishLists() {
        // Each list is built once and the same instance goes to every listener.
        List<PendingDecision> orders = pendingDecisions();
        List<PendingQuote> quotes = pendingQuotes();
        for (Listener listener : listeners) {
            listener.onPendingOrdersChanged(orders);
            listener.onPendingQuotesChanged(quotes);
        }
    }

    private List<PendingDecision> pendingDecisions() {
        String stallId = stateStore.getAdminStallId();
        ArrayList<PendingDecision> result = new ArrayList<>();
        // Without a stall the lists are empty, so a cleared session empties the dashboard.
        if (stallId.isEmpty()) return result;
        for (OrderInboxStore.EventRecord record : orderInbox.pendingManualEvents(stallId)) {
            result.add(new PendingDecision(record));
        }
        return result;
    }

    private List<PendingQuote> pendingQuotes() {
        String stallId = stateStore.getAdminStallId();
        ArrayList<PendingQuote> result = new ArrayList<>();
        if (stallId.isEmpty()) return result;
        for (QuoteInboxStore.EventRecord record
                : quoteInbox.pendingRecords(stallId, System.currentTimeMillis())) {
            result.add(new PendingQuote(record));
        }
        return result;
    }

    private void orderMessage(int message, boolean failed) {
        // Looks the string resource up once and hands the same text to every listener.
        String text = getString(message);
        for (Listener listener : listeners) listener.onOrderActionMessage(text, failed);
    }

    private void quoteMessage(int message, boolean error) {
        String text = getString(message);
        for (Listener listener : listeners) listener.onQuoteActionMessage(text, error);
    }

    // ---- Settings kept across restarts --------------------------------------------------------

    private void saveSettings(String stallId, AdminModels.StallSettings value) {
        // One JSON object per environment, tagged with its stall id so loadSettings can reject it
        // for another stall. apply() writes to disk asynchronously.
        try {
            JSONObject json = new JSONObject()
                    .put("stallId", stallId)
                    .put("language", value.language)
                    .put("volumePercent", value.volumePercent)
                    .put("autoAcceptOrders", value.autoAcceptOrders)
                    .put("advancedOrdersEnabled", value.advancedOrdersEnabled)
                    .put("advancedOrderHours", value.advancedOrderHours)
                    .put("printReceipt", value.printReceipt)
                    .put("printOrderChit", value.printOrderChit)
                    .put("printDeliveryChit", value.printDeliveryChit)
                    .put("externalPrinterEnabled", value.externalPrinterEnabled)
                    .put("externalPrinterType", value.externalPrinterType)
                    .put("externalPrinterIp", value.externalPrinterIp)
                    .put("rejectReasons", new JSONArray(value.rejectReasons));
            settingsPreferences.edit().putString("settings", json.toString()).apply();
        } catch (JSONException unexpected) {
            Log.w(TAG, "Settings not kept", unexpected);
        }
    }

    private AdminModels.StallSettings loadSettings(String stallId) {
        try {
            // With nothing saved, "{}" has no stallId, so defaults are returned. Example: saved
            // for stall "A" and asked for "B" also gives defaults.
            JSONObject json = new JSONObject(settingsPreferences.getString("settings", "{}"));
            if (stallId.isEmpty() || !stallId.equals(json.optString("stallId"))) {
                return AdminModels.StallSettings.defaults();
            }
            JSONArray reasons = json.getJSONArray("rejectReasons");
            ArrayList<String> rejectReasons = new ArrayList<>();
            for (int i = 0; i < reasons.length(); i++) rejectReasons.add(reasons.getString(i));
            return new AdminModels.StallSettings(json.getString("language"),
                    json.getInt("volumePercent"), json.getBoolean("autoAcceptOrders"),
                    json.getBoolean("advancedOrdersEnabled"), json.getInt("advancedOrderHours"),
                    json.getBoolean("printReceipt"), json.getBoolean("printOrderChit"),
                    json.getBoolean("printDeliveryChit"), json.getBoolean("externalPrinterEnabled"),
                    json.getString("externalPrinterType"), json.getString("externalPrinterIp"),
                    rejectReasons);
        } catch (JSONException unreadable) {
            return AdminModels.StallSettings.defaults();
        }
    }

    // ---- Push registration --------------------------------------------------------------------

    private void registerPushToken() {
        // Reads the token from the install-wide token store. Nothing is sent before the first
        // token arrives.
        String token = new HoppyFcmTokenStore(this).getToken();
        if (token == null || token.isEmpty()) return;
        try {
            // Registered under the runtime session id, with the current admin stall, which is ""
            // while none is provisioned. Failures are only logged; a later start or a stall change
            // sends it again.
            call("POST", "/api/runtime/devices/" + encode(stateStore.getSessionId()) + "/push-token",
                    new JSONObject().put("token", token).put("stallId", stateStore.getAdminStallId()));
        } catch (IOException | JSONException failure) {
            Log.w(TAG, "Push registration failed", failure);
        }
    }

    // ---- Notifications ------------------------------------------------------------------------

    private void createChannels() {
        // Notification channels exist from Android O on; before that, builders ignore channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel runtime = new NotificationChannel(RUNTIME_CHANNEL,
                getString(R.string.runtime_channel_name), NotificationManager.IMPORTANCE_LOW);
        runtime.setDescription(getString(R.string.runtime_channel_description));
        NotificationChannel orders = new NotificationChannel(ORDER_CHANNEL,
                getString(R.string.incoming_order_channel_name), NotificationManager.IMPORTANCE_HIGH);
        orders.setDescription(getString(R.string.incoming_order_channel_description));
        manager.createNotificationChannel(runtime);
        manager.createNotificationChannel(orders);
    }

    private Notification runtimeNotification() {
        DashboardState state = stateStore.snapshot();
        // Priority of the texts: setup required, then updating while a change is pending, then
        // online or offline by the confirmed state.
        int text = !state.provisioned ? R.string.runtime_setup_required
                : state.availabilityUpdatePending ? R.string.runtime_updating
                : state.confirmedMerchantEnabled ? R.string.runtime_online : R.string.runtime_offline;
        return notificationBuilder(RUNTIME_CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(text))
                .setOngoing(true)
                .build();
    }

    private Notification.Builder notificationBuilder(String channel) {
        // The channel is set only on Android O and later, where the builder takes it in its
        // constructor.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_notification);
    }

    // ---- Backend calls ------------------------------------------------------------------------

    private static String stallPath(String stallId) {
        // The stall id is encoded as a single path segment.
        return "/api/runtime/stalls/" + encode(stallId);
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes a space as '+', which a path would keep as a literal plus, so it
            // is changed to %20. Example: "a b" gives "a%20b".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (IOException impossible) {
            // UnsupportedEncodingException is an IOException. UTF-8 is always supported, so this
            // is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }

    private JSONObject call(String method, String path, JSONObject body) throws IOException {
        // Every backend request goes through the repository created for the captured environment's
        // admin URL.
        return backend.runtimeCall(method, path, body);
    }
}
