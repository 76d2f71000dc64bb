/*
 * Drives the merchant dashboard: it binds to MerchantRuntimeService, receives dashboard state,
 * pending orders, pending quotes, fulfilment counts, settings and PayNow view state through the
 * Listener callbacks, and renders them onto tiles, the home action cards and modal dialogs. Taps
 * on those controls are forwarded to the bound service, and the decisionInFlight and
 * quoteResponseInFlight flags lock the matching controls until the service reports back or the
 * queue changes. onStart binds, onResume starts a one-second render tick and the alert tone loop,
 * onPause stops both, and onStop removes the listener, unbinds and closes the order and quote
 * dialogs. Listener callbacks hop to the main thread with runOnUiThread before they touch any
 * field or view. A hidden badge-tap gesture plus a technician PIN leads to an environment switch,
 * which stops the service, clears environment-scoped data and recreates the activity.
 */
package com.mivabex.z80hardwaretest;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivabex.z80hardwaretest.admin.AdminModels;
import com.mivabex.z80hardwaretest.admin.EnvironmentBadgeTapUnlock;
import com.mivabex.z80hardwaretest.admin.OrderHistoryController;
import com.mivabex.z80hardwaretest.admin.StallAdminController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registered as a service listener only while bound: onServiceConnected adds it, while onStop,
 * onServiceDisconnected and applyEnvironmentSwitch take it off again, so callbacks stop reaching a
 * stopped screen.
 */
public final class MainActivity extends Activity implements MerchantRuntimeService.Listener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the two
     * sides only need to agree with each other.
     */
    private static final int RUNTIME_PERMISSION_REQUEST = 80;
    /**
     * Boolean launch extra, honoured only in debug builds by applyQaVeryLoudVolumeIfRequested.
     */
    private static final String QA_VERY_LOUD_VOLUME_EXTRA = "qa_very_loud_volume";

    /**
     * Tracks badge taps for the hidden environment switch; handleEnvironmentBadgeTap continues
     * only when registerTap returns true, and onPause resets it so a partial tap run does not
     * carry over.
     */
    private final EnvironmentBadgeTapUnlock environmentBadgeTapUnlock =
            new EnvironmentBadgeTapUnlock();
    /**
     * Built in onCreate and consulted for lockout and PIN checks before any environment switch.
     */
    private TechnicianPinVerifier technicianPinVerifier;

    /**
     * View references are looked up once in onCreate; the render methods afterwards use them
     * without null checks, so they assume activity_main defines every id.
     */
    private View onlineTile;
    private View ordersTile;
    private View todayOrdersTile;
    private View waitTimeTile;
    private View payNowTile;
    private View menuTile;
    private View ingredientTile;
    private View historyTile;
    private TextView ingredientStatusDot;
    private TextView statusIcon;
    private TextView stallNameText;
    private TextView todayOrdersText;
    private TextView environmentBadge;
    private TextView onlineText;
    private TextView waitTimeText;
    private TextView waitTimeLabel;
    private View setupState;
    private View operationsScroll;
    private View orderActionCard;
    private TextView orderElapsedText;
    private TextView orderNumberText;
    private TextView orderSummaryText;
    private TextView orderNotesText;
    private Button acceptOrderButton;
    private View quoteActionCard;
    private TextView quoteElapsedText;
    private ImageView quoteProductImage;
    private TextView quoteProductText;
    private TextView quoteDetailText;
    private EditText quotePriceInput;
    private Button sendPriceButton;
    private Button unavailableQuoteButton;
    private TextView overdueAlertCard;
    private TextView preparingCountText;
    private TextView readyCountText;
    private Button prepMinusButton;
    private Button prepPlusButton;
    private TextView prepCustomerMessage;
    private Button prepRetryButton;
    private TextView orderCountText;
    /**
     * Alert and failure tones on the alarm stream; created last in onCreate and released in
     * onDestroy, which is why every use checks for null.
     */
    private ToneGenerator urgentTone;

    /**
     * Set only by onServiceConnected when the service matches the current environment, and cleared
     * on disconnect, unbind or environment switch; requireRuntime gates user actions on it.
     */
    private MerchantRuntimeService runtimeService;
    /**
     * Used directly when no service is bound, so admin changes made in that window are still
     * persisted.
     */
    private MerchantStateStore stateStore;
    /**
     * Latest state rendered; starts as the persisted snapshot and is replaced by
     * onDashboardStateChanged or after an order-history reconciliation.
     */
    private DashboardState dashboardState;
    private HawkerEnvironmentStore environmentStore;
    private StallAdminController adminController;
    private OrderHistoryController orderHistoryController;
    private String renderedLanguage;
    private HoppyAppUpdateManager hoppyAppUpdateManager;
    /**
     * True between onResume and onPause; the tone loop and the pending dialogs check it before
     * doing anything.
     */
    private boolean resumed;
    /**
     * bindRequested means bindService succeeded and unbindService must still be called;
     * runtimeBound means a service for the current environment has actually connected.
     */
    private boolean bindRequested;
    private boolean runtimeBound;
    /**
     * Set for two seconds by onNewOrdersReceived; renderActionQueue turns it into a highlight
     * drawn over the orders tile.
     */
    private boolean ordersFlashActive;
    /**
     * Unmodifiable copy of the service's list; element 0 is the order the home card and tile act
     * on.
     */
    private List<MerchantRuntimeService.PendingDecision> pendingOrders = Collections.emptyList();
    /**
     * Order id and queue size recorded when the user cancels the order dialog; applyPendingOrders
     * forgets them once the queue grows past that size.
     */
    private String suppressedPendingOrderId;
    private int suppressedPendingCount;
    private AlertDialog pendingOrderDialog;
    /**
     * Falls back to defaults until the service pushes settings; only its reject reasons are read
     * here.
     */
    private AdminModels.StallSettings operationalSettings = AdminModels.StallSettings.defaults();
    private List<MerchantRuntimeService.PendingQuote> pendingQuotes = Collections.emptyList();
    /**
     * Quote counterpart of the order suppression; it is also cleared once the suppressed quote
     * leaves the list.
     */
    private String suppressedPendingQuoteId;
    private int suppressedPendingQuoteCount;
    private AlertDialog pendingQuoteDialog;
    private EditText pendingQuotePriceInput;
    private TextView pendingQuoteStatusText;
    private Dialog payNowDialog;
    private ImageView payNowQrImage;
    private ProgressBar payNowProgress;
    private TextView payNowStatus;
    private TextView payNowMerchantName;
    private TextView payNowLocation;
    private TextView payNowTestWarning;
    /**
     * Highest PayNow state revision rendered; -1 accepts any revision, and it is reset on connect
     * and disconnect so a newly bound service's states are not compared with the previous one's.
     */
    private long lastPayNowStateRevision = -1L;
    /**
     * Cache for stylePayNowQr: the thresholded bitmap and the source bitmap it was made from,
     * compared by identity.
     */
    private Bitmap payNowStyledQr;
    private Bitmap payNowStyledQrSource;
    private AlertDialog rejectReasonDialog;
    /**
     * True from sending an order decision until a failure message, a change of top order, an empty
     * queue or closing the dialogs clears it; it stops double submissions.
     */
    private boolean decisionInFlight;
    private boolean quoteResponseInFlight;
    private TextView pendingOrderQueueText;
    private TextView pendingOrderDeadlineText;
    private TextView pendingQuoteDeadlineText;
    /**
     * Id of the order shown in the dialog; the dialog ids drive the deadline ticks and dialog
     * refreshes, while the home ids detect a change of top item.
     */
    private String displayedPendingOrderId;
    private String displayedPendingQuoteId;
    private String displayedHomeOrderId;
    private String displayedHomeQuoteId;
    private String displayedQuoteImageUrl;
    /**
     * Never null, because onFulfilmentSummaryChanged replaces null with an empty summary;
     * hasActiveOperationalWork reads its counts.
     */
    private MerchantRuntimeService.FulfilmentSummary fulfilmentSummary =
            MerchantRuntimeService.FulfilmentSummary.empty();
    /**
     * Prep minutes awaiting confirmation, kept for the retry button; -1 means nothing is pending.
     */
    private int lastRequestedPrepMinutes = -1;
    /**
     * Carries both dashboardTick and urgentToneTick, which is why onDestroy clears every message
     * on it.
     */
    private final Handler dashboardTickHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-renders the action queue each second so elapsed times and countdowns advance with no
     * service update; onResume removes then posts it so only one chain runs.
     */
    private final Runnable dashboardTick = new Runnable() {
        @Override
        public void run() {
            if (dashboardState != null) renderActionQueue(dashboardState);
            dashboardTickHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Orders take priority: while any order is pending it plays a 350 ms tone every 3 s, otherwise
     * while any quote is pending a 250 ms tone every 5 s; with both empty it simply stops
     * rescheduling until restartUrgentToneLoop posts it again.
     */
    private final Runnable urgentToneTick = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the screen is paused or the tone generator has been released.
            if (!resumed || urgentTone == null) return;
            if (!pendingOrders.isEmpty()) {
                urgentTone.startTone(ToneGenerator.TONE_PROP_ACK, 350);
                dashboardTickHandler.postDelayed(this, 3_000L);
            } else if (!pendingQuotes.isEmpty()) {
                urgentTone.startTone(ToneGenerator.TONE_PROP_BEEP2, 250);
                dashboardTickHandler.postDelayed(this, 5_000L);
            }
        }
    };
    private final Handler orderDeadlineHandler = new Handler(Looper.getMainLooper());
    private final Handler runtimeRestartHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 200 ms after a service for the wrong environment is stopped; bindRuntimeService calls
     * ensureRunning again so a fresh service starts for the current environment.
     */
    private final Runnable restartRuntimeForEnvironment = () -> {
        if (isFinishing() || isDestroyed()) return;
        bindRuntimeService();
    };
    /**
     * Refreshes the order dialog's countdown every second; it stops rescheduling itself once the
     * displayed order leaves the queue or the dialog is no longer showing.
     */
    private final Runnable orderDeadlineTick = new Runnable() {
        @Override
        public void run() {
            MerchantRuntimeService.PendingDecision order = findPendingOrder(displayedPendingOrderId);
            if (order == null || pendingOrderDialog == null || !pendingOrderDialog.isShowing()) return;
            updateOrderDecisionDeadline(order);
            orderDeadlineHandler.postDelayed(this, 1_000L);
        }
    };
    private final Handler quoteDeadlineHandler = new Handler(Looper.getMainLooper());
    /**
     * Same once-a-second countdown for the quote dialog, ending when the displayed quote is gone
     * or the dialog closes.
     */
    private final Runnable quoteDeadlineTick = new Runnable() {
        @Override
        public void run() {
            MerchantRuntimeService.PendingQuote quote = findPendingQuote(displayedPendingQuoteId);
            if (quote == null || pendingQuoteDialog == null || !pendingQuoteDialog.isShowing()) return;
            updateQuoteDeadline(quote);
            quoteDeadlineHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Ends the new-order highlight and redraws the tile; the ordersTile check guards a run that
     * arrives after teardown.
     */
    private final Runnable endOrdersFlash = () -> {
        ordersFlashActive = false;
        if (dashboardState != null && ordersTile != null) renderOrderSummary(dashboardState);
    };

    /**
     * Handles binding results, including a service that still belongs to a different environment.
     */
    private final ServiceConnection runtimeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MerchantRuntimeService.LocalBinder binder =
                    (MerchantRuntimeService.LocalBinder) service;
            MerchantRuntimeService candidate = binder.getService();
            // The service instance can outlive an environment switch, so its environment is
            // compared with the one this activity now uses.
            HawkerEnvironmentStore.Environment shellEnvironment = environmentStore.getEnvironment();
            if (candidate.getEnvironment() != shellEnvironment) {
                // A runtime bound to another environment is stopped and restarted for this one.
                candidate.prepareForEnvironmentSwitch();
                // Unbinding comes before stopService because a service with a BIND_AUTO_CREATE
                // client is not destroyed by stopService alone.
                if (bindRequested) {
                    unbindService(runtimeConnection);
                    bindRequested = false;
                }
                runtimeBound = false;
                runtimeService = null;
                stopService(new Intent(MainActivity.this, MerchantRuntimeService.class));
                // Any earlier pending restart is removed so repeated mismatched connections leave
                // a single rebind.
                runtimeRestartHandler.removeCallbacks(restartRuntimeForEnvironment);
                runtimeRestartHandler.postDelayed(restartRuntimeForEnvironment, 200L);
                return;
            }
            runtimeService = candidate;
            runtimeBound = true;
            // A newly connected service starts its own revision sequence, so the PayNow revision
            // filter is reset.
            lastPayNowStateRevision = -1L;
            runtimeService.addListener(MainActivity.this);
            // If PayNow mode was open across a rebind, the new service is told it is active again.
            if (payNowDialog != null && payNowDialog.isShowing()) {
                runtimeService.setPayNowModeActive(true);
            }
        }

        // On an unexpected disconnect the binding itself stays requested, so bindRequested is left
        // set and the system can reconnect later.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (runtimeService != null) runtimeService.removeListener(MainActivity.this);
            runtimeService = null;
            runtimeBound = false;
            lastPayNowStateRevision = -1L;
        }
    };

    /**
     * Order matters: the stores and update manager exist before the views are wired, the persisted
     * snapshot is rendered before any service binds, and the tone generator is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In debug builds this can block the main thread for up to 5 s before the layout is
        // inflated.
        holdSplashForQaIfRequested();
        // The dashboard is kept lit for as long as the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        renderedLanguage = AppLanguageManager.getStoredLanguage(this);
        enterImmersiveMode(getWindow());
        setContentView(R.layout.activity_main);
        View dashboardRoot = findViewById(R.id.dashboardRoot);
        // Focus goes to the dashboard root so no input field, such as the quote price box, takes
        // initial focus.
        dashboardRoot.setFocusableInTouchMode(true);
        dashboardRoot.requestFocus();
        environmentStore = new HawkerEnvironmentStore(this);
        technicianPinVerifier = new TechnicianPinVerifier(this);
        stateStore = new MerchantStateStore(this);
        hoppyAppUpdateManager = new HoppyAppUpdateManager(this, message ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        hoppyAppUpdateManager.reconcileInstalledVersion();
        applyQaVeryLoudVolumeIfRequested();

        ordersTile = findViewById(R.id.ordersTile);
        todayOrdersTile = findViewById(R.id.todayOrdersTile);
        onlineTile = findViewById(R.id.onlineTile);
        waitTimeTile = findViewById(R.id.waitTimeTile);
        payNowTile = findViewById(R.id.payNowTile);
        menuTile = findViewById(R.id.menuTile);
        ingredientTile = findViewById(R.id.ingredientTile);
        ingredientStatusDot = findViewById(R.id.ingredientStatusDot);
        historyTile = findViewById(R.id.historyTile);
        todayOrdersText = findViewById(R.id.todayOrdersText);
        environmentBadge = findViewById(R.id.environmentBadge);
        onlineText = findViewById(R.id.onlineText);
        waitTimeText = findViewById(R.id.waitTimeText);
        waitTimeLabel = findViewById(R.id.waitTimeLabel);
        setupState = findViewById(R.id.setupState);
        operationsScroll = findViewById(R.id.operationsScroll);
        statusIcon = findViewById(R.id.statusIcon);
        stallNameText = findViewById(R.id.stallNameText);
        orderActionCard = findViewById(R.id.orderActionCard);
        orderElapsedText = findViewById(R.id.orderElapsedText);
        orderNumberText = findViewById(R.id.orderNumberText);
        orderSummaryText = findViewById(R.id.orderSummaryText);
        orderNotesText = findViewById(R.id.orderNotesText);
        acceptOrderButton = findViewById(R.id.acceptOrderButton);
        quoteActionCard = findViewById(R.id.quoteActionCard);
        quoteElapsedText = findViewById(R.id.quoteElapsedText);
        quoteProductImage = findViewById(R.id.quoteProductImage);
        quoteProductText = findViewById(R.id.quoteProductText);
        quoteDetailText = findViewById(R.id.quoteDetailText);
        quotePriceInput = findViewById(R.id.quotePriceInput);
        sendPriceButton = findViewById(R.id.sendPriceButton);
        unavailableQuoteButton = findViewById(R.id.unavailableQuoteButton);
        overdueAlertCard = findViewById(R.id.overdueAlertCard);
        preparingCountText = findViewById(R.id.preparingCountText);
        readyCountText = findViewById(R.id.readyCountText);
        prepMinusButton = findViewById(R.id.prepMinusButton);
        prepPlusButton = findViewById(R.id.prepPlusButton);
        prepCustomerMessage = findViewById(R.id.prepCustomerMessage);
        prepRetryButton = findViewById(R.id.prepRetryButton);

        onlineTile.setOnClickListener(view -> handleOnlineTileTap());
        ordersTile.setOnClickListener(view -> showPendingOrderFromTile());
        waitTimeTile.setOnClickListener(view -> showWaitTimeDialog());
        environmentBadge.setOnClickListener(view -> handleEnvironmentBadgeTap());
        findViewById(R.id.connectStallButton).setOnClickListener(view -> showStallAdmin());
        preparingCountText.setOnClickListener(view -> showOrderHistory());
        readyCountText.setOnClickListener(view -> showOrderHistory());
        acceptOrderButton.setOnClickListener(view -> acceptTopOrder());
        sendPriceButton.setOnClickListener(view -> submitTopQuotePrice());
        unavailableQuoteButton.setOnClickListener(view -> declineTopQuote());
        // The two buttons step the prep time by five minutes each way through changePrepBy.
        prepMinusButton.setOnClickListener(view -> changePrepBy(-5));
        prepPlusButton.setOnClickListener(view -> changePrepBy(5));
        prepRetryButton.setOnClickListener(view -> retryPrepUpdate());
        payNowTile.setOnClickListener(view -> showPayNowMode());
        menuTile.setOnClickListener(view -> handleMenuTap());
        ingredientTile.setOnClickListener(view -> showIngredientAdmin());
        historyTile.setOnClickListener(view -> showOrderHistory(
                OrderHistoryController.TransactionType.PAYNOW, false));
        // Long-pressing the menu tile opens the hardware diagnostics screen, while a normal tap
        // goes through handleMenuTap.
        menuTile.setOnLongClickListener(view -> {
            startActivity(new Intent(this, HardwareDiagnosticsActivity.class));
            return true;
        });

        // Renders the last persisted state at once, before the runtime service connects and pushes
        // fresher data.
        dashboardState = stateStore.snapshot();
        renderEnvironmentBadge();
        renderDashboard(dashboardState);
        renderStoredIngredientStatus();
        requestRuntimePermissionsIfNeeded();
        // ToneGenerator volume runs from 0 to 100, so 70 is a fixed share of the alarm stream's
        // level.
        urgentTone = new ToneGenerator(AudioManager.STREAM_ALARM, 70);
        scheduleQaScreenshotIfRequested();
    }

    /**
     * Debug-only hook: a positive qa_splash_hold_ms extra sleeps the main thread, clamped to 5000
     * ms, so 8000 requested becomes 5000.
     */
    private void holdSplashForQaIfRequested() {
        if (!BuildConfig.DEBUG) return;
        long holdMs = getIntent().getLongExtra("qa_splash_hold_ms", 0L);
        if (holdMs <= 0L) return;
        SystemClock.sleep(Math.min(holdMs, 5_000L));
    }

    /**
     * Debug-only: when the launch extra is set, device volume is raised through
     * DeviceAudioVolumeController at VERY_LOUD.
     */
    private void applyQaVeryLoudVolumeIfRequested() {
        if (!BuildConfig.DEBUG
                || !getIntent().getBooleanExtra(QA_VERY_LOUD_VOLUME_EXTRA, false)) return;
        new DeviceAudioVolumeController(this)
                .maximizeIfVeryLoud(VoiceVolume.VERY_LOUD, "qa-launch");
    }

    /**
     * Debug-only screenshot: 2.5 s after launch it draws the dashboard root, shifted 26 px down
     * onto a 480 x 480 background-filled bitmap, and writes a PNG to the app's external files
     * directory.
     */
    private void scheduleQaScreenshotIfRequested() {
        if (!BuildConfig.DEBUG) return;
        String screenshotName = getIntent().getStringExtra("qa_screenshot");
        if (screenshotName == null || screenshotName.trim().isEmpty()) return;
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "../x.png" becomes ".._x.png" and cannot leave the target directory.
        String safeName = screenshotName.replaceAll("[^A-Za-z0-9._-]", "_");
        getWindow().getDecorView().postDelayed(() -> {
            View target = findViewById(R.id.dashboardRoot);
            Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(getColor(R.color.dashboard_background));
            canvas.translate(0, 26);
            target.draw(canvas);
            File output = new File(getExternalFilesDir(null), safeName);
            try (FileOutputStream stream = new FileOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (IOException exception) {
                Log.e("HoppyQA", "Unable to write QA screenshot", exception);
            } finally {
                // The bitmap is recycled whether or not the write succeeded.
                bitmap.recycle();
            }
        }, 2_500L);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart pairs with unbinding in onStop, so the service connection lasts only
        // while the activity is visible.
        bindRuntimeService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Lock-task and immersive state are applied on every resume, because returning from
        // another screen can change them.
        enterKioskModeIfPermitted();
        // PayNow mode is switched off in onPause, so it is switched back on here if the dialog
        // survived the pause.
        if (runtimeBound && runtimeService != null
                && payNowDialog != null && payNowDialog.isShowing()) {
            runtimeService.setPayNowModeActive(true);
        }
        dashboardTickHandler.removeCallbacks(dashboardTick);
        dashboardTickHandler.post(dashboardTick);
        // Restarts the tone loop because it was stopped in onPause and the queues may have changed
        // meanwhile.
        restartUrgentToneLoop();
    }

    /**
     * In kiosk mode Back only re-applies immersive mode and never leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (AppDisplayMode.isImmersiveKioskEnabled()) {
            enterImmersiveMode(getWindow());
            return;
        }
        super.onBackPressed();
    }

    /**
     * Mirrors onResume: stops the ticks and any playing tone and reports PayNow mode inactive
     * while the screen is not in front.
     */
    @Override
    protected void onPause() {
        resumed = false;
        environmentBadgeTapUnlock.reset();
        dashboardTickHandler.removeCallbacks(dashboardTick);
        dashboardTickHandler.removeCallbacks(urgentToneTick);
        if (urgentTone != null) urgentTone.stopTone();
        if (runtimeBound && runtimeService != null
                && payNowDialog != null && payNowDialog.isShowing()) {
            runtimeService.setPayNowModeActive(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cancels a pending rebind so a stopped activity does not rebind the service.
        runtimeRestartHandler.removeCallbacks(restartRuntimeForEnvironment);
        dismissPendingOrderDialogs();
        // The listener comes off before unbinding so no callback arrives for views that are about
        // to go away.
        if (runtimeBound && runtimeService != null) {
            runtimeService.setPayNowModeActive(false);
            runtimeService.removeListener(this);
        }
        if (bindRequested) {
            unbindService(runtimeConnection);
            bindRequested = false;
            runtimeBound = false;
            runtimeService = null;
        }
        super.onStop();
    }

    /**
     * Closes every dialog and controller, drops the cached QR bitmaps, clears the flash and tick
     * callbacks and releases the tone generator.
     */
    @Override
    protected void onDestroy() {
        if (adminController != null) {
            adminController.dismiss();
            adminController = null;
        }
        if (orderHistoryController != null) {
            orderHistoryController.dismiss();
            orderHistoryController = null;
        }
        if (payNowDialog != null) {
            payNowDialog.dismiss();
            payNowDialog = null;
        }
        payNowStyledQr = null;
        payNowStyledQrSource = null;
        dismissPendingOrderDialogs();
        if (ordersTile != null) ordersTile.removeCallbacks(endOrdersFlash);
        dashboardTickHandler.removeCallbacksAndMessages(null);
        if (urgentTone != null) {
            urgentTone.release();
            urgentTone = null;
        }
        super.onDestroy();
    }

    /**
     * ensureRunning is called on every attempt, but bindService is called only once; bindRequested
     * keeps its result, so a failed bind is tried again on the next onStart.
     */
    private void bindRuntimeService() {
        if (isFinishing() || isDestroyed()) return;
        MerchantRuntimeService.ensureRunning(this);
        if (bindRequested) return;
        Intent intent = new Intent(this, MerchantRuntimeService.class);
        bindRequested = bindService(intent, runtimeConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Immersive mode is re-applied whenever the window regains focus, since dialogs and system
     * prompts can bring the system bars back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersiveMode(getWindow());
    }

    /**
     * Both the stored state and the rendering are updated on the main thread, so ticks always
     * render a complete snapshot.
     */
    @Override
    public void onDashboardStateChanged(DashboardState state) {
        runOnUiThread(() -> {
            dashboardState = state;
            renderDashboard(state);
        });
    }

    /**
     * Revision filtering happens in renderPayNowViewState, so out-of-order updates are ignored
     * there.
     */
    @Override public void onPayNowViewStateChanged(
            MerchantRuntimeService.PayNowViewState payNowViewState) {
        runOnUiThread(() -> renderPayNowViewState(payNowViewState));
    }

    @Override
    public void onPendingOrdersChanged(List<MerchantRuntimeService.PendingDecision> pendingDecisions) {
        runOnUiThread(() -> applyPendingOrders(pendingDecisions));
    }

    @Override public void onPendingQuotesChanged(List<MerchantRuntimeService.PendingQuote> quotes) {
        runOnUiThread(() -> applyPendingQuotes(quotes));
    }

    /**
     * Ignores empty batches; removing the pending end callback first means a second batch makes
     * the flash last 2 s from the latest arrival.
     */
    @Override
    public void onNewOrdersReceived(int quantity) {
        runOnUiThread(() -> {
            if (quantity < 1 || ordersTile == null || dashboardState == null) return;
            ordersTile.removeCallbacks(endOrdersFlash);
            ordersFlashActive = true;
            renderOrderSummary(dashboardState);
            ordersTile.announceForAccessibility(getString(R.string.new_order_title));
            ordersTile.postDelayed(endOrdersFlash, 2_000L);
        });
    }

    @Override
    public void onOperationalSettingsChanged(AdminModels.StallSettings settings) {
        runOnUiThread(() -> {
            operationalSettings = settings == null
                    ? AdminModels.StallSettings.defaults() : settings;
        });
    }

    @Override public void onFulfilmentSummaryChanged(MerchantRuntimeService.FulfilmentSummary summary) {
        runOnUiThread(() -> {
            fulfilmentSummary = summary == null
                    ? MerchantRuntimeService.FulfilmentSummary.empty() : summary;
            if (dashboardState != null) renderActionQueue(dashboardState);
        });
    }

    /**
     * Service messages are matched against string resources in the current language to choose a
     * state: in progress disables controls, choose-again-ready unlocks them, and a known failure
     * unlocks them with a retry label and an error tone.
     */
    @Override
    public void onOrderActionMessage(String message, boolean failed) {
        runOnUiThread(() -> {
            if (message == null || message.isEmpty()) return;
            if (message.equals(getString(R.string.order_action_in_progress))) {
                setPendingDecisionControls(false, message);
                return;
            }
            if (message.equals(getString(R.string.order_decision_choose_again_ready))) {
                decisionInFlight = false;
                setPendingDecisionControls(true, null);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            }
            boolean validationFailure = message.equals(getString(R.string.order_action_failed))
                    || message.equals(getString(R.string.no_pending_orders))
                    || message.equals(getString(R.string.order_decision_needs_attention));
            // Both the failed flag and a known failure text are needed to unlock; any other
            // message is only shown as a toast.
            if (failed && validationFailure) {
                decisionInFlight = false;
                setPendingDecisionControls(true, null);
                acceptOrderButton.setEnabled(true);
                acceptOrderButton.setText(R.string.retry_accept_order);
                playFailureTone();
            }
            Toast.makeText(this, message, failed ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Quote counterpart of onOrderActionMessage; a known failure re-enables both the dialog and
     * the home-card controls and plays the error tone.
     */
    @Override
    public void onQuoteActionMessage(String message, boolean error) {
        runOnUiThread(() -> {
            if (message == null || message.isEmpty()) return;
            if (message.equals(getString(R.string.quote_action_in_progress))) {
                setPendingQuoteControls(false, message);
                return;
            }
            boolean validationFailure =
                    message.equals(getString(R.string.quote_action_failed))
                            || message.equals(getString(R.string.quote_response_needs_attention));
            if (error && validationFailure) {
                quoteResponseInFlight = false;
                // The open dialog is rebuilt from the current quote state rather than simply
                // re-enabled, so a recorded response goes back to showing its retry mode.
                MerchantRuntimeService.PendingQuote current = findPendingQuote(displayedPendingQuoteId);
                if (current != null) configurePendingQuoteControls(current);
                sendPriceButton.setEnabled(true);
                unavailableQuoteButton.setEnabled(true);
                playFailureTone();
            }
            Toast.makeText(this, message, error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }

    private void handleOnlineToggle() {
        if (!requireRuntime()) return;
        if (!dashboardState.provisioned) {
            Toast.makeText(this, R.string.device_setup_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dashboardState.merchantTogglePending) return;
        boolean current = dashboardState.merchantEnabled;
        if (!current) {
            if (!dashboardState.heartbeatHealthy) {
                Toast.makeText(this, R.string.open_requires_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            runtimeService.setMerchantEnabled(true);
            onlineTile.announceForAccessibility(getString(R.string.online_label));
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.offline_confirm_title)
                .setMessage(R.string.offline_confirm_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.offline_confirm, (ignored, which) -> {
                    runtimeService.setMerchantEnabled(false);
                    onlineTile.announceForAccessibility(getString(R.string.offline_label));
                })
                .create();
        dialog.setOnDismissListener(ignored -> enterImmersiveMode(getWindow()));
        showImmersiveDialog(dialog);
    }

    private void showStallAdmin() {
        showStallAdmin(StallAdminController.StartDestination.MENU);
    }

    private void showIngredientAdmin() {
        showStallAdmin(StallAdminController.StartDestination.INGREDIENTS);
    }

    /**
     * Any open admin controller is dismissed first, so only one exists; its listener sends changes
     * to the service when bound, and otherwise writes them to stateStore or the voice settings
     * store and then calls ensureRunning.
     */
    private void showStallAdmin(StallAdminController.StartDestination startDestination) {
        if (adminController != null) adminController.dismiss();
        adminController = StallAdminController.show(this, hawkerAdminBaseUrl(), startDestination,
                new StallAdminController.Listener() {
            @Override
            public void onAdminStateChanged(AdminModels.Snapshot snapshot) {
                // The ingredient dot is persisted and redrawn before the snapshot goes to the
                // service, so the dashboard reflects it even when no service is bound.
                renderIngredientStatus(snapshot.stallId, snapshot.hasDisabledIngredients,
                        snapshot.disabledIngredientCount);
                if (runtimeService != null) {
                    runtimeService.applyAdminSnapshot(snapshot);
                } else {
                    stateStore.adoptAdminSnapshot(snapshot.stallId, snapshot.open,
                            snapshot.preparationMinutes);
                    MerchantRuntimeService.ensureRunning(MainActivity.this);
                }
            }

            @Override
            public void onAdminSettingsPublished(AdminModels.Snapshot snapshot,
                                                 boolean saleStatePublished,
                                                 boolean preparationTimePublished) {
                if (runtimeService != null) {
                    runtimeService.applyAdminPublishedSettings(snapshot,
                            saleStatePublished, preparationTimePublished);
                } else {
                    stateStore.acceptAdminPublishedSettings(snapshot.stallId, snapshot.open,
                            snapshot.preparationMinutes, saleStatePublished,
                            preparationTimePublished);
                    MerchantRuntimeService.ensureRunning(MainActivity.this);
                }
            }

            @Override
            public void onAdminSignedOut() {
                // Clears the stored ingredient status for the dashboard's stall id; with no state,
                // the empty id just draws the unknown dot.
                clearIngredientStatus(
                        dashboardState == null ? "" : dashboardState.stallId);
                if (runtimeService != null) runtimeService.clearAdminSession();
                else stateStore.clearAdminSessionState();
            }

            @Override
            public void onIngredientStatusChanged(String stallId,
                                                  boolean hasDisabledIngredients,
                                                  int disabledIngredientCount) {
                renderIngredientStatus(stallId, hasDisabledIngredients,
                        disabledIngredientCount);
            }

            @Override
            public void onAdminHistoryRequested(String stallId) {
                showOrderHistory(OrderHistoryController.TransactionType.PAYNOW, true);
            }

            // Opening the stall from admin is allowed only while the dashboard reports a healthy
            // heartbeat.
            @Override public boolean canOpenStall() {
                return dashboardState != null && dashboardState.heartbeatHealthy;
            }

            @Override
            public void onLanguageSelected(String languageCode) {
                renderedLanguage = languageCode;
                AppLanguageManager.applyAndPersist(MainActivity.this, languageCode);
                // Below API 33 the activity is recreated so the newly stored language takes
                // effect; from API 33 onward no recreate is done here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && !isFinishing() && !isDestroyed()) {
                    recreate();
                }
            }

            @Override
            public void onVolumePreviewRequested(String languageCode, int volumePercent) {
                if (runtimeService != null) {
                    runtimeService.previewVoiceVolume(volumePercent, languageCode);
                }
            }

            // Without a service, settings are loaded from the store scoped to the current
            // environment, so LIVE and LOCAL values stay apart.
            @Override public PayNowVoiceSettings getPayNowVoiceSettings(String stallId) {
                if (runtimeService != null) return runtimeService.getPayNowVoiceSettings(stallId);
                return new PayNowVoiceSettingsStore(MainActivity.this,
                        environmentStore.getEnvironment()).load(stallId);
            }

            @Override public void onPayNowVoiceSettingsChanged(
                    String stallId, PayNowVoiceSettings settings) {
                // A RuntimeException while saving is logged and shown as a toast instead of
                // reaching the admin screen.
                try {
                    if (runtimeService != null) {
                        runtimeService.setPayNowVoiceSettings(stallId, settings);
                    } else {
                        new PayNowVoiceSettingsStore(MainActivity.this,
                                environmentStore.getEnvironment()).save(stallId, settings);
                        MerchantRuntimeService.ensureRunning(MainActivity.this);
                    }
                } catch (RuntimeException exception) {
                    Log.e("Z80MainActivity",
                            "Could not save PayNow voice settings", exception);
                    Toast.makeText(MainActivity.this,
                            R.string.admin_paynow_voice_save_failed,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override public void onPayNowVoicePreviewRequested(
                    String languageCode,
                    int volumePercent,
                    PayNowVoiceSettings settings) {
                if (runtimeService != null) {
                    runtimeService.previewPayNowVoice(volumePercent, languageCode, settings);
                }
            }

            @Override
            public void onVoiceLanguagePrewarmRequested(String languageCode) {
                if (runtimeService != null) {
                    runtimeService.prewarmVoiceLanguage(languageCode);
                }
            }

            @Override
            public void onVolumePreviewCancelled() {
                if (runtimeService != null) runtimeService.cancelVoiceVolumePreview();
            }

            @Override public void onHoppyUpgradeRequested() {
                hoppyAppUpdateManager.upgradeToLatest();
            }

            @Override public void onHoppyRollbackRequested() {
                hoppyAppUpdateManager.rollbackToPrevious();
            }

            @Override public boolean isHoppyRollbackAvailable() {
                return hoppyAppUpdateManager.isRollbackAvailable();
            }

            // Cancels any voice preview still playing and drops the controller reference, so a
            // later admin open starts clean.
            @Override
            public void onAdminClosed() {
                if (runtimeService != null) runtimeService.cancelVoiceVolumePreview();
                adminController = null;
            }
        });
    }

    /**
     * Preferences hold "hasDisabled.<stallId>" and "disabledCount.<stallId>"; a missing
     * hasDisabled key means nothing was ever recorded, which draws the grey unknown dot rather
     * than green.
     */
    private void renderStoredIngredientStatus() {
        String stallId = dashboardState == null ? "" : dashboardState.stallId.trim();
        if (stallId.isEmpty()) {
            renderIngredientStatusUnknown();
            return;
        }
        SharedPreferences preferences =
                EnvironmentScopedPreferences.openActive(this, "hoppy-ingredient-status");
        String key = ingredientStatusKey("hasDisabled", stallId);
        if (!preferences.contains(key)) {
            renderIngredientStatusUnknown();
            return;
        }
        renderIngredientStatus(stallId,
                preferences.getBoolean(key, false),
                preferences.getInt(ingredientStatusKey("disabledCount", stallId), 0));
    }

    /**
     * Persists then draws the status; the count is clamped at zero, so -2 is stored as 0, and
     * stall "S1" writes keys "hasDisabled.S1" and "disabledCount.S1".
     */
    private void renderIngredientStatus(String stallId,
                                        boolean hasDisabledIngredients,
                                        int disabledIngredientCount) {
        String normalized = stallId == null ? "" : stallId.trim();
        if (normalized.isEmpty()) {
            renderIngredientStatusUnknown();
            return;
        }
        int count = Math.max(0, disabledIngredientCount);
        EnvironmentScopedPreferences.openActive(this, "hoppy-ingredient-status").edit()
                .putBoolean(ingredientStatusKey("hasDisabled", normalized), hasDisabledIngredients)
                .putInt(ingredientStatusKey("disabledCount", normalized), count)
                .apply();
        ingredientStatusDot.setTextColor(getColor(hasDisabledIngredients
                ? R.color.ingredient_status_red : R.color.ingredient_status_green));
        ingredientStatusDot.setContentDescription(hasDisabledIngredients
                ? getResources().getQuantityString(
                        R.plurals.ingredient_status_disabled, count, count)
                : getString(R.string.ingredient_status_all_enabled));
        // The tile's spoken description repeats the dot's, because the dot conveys its state by
        // colour alone.
        ingredientTile.setContentDescription(getString(R.string.ingredients_label) + ". "
                + ingredientStatusDot.getContentDescription());
    }

    /**
     * Removes both stored keys for the stall, so the next startup also shows the unknown state.
     */
    private void clearIngredientStatus(String stallId) {
        String normalized = stallId == null ? "" : stallId.trim();
        if (!normalized.isEmpty()) {
            EnvironmentScopedPreferences.openActive(this, "hoppy-ingredient-status").edit()
                    .remove(ingredientStatusKey("hasDisabled", normalized))
                    .remove(ingredientStatusKey("disabledCount", normalized))
                    .apply();
        }
        renderIngredientStatusUnknown();
    }

    /**
     * Key format shared by the read, write and clear paths; the three must stay the same.
     */
    private String ingredientStatusKey(String field, String stallId) {
        return field + "." + stallId;
    }

    private void renderIngredientStatusUnknown() {
        ingredientStatusDot.setTextColor(getColor(R.color.dashboard_secondary_text));
        ingredientStatusDot.setContentDescription(getString(R.string.ingredient_status_unknown));
        ingredientTile.setContentDescription(getString(R.string.ingredients_label) + ". "
                + ingredientStatusDot.getContentDescription());
    }

    private void showOrderHistory() {
        showOrderHistory(OrderHistoryController.TransactionType.ORDERS, false);
    }

    /**
     * Does nothing while history is already showing; a controller that is no longer showing is
     * dismissed before a new one replaces it.
     */
    private void showOrderHistory(OrderHistoryController.TransactionType initialType,
                                  boolean dismissAdminOnAuthenticationFailure) {
        if (orderHistoryController != null && orderHistoryController.isShowing()) return;
        if (orderHistoryController != null) orderHistoryController.dismiss();
        orderHistoryController = OrderHistoryController.show(this, hawkerAdminBaseUrl(), initialType,
                new OrderHistoryController.Listener() {
                    @Override
                    public void onOrderHistoryLoaded(AdminModels.OrderHistory history) {
                        if (history == null) return;
                        // reconcileOrderHistory reports whether stored state changed, and only
                        // then is the dashboard re-read and re-rendered.
                        if (stateStore.reconcileOrderHistory(history)) {
                            dashboardState = stateStore.snapshot();
                            renderOrderSummary(dashboardState);
                        }
                    }

                    @Override
                    public void onOrderHistoryAuthenticationRequired() {
                        if (runtimeService != null) runtimeService.clearAdminSession();
                        else stateStore.clearAdminSessionState();
                        // When history was opened from admin, an expired session also closes the
                        // admin screen.
                        if (dismissAdminOnAuthenticationFailure && adminController != null) {
                            adminController.dismiss();
                        }
                    }

                    @Override
                    public void onOrderHistoryPrintRequested(
                            AdminModels.OrderHistoryOrder order,
                            OrderHistoryPrintDocument printDocument,
                            OrderHistoryController.PrintResultCallback callback) {
                        // Reads the field once, so the null check and the call use the same
                        // service even if the binding changes in between.
                        MerchantRuntimeService service = runtimeService;
                        if (service == null) {
                            callback.onComplete(false, getString(
                                    R.string.order_history_print_service_unavailable));
                            return;
                        }
                        service.requestHistoryPrint(order, printDocument, callback::onComplete);
                    }

                    @Override
                    public void onHistoryReportPrintRequested(
                            HistoryReport report,
                            OrderHistoryController.PrintResultCallback callback) {
                        MerchantRuntimeService service = runtimeService;
                        if (service == null) {
                            callback.onComplete(false, getString(
                                    R.string.order_history_print_service_unavailable));
                            return;
                        }
                        service.requestHistoryReportPrint(report, callback::onComplete);
                    }

                    @Override
                    public void onOrderHistoryClosed() {
                        orderHistoryController = null;
                    }
                });
    }

    private String hawkerAdminBaseUrl() {
        return environmentStore.getConfiguration().adminBaseUrl;
    }

    /**
     * Any environment other than LOCAL gets the live badge text, background and colour.
     */
    private void renderEnvironmentBadge() {
        if (environmentBadge == null || environmentStore == null) return;
        HawkerEnvironmentStore.Environment environment = environmentStore.getEnvironment();
        boolean local = environment == HawkerEnvironmentStore.Environment.LOCAL;
        environmentBadge.setVisibility(View.VISIBLE);
        environmentBadge.setText(local
                ? R.string.admin_environment_local_badge
                : R.string.admin_environment_live_badge);
        environmentBadge.setBackgroundResource(local
                ? R.drawable.environment_local_badge : R.drawable.environment_live_badge);
        environmentBadge.setTextColor(getColor(
                local ? R.color.offline_text : R.color.status_online_text));
        environmentBadge.setContentDescription(getString(
                R.string.admin_environment_badge_description,
                environmentBadge.getText()));
    }

    /**
     * Once the tap gesture unlocks, it vibrates and offers the opposite environment: LOCAL targets
     * LIVE, any other environment targets LOCAL.
     */
    private void handleEnvironmentBadgeTap() {
        if (!environmentBadgeTapUnlock.registerTap(SystemClock.elapsedRealtime())) return;
        environmentBadge.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        HawkerEnvironmentStore.Environment current = environmentStore.getEnvironment();
        HawkerEnvironmentStore.Environment target = current
                == HawkerEnvironmentStore.Environment.LOCAL
                ? HawkerEnvironmentStore.Environment.LIVE
                : HawkerEnvironmentStore.Environment.LOCAL;
        showTechnicianPinPrompt(target);
    }

    /**
     * Stops early when the target is the current environment, when LOCAL is unavailable, when no
     * verifier exists or during a lockout; otherwise it asks for a four-digit numeric PIN with
     * autofill excluded on API 26 and later.
     */
    private void showTechnicianPinPrompt(HawkerEnvironmentStore.Environment target) {
        if (target == null || target == environmentStore.getEnvironment()) return;
        if (target == HawkerEnvironmentStore.Environment.LOCAL
                && !HawkerEnvironmentStore.isLocalAvailable()) {
            Toast.makeText(this, R.string.admin_environment_error, Toast.LENGTH_LONG).show();
            return;
        }
        if (technicianPinVerifier == null) return;
        long remaining = technicianPinVerifier.remainingLockoutMillis(System.currentTimeMillis());
        if (remaining > 0L) {
            showTechnicianLockout(remaining);
            return;
        }
        EditText pinInput = new EditText(this);
        pinInput.setHint(R.string.admin_technician_pin_hint);
        pinInput.setSingleLine(true);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pinInput.setPadding(32, 12, 32, 12);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pinInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.admin_technician_verification_title)
                .setMessage(getString(R.string.admin_technician_switch_message,
                        environmentLabel(target)))
                .setView(pinInput)
                .setNegativeButton(R.string.admin_environment_cancel, null)
                .setPositiveButton(R.string.admin_technician_verify, null)
                .create();
        // The Verify listener is installed after show on the button itself, replacing the
        // builder's null one, so a wrong PIN keeps the dialog open instead of closing it as a
        // builder button would.
        dialog.setOnShowListener(ignored -> {
            Button verify = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            verify.setOnClickListener(view -> {
                TechnicianPinVerifier.Result result =
                        technicianPinVerifier.verify(
                                pinInput.getText().toString(),
                                System.currentTimeMillis());
                if (result.status == TechnicianPinVerifier.Status.VERIFIED) {
                    // The field is cleared on every outcome so the entered PIN never stays in the
                    // view.
                    pinInput.setText("");
                    dialog.dismiss();
                    confirmEnvironmentSwitch(target);
                } else if (result.status == TechnicianPinVerifier.Status.LOCKED) {
                    pinInput.setText("");
                    dialog.dismiss();
                    showTechnicianLockout(result.remainingLockoutMillis);
                } else if (result.status
                        == TechnicianPinVerifier.Status.NOT_CONFIGURED) {
                    pinInput.setText("");
                    pinInput.setError(
                            getString(R.string.admin_technician_pin_not_configured));
                    // With no PIN configured, Verify stays disabled for the rest of this dialog.
                    verify.setEnabled(false);
                } else {
                    pinInput.setText("");
                    pinInput.setError(
                            getString(R.string.admin_technician_pin_incorrect));
                    pinInput.requestFocus();
                }
            });
            pinInput.requestFocus();
        });
        // Clearing again on dismiss also covers Cancel and Back.
        dialog.setOnDismissListener(ignored -> {
            pinInput.setText("");
            enterImmersiveMode(getWindow());
        });
        showImmersiveDialog(dialog);
    }

    /**
     * Remaining time is rounded up to whole minutes with a floor of one: 61 000 ms gives 2, and 0
     * ms gives 1.
     */
    private void showTechnicianLockout(long remainingMillis) {
        long minutes = Math.max(1L, (remainingMillis + 59_999L) / 60_000L);
        Toast.makeText(this,
                getString(R.string.admin_technician_pin_locked, minutes),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The switch is refused while any order, quote, in-flight response, preparing or ready order
     * or availability update is outstanding; the dialog shows the target's admin URL, plus a
     * warning when the target is LOCAL.
     */
    private void confirmEnvironmentSwitch(HawkerEnvironmentStore.Environment target) {
        if (hasActiveOperationalWork()) {
            Toast.makeText(this, R.string.admin_environment_active_work,
                    Toast.LENGTH_LONG).show();
            return;
        }
        String environmentName = environmentLabel(target);
        String message = getString(R.string.admin_environment_confirmation_message,
                environmentBaseUrl(target));
        if (target == HawkerEnvironmentStore.Environment.LOCAL) {
            message += "\n\n" + getString(R.string.admin_environment_local_warning);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.admin_environment_confirmation_title, environmentName))
                .setMessage(message)
                .setNegativeButton(R.string.admin_environment_cancel, null)
                .setPositiveButton(R.string.admin_environment_switch,
                        (ignored, which) -> applyEnvironmentSwitch(target))
                .create();
        dialog.setOnDismissListener(ignored -> enterImmersiveMode(getWindow()));
        showImmersiveDialog(dialog);
    }

    private String environmentLabel(HawkerEnvironmentStore.Environment environment) {
        return getString(environment == HawkerEnvironmentStore.Environment.LOCAL
                ? R.string.admin_environment_local
                : R.string.admin_environment_live);
    }

    private String environmentBaseUrl(HawkerEnvironmentStore.Environment environment) {
        return HawkerEnvironmentStore.configurationFor(environment).adminBaseUrl;
    }

    /**
     * True if any queue is non-empty, any response is in flight, any fulfilment count is positive
     * or an availability update is pending.
     */
    private boolean hasActiveOperationalWork() {
        return !pendingOrders.isEmpty()
                || !pendingQuotes.isEmpty()
                || decisionInFlight
                || quoteResponseInFlight
                || fulfilmentSummary.preparing > 0
                || fulfilmentSummary.ready > 0
                || (dashboardState != null && dashboardState.availabilityUpdatePending);
    }

    /**
     * Closes every dialog, tells the service to prepare, unbinds and stops it, then clears
     * operational data for both environments before storing the new one; the activity is recreated
     * whether or not that succeeded.
     */
    private void applyEnvironmentSwitch(HawkerEnvironmentStore.Environment target) {
        HawkerEnvironmentStore.Environment current = environmentStore.getEnvironment();
        if (adminController != null) {
            adminController.dismiss();
            adminController = null;
        }
        if (orderHistoryController != null) {
            orderHistoryController.dismiss();
            orderHistoryController = null;
        }
        dismissPendingOrderDialogs();
        if (payNowDialog != null) {
            payNowDialog.dismiss();
            payNowDialog = null;
        }
        if (runtimeBound && runtimeService != null) {
            runtimeService.prepareForEnvironmentSwitch();
            runtimeService.removeListener(this);
        }
        if (bindRequested) {
            unbindService(runtimeConnection);
            bindRequested = false;
        }
        runtimeBound = false;
        runtimeService = null;
        stopService(new Intent(this, MerchantRuntimeService.class));
        boolean clearedCurrent = EnvironmentScopedPreferences.clearOperationalData(this, current);
        // When switching to the current environment, the second clear is skipped and counted as
        // done.
        boolean clearedTarget = current == target
                || EnvironmentScopedPreferences.clearOperationalData(this, target);
        // setEnvironment is tried only after both clears succeed, so a failed clear leaves the old
        // environment selected.
        if (clearedCurrent && clearedTarget && environmentStore.setEnvironment(target)) {
            Toast.makeText(this, getString(R.string.admin_environment_changed,
                    environmentLabel(target)), Toast.LENGTH_LONG).show();
            recreate();
            return;
        }
        Toast.makeText(this, R.string.admin_environment_error, Toast.LENGTH_LONG).show();
        recreate();
    }

    /**
     * A printer in ERROR or DISCONNECTED gets a reconnect attempt, with a toast only when
     * reconnect reports it started; the admin screen opens either way.
     */
    private void handleMenuTap() {
        Z80BluetoothPrinter printer = ((Z80TestApplication) getApplication()).getBluetoothPrinter();
        Z80BluetoothPrinter.State state = printer.getState();
        if (state.phase == Z80BluetoothPrinter.Phase.ERROR
                || state.phase == Z80BluetoothPrinter.Phase.DISCONNECTED) {
            if (printer.reconnect()) {
                Toast.makeText(this, R.string.printer_recheck_started, Toast.LENGTH_SHORT).show();
            }
        }
        showStallAdmin();
    }

    /**
     * An unprovisioned device or missing state sends the tap to admin setup instead of
     * availability controls.
     */
    private void handleOnlineTileTap() {
        if (dashboardState == null || !dashboardState.provisioned) {
            showStallAdmin();
            return;
        }
        showAvailabilityControls();
    }

    /**
     * Offers the opposite of the confirmed state, not the requested one; going offline shows the
     * pending order and quote counts, and going online checks the heartbeat again at tap time
     * because dashboardState may have changed since the dialog opened.
     */
    private void showAvailabilityControls() {
        if (!requireRuntime() || dashboardState == null || dashboardState.merchantTogglePending) return;
        boolean confirmedOnline = dashboardState.confirmedMerchantEnabled;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.availability_controls)
                .setMessage(confirmedOnline
                        ? getString(pendingOrders.isEmpty() && pendingQuotes.isEmpty()
                                ? R.string.offline_confirm_no_work
                                : R.string.offline_confirm_with_work,
                        pendingOrders.size(), pendingQuotes.size())
                        : getString(R.string.status_offline))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(confirmedOnline ? R.string.go_offline : R.string.go_online,
                        (ignored, which) -> {
                            if (!confirmedOnline && !dashboardState.heartbeatHealthy) {
                                Toast.makeText(this, R.string.open_requires_connection,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            runtimeService.setMerchantEnabled(!confirmedOnline);
                        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(ignored -> enterImmersiveMode(getWindow()));
        showImmersiveDialog(dialog);
    }

    /**
     * Acts on the top order only; an order for a stall other than the dashboard's is refused with
     * the failure tone, and an order whose intent is already recorded is retried instead of
     * accepted again.
     */
    private void acceptTopOrder() {
        if (decisionInFlight || pendingOrders.isEmpty() || !requireRuntime()) return;
        MerchantRuntimeService.PendingDecision current = pendingOrders.get(0);
        if (!current.order.stallId.equals(dashboardState.stallId)) {
            Toast.makeText(this, R.string.order_action_failed, Toast.LENGTH_LONG).show();
            playFailureTone();
            return;
        }
        // decisionInFlight is cleared by a failure message, by a new top order or an empty queue
        // in renderTopOrder, or when the order dialogs close.
        decisionInFlight = true;
        acceptOrderButton.setEnabled(false);
        acceptOrderButton.setText(R.string.order_action_in_progress);
        if (current.intentRecorded) {
            runtimeService.retryOrderDecision(current.order.stallId, current.order.id);
        } else {
            runtimeService.acceptOrder(current.order.stallId, current.order.id);
        }
    }

    /**
     * A recorded response is resent without reading the input; otherwise the price must have at
     * most two decimals and lie within 0.01 to 10000.00, so "12.5" becomes 1250 minor units while
     * "12.345" or "abc" sets a field error.
     */
    private void submitTopQuotePrice() {
        if (quoteResponseInFlight || pendingQuotes.isEmpty() || !requireRuntime()) return;
        MerchantRuntimeService.PendingQuote quote = pendingQuotes.get(0);
        if (quote.intentRecorded) {
            quoteResponseInFlight = true;
            setHomeQuoteControls(false);
            runtimeService.retryQuoteResponse(quote.quote.stallId, quote.quote.id);
            return;
        }
        long minor;
        try {
            BigDecimal amount = new BigDecimal(quotePriceInput.getText().toString().trim());
            if (amount.scale() > 2
                    || amount.compareTo(new BigDecimal("0.01")) < 0
                    || amount.compareTo(new BigDecimal("10000.00")) > 0) {
                throw new ArithmeticException("Price is outside the supported range");
            }
            // The range check above leaves an exact whole number after shifting two places, so
            // UNNECESSARY and longValueExact do not throw here.
            minor = amount.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
        } catch (RuntimeException exception) {
            quotePriceInput.setError(getString(R.string.invalid_quote_price));
            return;
        }
        quoteResponseInFlight = true;
        setHomeQuoteControls(false);
        runtimeService.submitQuotePrice(quote.quote.stallId, quote.quote.id, minor);
    }

    /**
     * Declines the top quote with no input check and locks the home controls until the service
     * reports back.
     */
    private void declineTopQuote() {
        if (quoteResponseInFlight || pendingQuotes.isEmpty() || !requireRuntime()) return;
        MerchantRuntimeService.PendingQuote quote = pendingQuotes.get(0);
        quoteResponseInFlight = true;
        setHomeQuoteControls(false);
        runtimeService.declineQuote(quote.quote.stallId, quote.quote.id);
    }

    /**
     * Only disabling changes the send label; when re-enabled, renderTopQuote sets the right text.
     */
    private void setHomeQuoteControls(boolean enabled) {
        sendPriceButton.setEnabled(enabled);
        unavailableQuoteButton.setEnabled(enabled);
        quotePriceInput.setEnabled(enabled);
        if (!enabled) sendPriceButton.setText(R.string.quote_action_in_progress);
    }

    /**
     * Steps from the confirmed value, not the requested one, with 90 as the upper value also used
     * by the plus button; a step that changes nothing sends no request, and the requested value is
     * kept for retry.
     */
    private void changePrepBy(int deltaMinutes) {
        if (!requireRuntime() || dashboardState == null || dashboardState.prepTimeUpdatePending) return;
        int confirmed = dashboardState.confirmedPrepTimeMinutes;
        int requested = OperationsDashboardPolicy.steppedPrep(confirmed, deltaMinutes, 90);
        if (requested == confirmed) return;
        lastRequestedPrepMinutes = requested;
        runtimeService.setPrepTimeMinutes(requested);
    }

    /**
     * Resends the last requested value; renderActionQueue sets it to -1 once nothing is pending.
     */
    private void retryPrepUpdate() {
        if (!requireRuntime() || lastRequestedPrepMinutes < 0) return;
        runtimeService.setPrepTimeMinutes(lastRequestedPrepMinutes);
    }

    /**
     * Removes the loop first so changes to the lists never stack a second chain; with the screen
     * paused or both queues empty it also stops any playing tone.
     */
    private void restartUrgentToneLoop() {
        dashboardTickHandler.removeCallbacks(urgentToneTick);
        if (!resumed || (pendingOrders.isEmpty() && pendingQuotes.isEmpty())) {
            if (urgentTone != null) urgentTone.stopTone();
            return;
        }
        dashboardTickHandler.post(urgentToneTick);
    }

    private void playFailureTone() {
        if (urgentTone != null) {
            urgentTone.startTone(ToneGenerator.TONE_SUP_ERROR, 500);
        }
    }

    /**
     * Tapping the tile clears any suppression, so an order or quote the user cancelled earlier can
     * be reopened; orders come before quotes.
     */
    private void showPendingOrderFromTile() {
        if (pendingOrders.isEmpty()) {
            if (!pendingQuotes.isEmpty()) {
                suppressedPendingQuoteId = null;
                suppressedPendingQuoteCount = 0;
                maybeShowPendingQuote(true);
                return;
            }
            Toast.makeText(this, R.string.no_pending_actions, Toast.LENGTH_SHORT).show();
            return;
        }
        suppressedPendingOrderId = null;
        suppressedPendingCount = 0;
        maybeShowPendingOrder(true);
    }

    /**
     * Copies the list so later changes by the service cannot affect the shown queue; e.g.
     * suppressed with 2 pending, a new list of 3 lifts it while 2 or 1 keeps it.
     */
    private void applyPendingOrders(List<MerchantRuntimeService.PendingDecision> pendingDecisions) {
        ArrayList<MerchantRuntimeService.PendingDecision> orders = new ArrayList<>();
        if (pendingDecisions != null) orders.addAll(pendingDecisions);
        if (suppressedPendingOrderId != null && orders.size() > suppressedPendingCount) {
            // A new order arrived after the user hid the previous one.
            suppressedPendingOrderId = null;
            suppressedPendingCount = 0;
        }
        pendingOrders = Collections.unmodifiableList(orders);
        if (dashboardState != null) renderOrderSummary(dashboardState);
        restartUrgentToneLoop();
        // An open order dialog is refreshed for its order's new state, or closed if the order has
        // left the queue.
        if (pendingOrderDialog != null && pendingOrderDialog.isShowing()) {
            MerchantRuntimeService.PendingDecision current = findPendingOrder(displayedPendingOrderId);
            if (current != null) configurePendingDecisionControls(current);
            else pendingOrderDialog.dismiss();
        }
    }

    /**
     * Suppression is lifted when the suppressed quote is no longer pending or the list grew past
     * the size recorded at cancel.
     */
    private void applyPendingQuotes(List<MerchantRuntimeService.PendingQuote> quotes) {
        ArrayList<MerchantRuntimeService.PendingQuote> values = new ArrayList<>();
        if (quotes != null) values.addAll(quotes);
        boolean trackedQuoteStillPending = false;
        for (MerchantRuntimeService.PendingQuote quote : values) {
            trackedQuoteStillPending |= quote.quote.id.equals(suppressedPendingQuoteId);
        }
        if (suppressedPendingQuoteId != null
                && (!trackedQuoteStillPending || values.size() > suppressedPendingQuoteCount)) {
            suppressedPendingQuoteId = null;
            suppressedPendingQuoteCount = 0;
        }
        pendingQuotes = Collections.unmodifiableList(values);
        if (dashboardState != null) renderOrderSummary(dashboardState);
        restartUrgentToneLoop();
        if (pendingQuoteDialog != null && pendingQuoteDialog.isShowing()) {
            MerchantRuntimeService.PendingQuote current = findPendingQuote(displayedPendingQuoteId);
            if (current != null) configurePendingQuoteControls(current);
            else pendingQuoteDialog.dismiss();
        }
    }

    private MerchantRuntimeService.PendingQuote findPendingQuote(String quoteId) {
        if (quoteId == null) return null;
        for (MerchantRuntimeService.PendingQuote quote : pendingQuotes) {
            if (quoteId.equals(quote.quote.id)) return quote;
        }
        return null;
    }

    /**
     * Never stacks over another dialog or the admin or history screens; while orders are pending a
     * quote is shown only when the call is not user-requested and the top order is the suppressed
     * one.
     */
    private void maybeShowPendingQuote(boolean userRequested) {
        if (!resumed || isFinishing() || isDestroyed() || pendingQuotes.isEmpty()) return;
        if (pendingQuoteDialog != null && pendingQuoteDialog.isShowing()) return;
        if (pendingOrderDialog != null && pendingOrderDialog.isShowing()) return;
        if (payNowDialog != null && payNowDialog.isShowing()) return;
        if (adminController != null && adminController.isShowing()) return;
        if (orderHistoryController != null && orderHistoryController.isShowing()) return;
        if (!pendingOrders.isEmpty()
                && (userRequested || !pendingOrders.get(0).order.id.equals(suppressedPendingOrderId))) {
            return;
        }
        MerchantRuntimeService.PendingQuote quote = pendingQuotes.get(0);
        // On a non-user call, a quote the user cancelled stays hidden.
        if (!userRequested && quote.quote.id.equals(suppressedPendingQuoteId)) return;
        showPendingQuote(quote);
    }

    /**
     * Builds the quote dialog; its buttons get real listeners in configurePendingQuoteControls
     * after show, because AlertDialog creates its buttons only then.
     */
    private void showPendingQuote(MerchantRuntimeService.PendingQuote pendingQuote) {
        if (!requireRuntime()) return;
        QuoteModels.QuoteRequest request = pendingQuote.quote;
        View content = getLayoutInflater().inflate(R.layout.dialog_pending_quote, null, false);
        TextView productText = content.findViewById(R.id.pendingQuoteProduct);
        TextView customerText = content.findViewById(R.id.pendingQuoteCustomer);
        TextView quantityText = content.findViewById(R.id.pendingQuoteQuantity);
        pendingQuoteDeadlineText = content.findViewById(R.id.pendingQuoteDeadline);
        pendingQuotePriceInput = content.findViewById(R.id.pendingQuotePriceInput);
        pendingQuoteStatusText = content.findViewById(R.id.pendingQuoteStatus);
        ScrollView quoteScroll = content.findViewById(R.id.pendingQuoteScroll);
        keepQuotePriceAboveKeyboard(quoteScroll, pendingQuotePriceInput);
        productText.setText(request.product.name);
        customerText.setText(getString(R.string.quote_customer_line, request.customerName));
        quantityText.setText(getString(R.string.quote_quantity_line, request.quantity));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_quote_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.quote_send_price, null)
                .create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Set before show so the OnShowListener's configuration sees this quote id and an unlocked
        // state.
        displayedPendingQuoteId = request.id;
        quoteResponseInFlight = false;
        dialog.setOnShowListener(ignored -> {
            configurePendingQuoteControls(pendingQuote);
            quoteDeadlineHandler.removeCallbacks(quoteDeadlineTick);
            quoteDeadlineHandler.post(quoteDeadlineTick);
            enterImmersiveMode(dialog.getWindow());
        });
        // Cancelling, via Back or the cancel button, records the suppression; a plain dismiss does
        // not.
        dialog.setOnCancelListener(ignored -> {
            suppressedPendingQuoteId = request.id;
            suppressedPendingQuoteCount = pendingQuotes.size();
        });
        dialog.setOnDismissListener(ignored -> {
            quoteDeadlineHandler.removeCallbacks(quoteDeadlineTick);
            // State is cleared only if this dialog is still the current one, so a late dismiss of
            // a replaced dialog cannot wipe its successor.
            if (pendingQuoteDialog == dialog) {
                pendingQuoteDialog = null;
                pendingQuoteDeadlineText = null;
                pendingQuoteStatusText = null;
                pendingQuotePriceInput = null;
                displayedPendingQuoteId = null;
                quoteResponseInFlight = false;
            }
            enterImmersiveMode(getWindow());
        });
        pendingQuoteDialog = dialog;
        showImmersiveDialog(dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            // Fill the window so the scroll view and keyboard padding keep the controls reachable.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.dashboard_background);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Fit the price editor above the keyboard. Android 11+ uses the IME insets;
     * older releases treat a large reduction in the visible window frame as an
     * open keyboard.
     */
    private void keepQuotePriceAboveKeyboard(ScrollView scroll, EditText priceInput) {
        // Focus waits 150 ms before scrolling, giving the keyboard time to change the layout
        // first.
        View.OnFocusChangeListener revealOnFocus = (field, hasFocus) -> {
            if (hasFocus) scroll.postDelayed(() -> revealQuoteField(
                    scroll, field), 150L);
        };
        priceInput.setOnFocusChangeListener(revealOnFocus);

        // The original paddings are captured once, so each adjustment adds to the base instead of
        // piling onto earlier ones.
        final int basePaddingLeft = scroll.getPaddingLeft();
        final int basePaddingTop = scroll.getPaddingTop();
        final int basePaddingRight = scroll.getPaddingRight();
        final int basePaddingBottom = scroll.getPaddingBottom();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            View root = scroll.getRootView();
            final ViewTreeObserver.OnGlobalLayoutListener layout = () -> {
                Rect visibleFrame = new Rect();
                root.getWindowVisibleDisplayFrame(visibleFrame);
                // With a 1000 px root whose visible frame ends at 600, 400 px is hidden; that is
                // above the 150 px threshold, so the keyboard counts as open and bottom padding
                // grows by 400.
                int hiddenBottom = Math.max(0, root.getHeight() - visibleFrame.bottom);
                boolean keyboardVisible = hiddenBottom > root.getHeight() * 0.15f;
                int targetPadding = basePaddingBottom
                        + (keyboardVisible ? hiddenBottom : 0);
                if (scroll.getPaddingBottom() != targetPadding) {
                    scroll.setPadding(basePaddingLeft, basePaddingTop,
                            basePaddingRight, targetPadding);
                }
                if (keyboardVisible && priceInput.hasFocus()) {
                    scroll.post(() -> revealQuoteField(scroll, priceInput));
                }
            };
            root.getViewTreeObserver().addOnGlobalLayoutListener(layout);
            // The global layout listener sits on the root's observer, so it is removed when the
            // scroll view detaches to avoid outliving the dialog.
            scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) { }

                @Override public void onViewDetachedFromWindow(View view) {
                    ViewTreeObserver observer = root.getViewTreeObserver();
                    if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layout);
                    scroll.removeOnAttachStateChangeListener(this);
                }
            });
            return;
        }

        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            int keyboardBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            int navigationBottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
            // Padding covers whichever is taller, the keyboard or the navigation bar, so the field
            // clears both.
            int targetPadding = basePaddingBottom + Math.max(keyboardBottom, navigationBottom);
            boolean paddingChanged = view.getPaddingBottom() != targetPadding;
            if (paddingChanged) {
                view.setPadding(basePaddingLeft, basePaddingTop,
                        basePaddingRight, targetPadding);
            }
            // Scrolls only when the padding actually changed while the keyboard is visible, which
            // avoids scrolling on every inset pass.
            if (paddingChanged && insets.isVisible(WindowInsets.Type.ime())
                    && priceInput.hasFocus()) {
                view.post(() -> revealQuoteField(scroll, priceInput));
            }
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Requests an inset pass at once so the padding is right before the first keyboard change.
        scroll.requestApplyInsets();
    }

    /**
     * Keeps a 12 dp margin around the field and scrolls the shortest distance; e.g. a visible
     * bottom of 800 and a field bottom plus margin of 850 scrolls down 50.
     */
    private void revealQuoteField(ScrollView scroll, View field) {
        if (!field.hasFocus() || field.getWindowToken() == null) return;
        int[] scrollLocation = new int[2];
        int[] fieldLocation = new int[2];
        scroll.getLocationInWindow(scrollLocation);
        field.getLocationInWindow(fieldLocation);
        int keyboardMargin = Math.round(12 * getResources().getDisplayMetrics().density);
        int visibleTop = scrollLocation[1] + scroll.getPaddingTop();
        int visibleBottom = scrollLocation[1] + scroll.getHeight() - scroll.getPaddingBottom();
        int fieldTop = fieldLocation[1] - keyboardMargin;
        int fieldBottom = fieldLocation[1] + field.getHeight() + keyboardMargin;
        if (fieldBottom > visibleBottom) {
            scroll.smoothScrollBy(0, fieldBottom - visibleBottom);
        } else if (fieldTop < visibleTop) {
            scroll.smoothScrollBy(0, fieldTop - visibleTop);
        }
    }

    /**
     * A new quote gets editable price and send controls, disabled after expiry; a recorded
     * response shows the saved price locked, with send turned into a resend.
     */
    private void configurePendingQuoteControls(MerchantRuntimeService.PendingQuote pendingQuote) {
        AlertDialog dialog = pendingQuoteDialog;
        if (dialog == null || !dialog.isShowing()
                || pendingQuote == null || pendingQuotePriceInput == null) return;
        Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setText(R.string.cancel);
        // The cancel button calls cancel rather than the default dismiss, so the cancel listener
        // records suppression for this quote.
        cancelButton.setOnClickListener(view -> dialog.cancel());
        cancelButton.setEnabled(!quoteResponseInFlight);

        if (!pendingQuote.intentRecorded) {
            dialog.setTitle(R.string.new_quote_title);
            sendButton.setText(R.string.quote_send_price);
            sendButton.setOnClickListener(view -> submitQuotePrice(pendingQuote));
            boolean expired = pendingQuote.quote.isExpiredAt(System.currentTimeMillis());
            sendButton.setEnabled(!quoteResponseInFlight && !expired);
            pendingQuotePriceInput.setEnabled(!quoteResponseInFlight && !expired);
            if (!quoteResponseInFlight && pendingQuoteStatusText != null) {
                pendingQuoteStatusText.setText(getResources().getQuantityString(
                        R.plurals.pending_quote_queue_count, pendingQuotes.size(),
                        pendingQuotes.size()));
            }
            updateQuoteDeadline(pendingQuote);
            return;
        }

        dialog.setTitle(pendingQuote.terminalFailure
                ? R.string.quote_response_attention_title
                : R.string.quote_response_saved_title);
        // The saved amount is shown as recorded, e.g. 1250 minor units as "12.50".
        pendingQuotePriceInput.setText(formatQuoteAmount(pendingQuote.priceAmountMinor));
        pendingQuotePriceInput.setEnabled(false);
        sendButton.setText(R.string.quote_retry_send);
        sendButton.setOnClickListener(view -> retryQuoteResponse(pendingQuote));
        sendButton.setEnabled(!quoteResponseInFlight);
        if (!quoteResponseInFlight && pendingQuoteStatusText != null) {
            if (pendingQuote.terminalFailure) {
                // An empty or null server message falls back to the generic rejected text, while
                // the status code is still shown.
                String reason = pendingQuote.terminalMessage == null
                        || pendingQuote.terminalMessage.isEmpty()
                        ? getString(R.string.quote_response_server_rejected)
                        : pendingQuote.terminalMessage;
                pendingQuoteStatusText.setText(getString(
                        R.string.quote_response_terminal_detail,
                        formatQuoteAmount(pendingQuote.priceAmountMinor),
                        pendingQuote.terminalStatusCode,
                        reason));
            } else {
                pendingQuoteStatusText.setText(getString(
                        R.string.quote_response_retrying_detail,
                        formatQuoteAmount(pendingQuote.priceAmountMinor)));
            }
        }
        updateQuoteDeadline(pendingQuote);
    }

    /**
     * Uses the same price rules as the home card but reads the dialog's own field.
     */
    private void submitQuotePrice(MerchantRuntimeService.PendingQuote pendingQuote) {
        if (quoteResponseInFlight || runtimeService == null || pendingQuotePriceInput == null) return;
        long amountMinor;
        try {
            String text = pendingQuotePriceInput.getText().toString().trim();
            BigDecimal amount = new BigDecimal(text);
            if (amount.scale() > 2
                    || amount.compareTo(new BigDecimal("0.01")) < 0
                    || amount.compareTo(new BigDecimal("10000.00")) > 0) {
                throw new ArithmeticException("Price is outside the supported range");
            }
            amountMinor = amount
                    .movePointRight(2)
                    .setScale(0, RoundingMode.UNNECESSARY)
                    .longValueExact();
        } catch (RuntimeException exception) {
            pendingQuotePriceInput.setError(getString(R.string.invalid_quote_price));
            return;
        }
        quoteResponseInFlight = true;
        setPendingQuoteControls(false, getString(R.string.quote_action_in_progress));
        runtimeService.submitQuotePrice(pendingQuote.quote.stallId,
                pendingQuote.quote.id, amountMinor);
    }

    private void retryQuoteResponse(MerchantRuntimeService.PendingQuote pendingQuote) {
        // Only a quote whose response is already recorded can be resent.
        if (quoteResponseInFlight || runtimeService == null || !pendingQuote.intentRecorded) return;
        quoteResponseInFlight = true;
        setPendingQuoteControls(false, getString(R.string.quote_action_in_progress));
        runtimeService.retryQuoteResponse(pendingQuote.quote.stallId, pendingQuote.quote.id);
    }

    /**
     * Enables or disables every dialog control together and shows a status only when one is given.
     */
    private void setPendingQuoteControls(boolean enabled, String status) {
        if (pendingQuoteDialog == null || !pendingQuoteDialog.isShowing()) return;
        Button sendButton = pendingQuoteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = pendingQuoteDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (sendButton != null) sendButton.setEnabled(enabled);
        if (cancelButton != null) cancelButton.setEnabled(enabled);
        if (pendingQuotePriceInput != null) pendingQuotePriceInput.setEnabled(enabled);
        if (status != null && pendingQuoteStatusText != null) {
            pendingQuoteStatusText.setText(status);
        }
    }

    /**
     * After the deadline, only an unrecorded quote loses its send control; a recorded response can
     * still be resent.
     */
    private void updateQuoteDeadline(MerchantRuntimeService.PendingQuote pendingQuote) {
        if (pendingQuoteDeadlineText == null || pendingQuote == null) return;
        long remaining = pendingQuote.quote.merchantRespondByEpochMs - System.currentTimeMillis();
        if (remaining <= 0L) {
            pendingQuoteDeadlineText.setText(R.string.quote_deadline_expired);
            if (!pendingQuote.intentRecorded
                    && pendingQuoteDialog != null && pendingQuoteDialog.isShowing()) {
                Button sendButton = pendingQuoteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (sendButton != null) sendButton.setEnabled(false);
                if (pendingQuotePriceInput != null) pendingQuotePriceInput.setEnabled(false);
            }
            return;
        }
        pendingQuoteDeadlineText.setText(getString(R.string.quote_deadline_remaining,
                formatRemainingClock(remaining)));
    }

    /**
     * Reads the value as hundredths, so 1250 gives "12.50" and 5 gives "0.05".
     */
    private String formatQuoteAmount(long amountMinor) {
        return BigDecimal.valueOf(amountMinor, 2).setScale(2).toPlainString();
    }

    private MerchantRuntimeService.PendingDecision findPendingOrder(String orderId) {
        if (orderId == null) return null;
        for (MerchantRuntimeService.PendingDecision pendingOrder : pendingOrders) {
            if (orderId.equals(pendingOrder.order.id)) return pendingOrder;
        }
        return null;
    }

    /**
     * Same stacking rules as for quotes; with no orders, or with a suppressed top order on a
     * non-user call, it falls through to the quote path.
     */
    private void maybeShowPendingOrder(boolean userRequested) {
        if (!resumed || isFinishing() || isDestroyed()) return;
        if (pendingOrderDialog != null && pendingOrderDialog.isShowing()) return;
        if (pendingQuoteDialog != null && pendingQuoteDialog.isShowing()) return;
        if (payNowDialog != null && payNowDialog.isShowing()) return;
        if (adminController != null && adminController.isShowing()) return;
        if (orderHistoryController != null && orderHistoryController.isShowing()) return;
        if (pendingOrders.isEmpty()) {
            maybeShowPendingQuote(userRequested);
            return;
        }

        MerchantRuntimeService.PendingDecision pendingDecision = pendingOrders.get(0);
        if (!userRequested && pendingDecision.order.id.equals(suppressedPendingOrderId)) {
            maybeShowPendingQuote(false);
            return;
        }
        showPendingOrder(pendingDecision);
    }

    /**
     * Builds the full-screen order dialog; as with quotes, its buttons are wired after show, and
     * cancel or dismiss manage suppression and shared state.
     */
    private void showPendingOrder(MerchantRuntimeService.PendingDecision pendingDecision) {
        if (!requireRuntime()) return;
        OrderModels.PaidOrder order = pendingDecision.order;
        View content = getLayoutInflater().inflate(R.layout.dialog_pending_order, null, false);
        TextView numberText = content.findViewById(R.id.pendingOrderNumber);
        TextView collectionText = content.findViewById(R.id.pendingOrderCollection);
        TextView itemsText = content.findViewById(R.id.pendingOrderItems);
        pendingOrderQueueText = content.findViewById(R.id.pendingOrderQueueCount);
        pendingOrderDeadlineText = content.findViewById(R.id.pendingOrderDecisionDeadline);
        numberText.setText(order.displayNumber);
        collectionText.setText(formatCollectionTime(order.collectionAt));
        itemsText.setText(formatPendingItems(order));
        updatePendingQueueText();

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.new_order_title)
                .setView(content)
                .setNegativeButton(R.string.reject_order, null)
                .setPositiveButton(R.string.accept_order, null)
                .create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Set before show so the first configuration and deadline tick find this order.
        displayedPendingOrderId = order.id;
        decisionInFlight = false;
        dialog.setOnShowListener(ignored -> {
            configurePendingDecisionControls(pendingDecision);
            orderDeadlineHandler.removeCallbacks(orderDeadlineTick);
            orderDeadlineHandler.post(orderDeadlineTick);
            enterImmersiveMode(dialog.getWindow());
        });
        dialog.setOnCancelListener(ignored -> {
            suppressedPendingOrderId = order.id;
            suppressedPendingCount = pendingOrders.size();
        });
        dialog.setOnDismissListener(ignored -> {
            orderDeadlineHandler.removeCallbacks(orderDeadlineTick);
            // A reject-reason dialog still open above is closed with its parent.
            if (rejectReasonDialog != null && rejectReasonDialog.isShowing()) rejectReasonDialog.dismiss();
            rejectReasonDialog = null;
            if (pendingOrderDialog == dialog) {
                pendingOrderDialog = null;
                pendingOrderQueueText = null;
                pendingOrderDeadlineText = null;
                displayedPendingOrderId = null;
                decisionInFlight = false;
            }
            enterImmersiveMode(getWindow());
        });
        pendingOrderDialog = dialog;
        showImmersiveDialog(dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.dashboard_background);
        }
    }

    /**
     * A new order gets Accept and Reject, disabled after the decision deadline; a recorded
     * decision turns the positive button into a retry of that same decision, and the negative one
     * into choose-again when allowed or a plain close.
     */
    private void configurePendingDecisionControls(MerchantRuntimeService.PendingDecision pendingDecision) {
        AlertDialog dialog = pendingOrderDialog;
        if (dialog == null || !dialog.isShowing() || pendingDecision == null) return;
        Button acceptButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button rejectButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (!pendingDecision.intentRecorded) {
            dialog.setTitle(R.string.new_order_title);
            acceptButton.setText(R.string.accept_order);
            acceptButton.setOnClickListener(view -> submitOrderDecision(
                    pendingDecision.order, true, null));
            rejectButton.setText(R.string.reject_order);
            rejectButton.setOnClickListener(view -> showRejectReasonDialog(pendingDecision.order));
            boolean expired = pendingDecision.order.isDecisionExpiredAt(
                    System.currentTimeMillis());
            acceptButton.setEnabled(!decisionInFlight && !expired);
            rejectButton.setEnabled(!decisionInFlight && !expired);
            // The queue count is left alone while a request is in flight, so the in-progress text
            // stays visible.
            if (!decisionInFlight) updatePendingQueueText();
            updateOrderDecisionDeadline(pendingDecision);
            return;
        }

        dialog.setTitle(pendingDecision.terminalFailure
                ? R.string.order_decision_attention_title
                : R.string.order_decision_saved_title);
        acceptButton.setText(pendingDecision.intentAccepted
                ? R.string.retry_accept_order
                : R.string.retry_reject_order);
        acceptButton.setOnClickListener(view -> retryOrderDecision(pendingDecision));
        rejectButton.setText(pendingDecision.canChooseAgain
                ? R.string.choose_decision_again
                : R.string.cancel);
        rejectButton.setOnClickListener(view -> {
            if (pendingDecision.canChooseAgain) {
                chooseOrderDecisionAgain(pendingDecision);
            } else {
                dialog.dismiss();
            }
        });
        acceptButton.setEnabled(!decisionInFlight);
        rejectButton.setEnabled(!decisionInFlight);
        if (!decisionInFlight && pendingOrderQueueText != null) {
            String action = getString(pendingDecision.intentAccepted
                    ? R.string.decision_action_accept
                    : R.string.decision_action_reject);
            if (pendingDecision.terminalFailure) {
                String message = pendingDecision.terminalMessage.isEmpty()
                        ? getString(R.string.order_decision_server_rejected)
                        : pendingDecision.terminalMessage;
                // The validation detail is used when the decision can still be changed, and the
                // terminal detail otherwise.
                pendingOrderQueueText.setText(getString(
                        pendingDecision.canChooseAgain
                                ? R.string.order_decision_validation_detail
                                : R.string.order_decision_terminal_detail,
                        action, pendingDecision.terminalStatusCode, message));
            } else {
                pendingOrderQueueText.setText(getString(R.string.order_decision_retrying_detail, action));
            }
        }
        updateOrderDecisionDeadline(pendingDecision);
    }

    /**
     * At most one reason dialog is open; with no configured reasons the defaults are used, and
     * confirm stays disabled until a reason is picked.
     */
    private void showRejectReasonDialog(OrderModels.PaidOrder order) {
        if (decisionInFlight || rejectReasonDialog != null) return;
        List<String> configuredReasons = operationalSettings.rejectReasons;
        if (configuredReasons == null || configuredReasons.isEmpty()) {
            configuredReasons = AdminModels.StallSettings.defaults().rejectReasons;
        }
        final ArrayList<String> reasons = new ArrayList<>(configuredReasons);
        String[] labels = new String[reasons.size()];
        for (int i = 0; i < reasons.size(); i++) {
            labels[i] = localizedRejectReason(reasons.get(i));
        }
        // A one-element array holds the choice because lambdas can only capture effectively final
        // locals.
        final int[] selected = {-1};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.reject_order_title)
                .setSingleChoiceItems(labels, -1, (ignored, which) -> {
                    selected[0] = which;
                    if (rejectReasonDialog != null) {
                        rejectReasonDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.reject_order, null)
                .create();
        rejectReasonDialog = dialog;
        dialog.setOnShowListener(ignored -> {
            Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setEnabled(false);
            // Installed after show, so tapping with no choice does nothing instead of closing the
            // dialog.
            confirm.setOnClickListener(view -> {
                if (selected[0] < 0) return;
                // The stored reason string is submitted, not its translated label.
                String reason = reasons.get(selected[0]);
                dialog.dismiss();
                submitOrderDecision(order, false, reason);
            });
            enterImmersiveMode(dialog.getWindow());
        });
        dialog.setOnDismissListener(ignored -> {
            if (rejectReasonDialog == dialog) rejectReasonDialog = null;
            if (pendingOrderDialog != null && pendingOrderDialog.isShowing()) {
                enterImmersiveMode(pendingOrderDialog.getWindow());
            } else {
                enterImmersiveMode(getWindow());
            }
        });
        showImmersiveDialog(dialog);
    }

    /**
     * Two stored English reasons are shown through translated strings; any other reason is
     * displayed as stored.
     */
    private String localizedRejectReason(String reason) {
        if ("Run out of ingredients".equals(reason)) return getString(R.string.reject_reason_ingredients);
        if ("Close Earlier".equals(reason)) return getString(R.string.reject_reason_close_earlier);
        return reason;
    }

    /**
     * Locks the dialog and sends the decision; the lock stays until the service's message or a
     * queue change releases it.
     */
    private void submitOrderDecision(OrderModels.PaidOrder order,
                                     boolean accept, String rejectReason) {
        if (decisionInFlight || runtimeService == null) return;
        decisionInFlight = true;
        setPendingDecisionControls(false, getString(R.string.order_action_in_progress));
        if (accept) {
            runtimeService.acceptOrder(order.stallId, order.id);
        } else {
            runtimeService.rejectOrder(order.stallId, order.id, rejectReason);
        }
    }

    private void retryOrderDecision(MerchantRuntimeService.PendingDecision pendingDecision) {
        if (decisionInFlight || runtimeService == null || !pendingDecision.intentRecorded) return;
        decisionInFlight = true;
        setPendingDecisionControls(false, getString(R.string.order_action_in_progress));
        runtimeService.retryOrderDecision(pendingDecision.order.stallId, pendingDecision.order.id);
    }

    private void chooseOrderDecisionAgain(
            MerchantRuntimeService.PendingDecision pendingDecision) {
        // Choose-again is allowed only for a recorded decision the service marks as changeable.
        if (decisionInFlight || runtimeService == null || !pendingDecision.intentRecorded
                || !pendingDecision.canChooseAgain) return;
        decisionInFlight = true;
        setPendingDecisionControls(false, getString(R.string.order_action_in_progress));
        runtimeService.chooseOrderDecisionAgain(
                pendingDecision.order.stallId, pendingDecision.order.id);
    }

    /**
     * With a message the queue line shows it; with none the controls are rebuilt from the order's
     * current state, or the queue count is shown if that order is gone.
     */
    private void setPendingDecisionControls(boolean enabled, String message) {
        if (pendingOrderDialog == null || !pendingOrderDialog.isShowing()) return;
        Button acceptButton = pendingOrderDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button rejectButton = pendingOrderDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (acceptButton != null) acceptButton.setEnabled(enabled);
        if (rejectButton != null) rejectButton.setEnabled(enabled);
        if (message != null && pendingOrderQueueText != null) pendingOrderQueueText.setText(message);
        else {
            MerchantRuntimeService.PendingDecision pendingDecision = findPendingOrder(displayedPendingOrderId);
            if (pendingDecision != null) configurePendingDecisionControls(pendingDecision);
            else updatePendingQueueText();
        }
    }

    /**
     * Plural text from the current queue size.
     */
    private void updatePendingQueueText() {
        if (pendingOrderQueueText == null) return;
        int count = pendingOrders.size();
        pendingOrderQueueText.setText(getResources().getQuantityString(
                R.plurals.pending_order_queue_count, count, count));
    }

    /**
     * Hides the countdown for orders with no decision deadline; after expiry it disables both
     * buttons for an unrecorded decision only.
     */
    private void updateOrderDecisionDeadline(
            MerchantRuntimeService.PendingDecision pendingDecision) {
        if (pendingOrderDeadlineText == null || pendingDecision == null) return;
        if (!pendingDecision.order.hasDecisionDeadline()) {
            pendingOrderDeadlineText.setVisibility(View.GONE);
            return;
        }
        pendingOrderDeadlineText.setVisibility(View.VISIBLE);
        long remaining = pendingDecision.order.decisionExpiresAtEpochMs
                - System.currentTimeMillis();
        if (remaining <= 0L) {
            pendingOrderDeadlineText.setText(R.string.order_decision_deadline_expired);
            if (!pendingDecision.intentRecorded
                    && pendingOrderDialog != null && pendingOrderDialog.isShowing()) {
                Button acceptButton = pendingOrderDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button rejectButton = pendingOrderDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (acceptButton != null) acceptButton.setEnabled(false);
                if (rejectButton != null) rejectButton.setEnabled(false);
            }
            return;
        }
        pendingOrderDeadlineText.setText(getString(
                R.string.order_decision_deadline_remaining, formatRemainingClock(remaining)));
    }

    /**
     * Rounds up to whole seconds, so 61 001 ms shows "1:02" and any negative value shows "0:00".
     */
    private String formatRemainingClock(long millis) {
        long totalSeconds = (Math.max(0L, millis) + 999L) / 1_000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    /**
     * One line per item, with its options and note indented beneath; the order note follows after
     * a blank line.
     */
    private String formatPendingItems(OrderModels.PaidOrder order) {
        StringBuilder builder = new StringBuilder();
        for (OrderModels.OrderItem item : order.items) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(getString(R.string.pending_item_line, item.quantity, item.name));
            for (String option : item.options) {
                builder.append('\n').append("  ").append(getString(R.string.pending_option_line, option));
            }
            if (item.itemNote != null) {
                builder.append('\n').append("  ").append(
                        getString(R.string.pending_item_note, item.itemNote));
            }
        }
        if (order.orderNote != null) {
            builder.append("\n\n").append(getString(R.string.pending_order_note, order.orderNote));
        }
        return builder.toString();
    }

    /**
     * Blank means as soon as possible, and a value that cannot be parsed is shown as received.
     */
    private String formatCollectionTime(String collectionAt) {
        if (collectionAt == null || collectionAt.trim().isEmpty()) {
            return getString(R.string.order_collection_asap);
        }
        Date parsed = parseIsoTimestamp(collectionAt.trim());
        if (parsed == null) return getString(R.string.order_collection_time, collectionAt.trim());
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM, h:mm a", Locale.getDefault());
        return getString(R.string.order_collection_time, formatter.format(parsed));
    }

    /**
     * Turns a "+08:00" style offset into "+0800" for SimpleDateFormat's Z, then tries strict
     * patterns in turn and accepts one only if it consumes the whole string; a trailing Z is read
     * as UTC, and a value without any zone as device local time.
     */
    private Date parseIsoTimestamp(String value) {
        String normalised = normalizeIsoFraction(value);
        if (normalised.length() >= 6) {
            char sign = normalised.charAt(normalised.length() - 6);
            int colon = normalised.length() - 3;
            if ((sign == '+' || sign == '-') && normalised.charAt(colon) == ':') {
                normalised = normalised.substring(0, colon) + normalised.substring(colon + 1);
            }
        }
        String[] patterns = normalised.endsWith("Z")
                ? new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}
                : new String[]{
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                        "yyyy-MM-dd'T'HH:mm:ssZ",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        "yyyy-MM-dd'T'HH:mm:ss"
                };
        for (String pattern : patterns) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setLenient(false);
            if (normalised.endsWith("Z")) formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = formatter.parse(normalised, position);
            if (parsed != null && position.getIndex() == normalised.length()) return parsed;
        }
        return null;
    }

    /**
     * Trims fractional seconds to three digits, e.g. ".123456+08:00" becomes ".123+08:00"; three
     * or fewer digits are left unchanged, and the search starts after the dot so date hyphens
     * never match.
     */
    private String normalizeIsoFraction(String value) {
        int dot = value.indexOf('.');
        if (dot < 0) return value;
        int suffixStart = value.length();
        for (int i = dot + 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == 'Z' || c == '+' || c == '-') {
                suffixStart = i;
                break;
            }
        }
        if (suffixStart - dot - 1 <= 3) return value;
        return value.substring(0, dot + 4) + value.substring(suffixStart);
    }

    /**
     * Resets both dialogs' shared state and in-flight flags directly, without waiting for the
     * dismiss listeners, whose same-dialog check then finds nothing to clear.
     */
    private void dismissPendingOrderDialogs() {
        orderDeadlineHandler.removeCallbacks(orderDeadlineTick);
        quoteDeadlineHandler.removeCallbacks(quoteDeadlineTick);
        if (rejectReasonDialog != null) {
            rejectReasonDialog.dismiss();
            rejectReasonDialog = null;
        }
        if (pendingOrderDialog != null) {
            pendingOrderDialog.dismiss();
            pendingOrderDialog = null;
        }
        pendingOrderQueueText = null;
        pendingOrderDeadlineText = null;
        displayedPendingOrderId = null;
        decisionInFlight = false;
        if (pendingQuoteDialog != null) {
            pendingQuoteDialog.dismiss();
            pendingQuoteDialog = null;
        }
        pendingQuoteDeadlineText = null;
        pendingQuoteStatusText = null;
        pendingQuotePriceInput = null;
        displayedPendingQuoteId = null;
        quoteResponseInFlight = false;
    }

    /**
     * Offers fixed choices of 10, 20, 30, 40 and 60 minutes, tinting the one equal to the
     * requested prep time; "more" swaps to the custom entry dialog.
     */
    private void showWaitTimeDialog() {
        if (!requireRuntime()) return;
        View picker = getLayoutInflater().inflate(R.layout.dialog_wait_time, null, false);
        int[] values = {10, 20, 30, 40, 60};
        int[] ids = {R.id.wait10Button, R.id.wait20Button, R.id.wait30Button,
                R.id.wait40Button, R.id.wait60Button};
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.wait_dialog_title)
                .setView(picker)
                .setNegativeButton(R.string.cancel, null)
                .create();
        for (int i = 0; i < ids.length; i++) {
            Button button = picker.findViewById(ids[i]);
            int minutes = values[i];
            button.setContentDescription(getResources().getQuantityString(
                    R.plurals.minutes_choice, minutes, minutes));
            if (minutes == dashboardState.prepTimeMinutes) {
                button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.wait_selected)));
            }
            button.setOnClickListener(view -> {
                runtimeService.setPrepTimeMinutes(minutes);
                waitTimeTile.announceForAccessibility(getResources().getQuantityString(
                        R.plurals.wait_time_accessibility, minutes, minutes));
                dialog.dismiss();
            });
        }
        picker.findViewById(R.id.waitMoreButton).setOnClickListener(view -> {
            dialog.dismiss();
            showCustomWaitTimeDialog();
        });
        dialog.setOnDismissListener(ignored -> enterImmersiveMode(getWindow()));
        showImmersiveDialog(dialog);
    }

    /**
     * Prefilled with the current requested minutes, limited to three digits, with the text
     * selected so typing replaces it.
     */
    private void showCustomWaitTimeDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        input.setHint(R.string.minutes_hint);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setText(String.valueOf(dashboardState.prepTimeMinutes));
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, input.getPaddingTop(), padding, input.getPaddingBottom());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.custom_wait_title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Save is wired after show so invalid input leaves the dialog open; the keyboard Done key
        // saves too.
        dialog.setOnShowListener(ignored -> {
            enterImmersiveMode(dialog.getWindow());
            View.OnClickListener save = view -> saveCustomWaitTime(dialog, input);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save);
            input.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveCustomWaitTime(dialog, input);
                    return true;
                }
                return false;
            });
            input.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        dialog.setOnDismissListener(ignored -> enterImmersiveMode(getWindow()));
        showImmersiveDialog(dialog);
    }

    /**
     * Accepts whole minutes from 1 to 240; empty or out-of-range input only sets a field error.
     */
    private void saveCustomWaitTime(AlertDialog dialog, EditText input) {
        int minutes;
        try {
            minutes = Integer.parseInt(input.getText().toString());
        } catch (NumberFormatException exception) {
            input.setError(getString(R.string.invalid_minutes));
            return;
        }
        if (minutes < 1 || minutes > 240) {
            input.setError(getString(R.string.invalid_minutes));
            return;
        }
        runtimeService.setPrepTimeMinutes(minutes);
        waitTimeTile.announceForAccessibility(getResources().getQuantityString(
                R.plurals.wait_time_accessibility, minutes, minutes));
        dialog.dismiss();
    }

    /**
     * Needs a verified admin session, otherwise admin opens; the full-screen PayNow dialog keeps
     * the screen on and tells the service PayNow mode is active.
     */
    private void showPayNowMode() {
        if (!requireRuntime()) return;
        if (!runtimeService.hasVerifiedStallAdminSession()) {
            showStallAdmin();
            return;
        }
        if (payNowDialog != null && payNowDialog.isShowing()) return;

        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        payNowDialog = dialog;
        dialog.setContentView(R.layout.dialog_paynow);
        payNowQrImage = dialog.findViewById(R.id.payNowQrImage);
        payNowProgress = dialog.findViewById(R.id.payNowProgress);
        payNowStatus = dialog.findViewById(R.id.payNowStatus);
        payNowMerchantName = dialog.findViewById(R.id.payNowMerchantName);
        payNowLocation = dialog.findViewById(R.id.payNowLocation);
        payNowTestWarning = dialog.findViewById(R.id.payNowTestWarning);
        TextView closeButton = dialog.findViewById(R.id.closePayNowButton);
        closeButton.setOnClickListener(view -> dialog.dismiss());
        dialog.setOnDismissListener(ignored -> {
            // A dismiss from an already replaced dialog is ignored so it cannot null the current
            // one's views.
            if (payNowDialog != dialog) return;
            if (runtimeService != null) runtimeService.setPayNowModeActive(false);
            payNowDialog = null;
            payNowQrImage = null;
            payNowProgress = null;
            payNowStatus = null;
            payNowMerchantName = null;
            payNowLocation = null;
            payNowTestWarning = null;
            enterImmersiveMode(getWindow());
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode(window);
        }
        runtimeService.setPayNowModeActive(true);
        // Pulls the current state directly so the dialog does not wait for the next push; an equal
        // revision is still rendered.
        renderPayNowViewState(runtimeService.getPayNowViewState());
    }

    /**
     * Ignores only states older than the last one rendered, so a repeat of the same revision
     * redraws.
     */
    private void renderPayNowViewState(MerchantRuntimeService.PayNowViewState viewState) {
        if (viewState == null || viewState.stateRevision < lastPayNowStateRevision) return;
        lastPayNowStateRevision = viewState.stateRevision;
        renderPayNowIdentity(viewState);
        renderPayNowQr(viewState.bitmap, viewState.error);
    }

    private void renderPayNowQr(Bitmap bitmap, String errorMessage) {
        if (payNowDialog == null || !payNowDialog.isShowing()
                || payNowQrImage == null || payNowProgress == null
                || payNowStatus == null) return;
        // With no usable bitmap it shows the spinner, or the error text when one is given.
        if (bitmap == null || bitmap.isRecycled()) {
            payNowQrImage.setVisibility(View.INVISIBLE);
            if (errorMessage == null) {
                payNowProgress.setVisibility(View.VISIBLE);
                payNowStatus.setVisibility(View.GONE);
            } else {
                payNowProgress.setVisibility(View.GONE);
                payNowStatus.setText(errorMessage);
                payNowStatus.setTextColor(getColor(R.color.offline_text));
                payNowStatus.setVisibility(View.VISIBLE);
            }
            return;
        }
        Bitmap displayBitmap = stylePayNowQr(bitmap);
        payNowQrImage.setImageBitmap(displayBitmap);
        // Disable filtering so scaled QR modules keep sharp edges.
        if (payNowQrImage.getDrawable() instanceof BitmapDrawable) {
            ((BitmapDrawable) payNowQrImage.getDrawable()).setFilterBitmap(false);
        }
        payNowQrImage.setVisibility(View.VISIBLE);
        payNowProgress.setVisibility(View.GONE);
        payNowStatus.setVisibility(View.GONE);
    }

    private void renderPayNowIdentity(MerchantRuntimeService.PayNowViewState viewState) {
        if (payNowMerchantName == null || payNowLocation == null) return;
        String stall = viewState == null ? "" : normalized(viewState.stallName);
        String hawker = viewState == null
                ? "" : normalized(viewState.hawkerCentreName);
        // A missing view state counts as test data, so the warning shows until real data arrives.
        boolean testData = viewState == null || viewState.testPayload;
        if (payNowTestWarning != null) {
            payNowTestWarning.setVisibility(testData ? View.VISIBLE : View.GONE);
        }
        payNowMerchantName.setText(stall.isEmpty()
                ? getString(R.string.paynow_connecting_merchant_name) : stall);
        payNowLocation.setText(hawker.isEmpty()
                ? getString(R.string.paynow_connecting_location) : hawker);
    }

    /**
     * Reuses the cached result when given the same source bitmap object; otherwise each pixel
     * becomes black or white using 299/587/114 weights, e.g. grey 128 gives luminance 128 and
     * turns black, 200 turns white, and alpha below 128 turns white.
     */
    private Bitmap stylePayNowQr(Bitmap encoded) {
        if (encoded == payNowStyledQrSource && payNowStyledQr != null
                && !payNowStyledQr.isRecycled()) {
            return payNowStyledQr;
        }
        int width = encoded.getWidth();
        int height = encoded.getHeight();
        int[] pixels = new int[width * height];
        encoded.getPixels(pixels, 0, width, 0, 0, width, height);
        // Threshold every pixel to pure black or white.
        for (int index = 0; index < pixels.length; index += 1) {
            int source = pixels[index];
            int luminance = (Color.red(source) * 299
                    + Color.green(source) * 587
                    + Color.blue(source) * 114) / 1000;
            pixels[index] = Color.alpha(source) >= 128 && luminance < 160
                    ? Color.BLACK : Color.WHITE;
        }
        Bitmap styled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        styled.setPixels(pixels, 0, width, 0, 0, width, height);
        payNowStyledQrSource = encoded;
        payNowStyledQr = styled;
        return styled;
    }

    private String normalized(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Unprovisioned devices see only the setup panel; the action queue renders only once
     * provisioned.
     */
    private void renderDashboard(DashboardState state) {
        renderOperationalStatus(state);
        setupState.setVisibility(state.provisioned ? View.GONE : View.VISIBLE);
        operationsScroll.setVisibility(state.provisioned ? View.VISIBLE : View.GONE);
        todayOrdersText.setText(String.valueOf(state.ordersToday));
        if (state.provisioned) renderActionQueue(state);
    }

    private void renderOrderSummary(DashboardState state) { renderActionQueue(state); }

    /**
     * Maps each status to label, colour, icon and background, with any other status shown as not
     * connected.
     */
    private void renderOperationalStatus(DashboardState state) {
        OperationsDashboardPolicy.Status status = OperationsDashboardPolicy.status(state);
        int label;
        int background;
        int color;
        String icon;
        switch (status) {
            case ONLINE:
                label = R.string.status_online;
                background = R.drawable.dashboard_status_online;
                color = R.color.status_online_text;
                icon = "●";
                break;
            case OFFLINE:
                label = R.string.status_offline;
                background = R.drawable.dashboard_status_offline;
                color = R.color.status_offline_text;
                icon = "■";
                break;
            case CLOSING:
                label = R.string.status_closing;
                background = R.drawable.dashboard_status_closing;
                color = R.color.status_closing_text;
                icon = "◷";
                break;
            case CONNECTION_LOST:
                label = R.string.status_connection_lost;
                background = R.drawable.dashboard_status_lost;
                color = R.color.status_lost_text;
                icon = "!";
                break;
            case SYNCING:
                label = R.string.status_syncing;
                background = R.drawable.dashboard_status_syncing;
                color = R.color.status_syncing_text;
                icon = "↻";
                break;
            default:
                label = R.string.hoppy_not_connected;
                background = R.drawable.dashboard_status_lost;
                color = R.color.status_lost_text;
                icon = "○";
        }
        onlineText.setText(label);
        onlineText.setTextColor(getColor(color));
        statusIcon.setText(icon);
        statusIcon.setTextColor(getColor(color));
        onlineTile.setBackgroundResource(background);
        stallNameText.setText(state.stallName.isEmpty() ? getString(R.string.app_name) : state.stallName);
        // An unprovisioned tile stays tappable so it can open setup, even during a pending toggle.
        onlineTile.setEnabled(!state.merchantTogglePending || !state.provisioned);
        onlineTile.setContentDescription(onlineText.getText() + ". " + stallNameText.getText());
    }
    /**
     * Flags a prep update as failed when it is pending while the heartbeat is down or the last
     * sync was "offline"; the confirmed value is then shown with a retry button, and the stepper
     * allows values from 5 to 90.
     */
    private void renderActionQueue(DashboardState state) {
        long nowMs = System.currentTimeMillis();
        ordersTile.setForeground(ordersFlashActive ? getDrawable(R.drawable.dashboard_order_flash) : null);
        renderTopOrder(nowMs);
        renderTopQuote(nowMs);
        renderFulfilmentCount(preparingCountText, getString(R.string.preparing_label), fulfilmentSummary.preparing);
        renderFulfilmentCount(readyCountText, getString(R.string.ready_label), fulfilmentSummary.ready);
        if (fulfilmentSummary.oldestOverdue == null) {
            overdueAlertCard.setVisibility(View.GONE);
        } else {
            overdueAlertCard.setVisibility(View.VISIBLE);
            overdueAlertCard.setText("OVERDUE — Order "
                    + fulfilmentSummary.oldestOverdue.displayNumber + " is still preparing");
        }
        boolean failed = state.prepTimeUpdatePending
                && (!state.heartbeatHealthy || "offline".equals(state.lastSyncStatus));
        int displayedPrep = failed ? state.confirmedPrepTimeMinutes : state.prepTimeMinutes;
        waitTimeText.setText(displayedPrep + " min");
        prepMinusButton.setEnabled(!state.prepTimeUpdatePending && displayedPrep > 5);
        prepPlusButton.setEnabled(!state.prepTimeUpdatePending && displayedPrep < 90);
        prepRetryButton.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (state.prepTimeUpdatePending) {
            // Keeps the retry value equal to the pending requested minutes, or -1 when nothing is
            // pending.
            lastRequestedPrepMinutes = state.prepTimeMinutes;
            prepCustomerMessage.setText(failed
                    ? getString(R.string.prep_update_failed, state.confirmedPrepTimeMinutes)
                    : getString(R.string.prep_syncing, state.prepTimeMinutes));
        } else {
            lastRequestedPrepMinutes = -1;
            prepCustomerMessage.setText(getString(R.string.customers_see_prep, state.confirmedPrepTimeMinutes));
        }
    }

    /**
     * The count is drawn at 48 dp under its label, and the description reads as "label: count".
     */
    private static void renderFulfilmentCount(TextView target, String label, int count) {
        SpannableStringBuilder text = new SpannableStringBuilder().append(label).append('\n');
        int start = text.length();
        text.append(String.valueOf(count));
        text.setSpan(new AbsoluteSizeSpan(48, true), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        target.setText(text);
        target.setContentDescription(label + ": " + count);
    }

    /**
     * Shows the top order card with its total rounded half-up to two places, urgency colour and
     * first note.
     */
    private void renderTopOrder(long nowMs) {
        if (pendingOrders.isEmpty()) {
            orderActionCard.setVisibility(View.GONE);
            displayedHomeOrderId = null;
            decisionInFlight = false;
            return;
        }
        MerchantRuntimeService.PendingDecision pendingDecision = pendingOrders.get(0);
        OrderModels.PaidOrder order = pendingDecision.order;
        // A new top order clears the in-flight flag that belonged to the previous one, so the
        // home button unlocks once a decided order leaves the queue.
        if (!order.id.equals(displayedHomeOrderId)) {
            displayedHomeOrderId = order.id;
            decisionInFlight = false;
        }
        orderActionCard.setVisibility(View.VISIBLE);
        long orderCreatedAt = OperationsDashboardPolicy.orderCreatedAt(order);
        orderElapsedText.setText(OperationsDashboardPolicy.elapsed(orderCreatedAt, nowMs));
        orderNumberText.setText(order.displayNumber + "  ·  PAID  ·  S$"
                + order.total.setScale(2, RoundingMode.HALF_UP).toPlainString());
        orderSummaryText.setText(getString(R.string.order_items_quantity,
                order.items.size(), OperationsDashboardPolicy.totalQuantity(order))
                + "  ·  " + formatCollectionTime(order.collectionAt));
        String notes = firstOrderWarning(order);
        orderNotesText.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
        orderNotesText.setText(notes.isEmpty() ? "" : getString(R.string.order_notes_warning, notes));
        setUrgencyBackground(orderActionCard,
                OperationsDashboardPolicy.orderUrgency(orderCreatedAt, nowMs));
        // A recorded decision is retried as it stands, so the label names that action.
        acceptOrderButton.setText(!pendingDecision.intentRecorded ? R.string.accept_order_full
                : pendingDecision.intentAccepted ? R.string.retry_accept_order
                : R.string.retry_reject_order);
        acceptOrderButton.setEnabled(!decisionInFlight);
    }

    /**
     * Shows the top quote card; seconds are truncated, so 125 900 ms reads "2:05 remaining",
     * unlike formatRemainingClock, which rounds up.
     */
    private void renderTopQuote(long nowMs) {
        if (pendingQuotes.isEmpty()) {
            quoteActionCard.setVisibility(View.GONE);
            displayedHomeQuoteId = null;
            displayedQuoteImageUrl = null;
            quoteProductImage.setImageDrawable(null);
            quoteProductImage.setVisibility(View.GONE);
            quoteResponseInFlight = false;
            return;
        }
        MerchantRuntimeService.PendingQuote pendingQuote = pendingQuotes.get(0);
        QuoteModels.QuoteRequest quote = pendingQuote.quote;
        quoteActionCard.setVisibility(View.VISIBLE);
        quoteElapsedText.setText(OperationsDashboardPolicy.elapsed(quote.requestedAtEpochMs, nowMs));
        quoteProductText.setText(quote.product.name);
        long remainingSeconds = Math.max(0L, (quote.merchantRespondByEpochMs - nowMs) / 1000L);
        quoteDetailText.setText(getString(R.string.quote_quantity_request, quote.quantity,
                String.format(Locale.US, "%d:%02d remaining", remainingSeconds / 60L, remainingSeconds % 60L)));
        setUrgencyBackground(quoteActionCard,
                OperationsDashboardPolicy.quoteUrgency(quote.merchantRespondByEpochMs, nowMs));
        // A new top quote clears the typed price and the in-flight lock.
        if (!quote.id.equals(displayedHomeQuoteId)) {
            displayedHomeQuoteId = quote.id;
            quotePriceInput.setText("");
            quoteResponseInFlight = false;
        }
        renderQuoteProductImage(quote);
        if (pendingQuote.intentRecorded) {
            quotePriceInput.setText(pendingQuote.unavailable
                    ? "" : formatQuoteAmount(pendingQuote.priceAmountMinor));
            quoteDetailText.setText(pendingQuote.unavailable
                    ? getString(R.string.quote_unavailable_sent)
                    : getString(R.string.price_sent_waiting));
            sendPriceButton.setText(R.string.quote_retry_send);
        } else {
            sendPriceButton.setText(R.string.quote_send_price);
        }
        setHomeQuoteControls(!quoteResponseInFlight);
        // A recorded response locks the price and the unavailable button, leaving only resend.
        if (pendingQuote.intentRecorded) {
            quotePriceInput.setEnabled(false);
            unavailableQuoteButton.setEnabled(false);
        }
    }

    /**
     * Skips reloading when the URL is unchanged; otherwise it hides the image and downloads on a
     * new thread with 4 s connect and 5 s read timeouts.
     */
    private void renderQuoteProductImage(QuoteModels.QuoteRequest quote) {
        String imageUrl = quote.product.image == null ? "" : quote.product.image.trim();
        if (imageUrl.isEmpty()) {
            displayedQuoteImageUrl = "";
            quoteProductImage.setImageDrawable(null);
            quoteProductImage.setVisibility(View.GONE);
            return;
        }
        if (imageUrl.equals(displayedQuoteImageUrl)) return;
        displayedQuoteImageUrl = imageUrl;
        quoteProductImage.setImageDrawable(null);
        quoteProductImage.setVisibility(View.GONE);
        String requestQuoteId = quote.id;
        new Thread(() -> {
            HttpURLConnection connection = null;
            Bitmap loaded = null;
            try {
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setConnectTimeout(4_000);
                connection.setReadTimeout(5_000);
                connection.setInstanceFollowRedirects(true);
                try (InputStream input = connection.getInputStream()) {
                    loaded = BitmapFactory.decodeStream(input);
                }
            } catch (IOException ignored) {
                // A failed image download leaves the product image hidden.
            } finally {
                if (connection != null) connection.disconnect();
            }
            Bitmap image = loaded;
            // A result that arrives after the top quote or URL changed is recycled instead of
            // shown.
            runOnUiThread(() -> {
                if (!requestQuoteId.equals(displayedHomeQuoteId)
                        || !imageUrl.equals(displayedQuoteImageUrl)) {
                    if (image != null) image.recycle();
                    return;
                }
                if (image == null) {
                    quoteProductImage.setVisibility(View.GONE);
                    return;
                }
                quoteProductImage.setImageBitmap(image);
                quoteProductImage.setVisibility(View.VISIBLE);
            });
        }, "HoppyQuoteImage").start();
    }

    private void setUrgencyBackground(View view, OperationsDashboardPolicy.Urgency urgency) {
        switch (urgency) {
            case RED:
                view.setBackgroundResource(R.drawable.dashboard_action_red);
                break;
            case AMBER:
                view.setBackgroundResource(R.drawable.dashboard_action_amber);
                break;
            default:
                view.setBackgroundResource(R.drawable.dashboard_action_normal);
        }
    }

    /**
     * Prefers the order note, then the first non-blank item note; returns an empty string when
     * there is none.
     */
    private String firstOrderWarning(OrderModels.PaidOrder order) {
        if (order.orderNote != null && !order.orderNote.trim().isEmpty()) {
            return order.orderNote.trim();
        }
        for (OrderModels.OrderItem item : order.items) {
            if (item.itemNote != null && !item.itemNote.trim().isEmpty()) return item.itemNote.trim();
        }
        return "";
    }

    /**
     * Shows a connecting toast when no service is bound, and callers stop on false.
     */
    private boolean requireRuntime() {
        if (runtimeService != null) return true;
        Toast.makeText(this, R.string.connecting, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Asks for Bluetooth connect on API 31 and later and for notifications on API 33 and later,
     * only for permissions not yet granted.
     */
    private void requestRuntimePermissionsIfNeeded() {
        ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[0]), RUNTIME_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == RUNTIME_PERMISSION_REQUEST) {
            ((Z80TestApplication) getApplication()).getBluetoothPrinter().reconnect();
            enterImmersiveMode(getWindow());
        }
    }

    /**
     * Immersive flags are applied after show, once the dialog's window exists.
     */
    private void showImmersiveDialog(AlertDialog dialog) {
        dialog.show();
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * With kiosk mode off, any active lock task is ended; with it on, lock task starts only if
     * device policy permits this package and none is active.
     */
    private void enterKioskModeIfPermitted() {
        enterImmersiveMode(getWindow());
        if (!AppDisplayMode.isImmersiveKioskEnabled()) {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (manager != null && manager.getLockTaskModeState()
                    != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask();
            }
            return;
        }

        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null
                || !devicePolicyManager.isLockTaskPermitted(getPackageName())) return;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null
                && manager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            startLockTask();
        }
    }

    private void enterImmersiveMode(Window window) {
        AppDisplayMode.apply(window);
    }

}
