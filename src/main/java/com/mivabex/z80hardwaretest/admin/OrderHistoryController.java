/*
 * Shows a full-screen dialog that lists a stall's orders or PayNow payments for a chosen date
 * range, and passes single-order reprints and whole-range reports to a listener. Loads run on one
 * background thread and return their results through runOnUiThread, where a result is dropped if
 * the dialog was dismissed or a generation counter has moved on. Order data is held in one set of
 * fields tied to the last requested range, while PayNow data is kept in one PayNowPageState per
 * date range and is filled by paging the repository twice and comparing the two walks. Before a
 * load, render or report, the current range window is recomputed, and a range whose boundaries
 * have shifted is reset and fetched again.
 */
package com.mivabex.z80hardwaretest.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivabex.z80hardwaretest.AppDisplayMode;
import com.mivabex.z80hardwaretest.HistoryReport;
import com.mivabex.z80hardwaretest.OrderHistoryPrintDocument;
import com.mivabex.z80hardwaretest.OrderHistoryPrintPolicy;
import com.mivabex.z80hardwaretest.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * All fields except dismissed are read and written on the UI thread. Background tasks touch
 * controller state only inside runOnUiThread callbacks, and otherwise work on local copies and
 * freshly built PayNowPageState objects.
 */
public final class OrderHistoryController {
    /**
     * Chooses which history the dialog shows. The selected value also decides which of the two
     * load paths renders its result when that result arrives.
     */
    public enum TransactionType {
        PAYNOW,
        ORDERS
    }

    /**
     * An order range with more matching orders than this fails as too large. The repository is
     * asked for one more than this (1001), so an over-limit range can be told apart from one that
     * holds exactly 1000.
     */
    private static final int MAX_ORDER_RANGE_RECORDS = 1000;
    /**
     * Counts page requests within one walk. Because the counter is pre-incremented, the 21st
     * request in a walk throws PayNowRangeTooLargeException before it is sent.
     */
    private static final int MAX_PAYNOW_PAGE_FETCHES = 20;
    /**
     * Each attempt makes two full walks. A load can therefore cost up to 6 walks, and with the
     * page cap that is up to 120 page requests, before it gives up with a retry error.
     */
    private static final int MAX_PAYNOW_SNAPSHOT_ATTEMPTS = 3;
    /**
     * Checked after each page has been trimmed to the range. A walk that holds 1001 in-range
     * payments fails as too large.
     */
    private static final int MAX_PAYNOW_RANGE_RECORDS = 1000;
    /**
     * Caps the PayNow cards drawn. requestSelectedRangeReport also compares this same value (100)
     * against the record count for both transaction types before it builds a report.
     */
    private static final int MAX_PAYNOW_VISIBLE_RECORDS = 100;
    private static final int MAX_ORDER_VISIBLE_RECORDS = 100;
    /**
     * Zone id used for card timestamps, so a card shows the same wall-clock time whatever the
     * device's default zone is.
     */
    private static final String SINGAPORE_TIME_ZONE = "Asia/Singapore";

    /**
     * The controller handles the result on the UI thread through runOnUiThread, so an
     * implementation may call onComplete from any thread. An empty or null detail is replaced by
     * the generic "print unavailable" text.
     */
    public interface PrintResultCallback {
        void onComplete(boolean success, String detail);
    }

    public interface Listener {
        /**
         * Called only when a load for the TODAY range finishes successfully, and it receives the
         * orders already trimmed to the range.
         */
        default void onOrderHistoryLoaded(AdminModels.OrderHistory history) {}

        /**
         * Sent at most once per controller, guarded by authenticationCallbackSent, even when
         * several loads hit an authentication failure.
         */
        default void onOrderHistoryAuthenticationRequired() {}

        default void onOrderHistoryPrintRequested(AdminModels.OrderHistoryOrder order,
                                                  OrderHistoryPrintDocument document,
                                                  PrintResultCallback callback) {
            // Because this default reports failure at once, a listener that does not override it
            // makes every reprint show the failure toast with the "unavailable" text.
            callback.onComplete(false, "");
        }

        default void onHistoryReportPrintRequested(HistoryReport report,
                                                   PrintResultCallback callback) {
            callback.onComplete(false, "");
        }

        /**
         * Reached through the dialog's dismiss listener, which runs both for the close button and
         * for a call to dismiss().
         */
        default void onOrderHistoryClosed() {}
    }

    /**
     * Having its own type lets showPayNowLoadError choose the "too large" message instead of the
     * network error message. Every cap in the PayNow walk throws this type: page count, an
     * incomplete first snapshot, and payment count.
     */
    private static final class PayNowRangeTooLargeException extends IOException {
        PayNowRangeTooLargeException() {
            super("PayNow history range exceeds the printable limit");
        }
    }

    /**
     * Holds the fetched payments and loading flags for one date range. Background walks build a
     * separate instance, which applyPayNowRange copies into the state held in payNowStates on the
     * UI thread.
     */
    static final class PayNowPageState {
        /**
         * Captured when a load starts. A result is applied only if this value still matches, and
         * reset increments it, so a reset makes any in-flight result for this state be dropped.
         */
        long generation;
        final ArrayList<AdminModels.PayNowHistoryPayment> payments = new ArrayList<>();
        /**
         * Can hold more ids than payments contains, because retainPayNowRange removes out-of-range
         * payments but leaves their ids here. A later page that repeats one of those ids is still
         * rejected.
         */
        final Set<String> transactionIds = new HashSet<>();
        String userId = "";
        String stallId = "";
        /**
         * receivedAtFrom and calendarEndAt are the ISO start and end of the calendar window this
         * state belongs to. refreshPayNowRangeBoundary compares them with a freshly computed
         * window to detect a shift.
         */
        String receivedAtFrom = "";
        String calendarEndAt = "";
        /**
         * The exclusive end sent to the API. It can fall before calendarEndAt when the window is
         * still running, because it is capped at the load time plus one millisecond.
         */
        String receivedAtTo = "";
        /**
         * An empty cursor ends the walk.
         */
        String nextCursor = "";
        /**
         * The interval the payments were actually trimmed to. selectedRangeReport prints these
         * values rather than the calendar window.
         */
        long rangeStartEpochMillis;
        long rangeEndEpochMillis;
        /**
         * Set only when a whole load fails, and used by renderSelectedType to show the error again
         * instead of reloading.
         */
        Exception initialError;
        Exception loadMoreError;
        boolean loaded;
        boolean loading;

        private PayNowPageState() {}

        /**
         * Null bounds become empty strings. Those can never equal a computed window, so the next
         * boundary check on this state reports a change.
         */
        void reset(String from, String calendarEnd) {
            generation++;
            payments.clear();
            transactionIds.clear();
            userId = "";
            stallId = "";
            receivedAtFrom = from == null ? "" : from;
            calendarEndAt = calendarEnd == null ? "" : calendarEnd;
            receivedAtTo = "";
            nextCursor = "";
            rangeStartEpochMillis = 0L;
            rangeEndEpochMillis = 0L;
            initialError = null;
            loadMoreError = null;
            loaded = false;
            loading = false;
        }
    }

    private final Activity activity;
    private final StallAdminRepository repository;
    private final Listener listener;
    /**
     * A single thread runs loads one after another in the order they were submitted. A stale load
     * still runs to completion, and only its UI callback is discarded.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keeping one state per range means switching back to a range already loaded renders the kept
     * payments without a new request. The exception is a range whose window has moved in the
     * meantime.
     */
    private final EnumMap<HistoryDateRange, PayNowPageState> payNowStates =
            new EnumMap<>(HistoryDateRange.class);

    private Dialog dialog;
    private AlertDialog printDialog;
    private Button payNowButton;
    private Button ordersButton;
    private Button todayButton;
    private Button moreButton;
    private Button retryButton;
    private ImageButton reportPrintButton;
    private TextView countText;
    private TextView totalText;
    private TextView stateTitle;
    private TextView stateMessage;
    private ProgressBar progress;
    private View summaryContainer;
    private ScrollView scroll;
    private LinearLayout ordersContainer;
    private LinearLayout stateContainer;
    /**
     * Orders already trimmed to the range [orderRangeStartEpochMillis, orderRangeEndEpochMillis).
     * It is null while a range is loading, has failed, or has been reset.
     */
    private AdminModels.OrderHistory history;
    private Exception orderLoadError;
    private boolean orderLoading;
    private boolean authenticationCallbackSent;
    /**
     * volatile because dismiss() may run off the UI thread, and the flag it sets must be seen by
     * the UI-thread callbacks and by executeSafely.
     */
    private volatile boolean dismissed;
    private HistoryDateRange filter = HistoryDateRange.TODAY;
    /**
     * One flag is shared by single-order reprints and the range report, so neither can start while
     * the other is waiting for its callback.
     */
    private boolean printInFlight;
    private TransactionType transactionType;

    private OrderHistoryController(Activity activity, StallAdminRepository repository,
                                   TransactionType transactionType, Listener listener) {
        this.activity = activity;
        this.repository = repository;
        // A null type falls back to ORDERS.
        this.transactionType = transactionType == null ? TransactionType.ORDERS : transactionType;
        this.listener = listener;
        // A state is created for every HistoryDateRange value. As a result selectedPayNowState
        // returns non-null for any filter, and filter is never set to null.
        for (HistoryDateRange historyFilter : HistoryDateRange.values()) {
            payNowStates.put(historyFilter, new PayNowPageState());
        }
    }

    /**
     * Uses the ORDERS type and no listener.
     */
    public static OrderHistoryController show(Activity activity, String serverBaseUrl) {
        return show(activity, serverBaseUrl, null);
    }

    public static OrderHistoryController show(Activity activity, String serverBaseUrl, Listener listener) {
        return show(activity, serverBaseUrl, TransactionType.ORDERS, listener);
    }

    /**
     * Returns null with no dialog when the activity is absent or finishing. It also returns null
     * when the online repository rejects the server URL with IllegalArgumentException, in which
     * case a toast reports the missing configuration.
     */
    public static OrderHistoryController show(Activity activity, String serverBaseUrl,
                                              TransactionType transactionType, Listener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final HawkerOnlineAdminRepository onlineRepository;
        try {
            onlineRepository = new HawkerOnlineAdminRepository(activity, serverBaseUrl);
        } catch (IllegalArgumentException e) {
            Toast.makeText(activity, R.string.admin_configuration_missing, Toast.LENGTH_LONG)
                    .show();
            return null;
        }
        return show(activity, onlineRepository, transactionType, listener);
    }

    public static OrderHistoryController show(Activity activity, StallAdminRepository repository,
                                              Listener listener) {
        return show(activity, repository, TransactionType.ORDERS, listener);
    }

    public static OrderHistoryController show(Activity activity, StallAdminRepository repository,
                                              TransactionType transactionType, Listener listener) {
        // A null repository returns null as well. The dialog is built and the first load starts in
        // start(), before the controller is returned.
        if (activity == null || activity.isFinishing() || repository == null) {
            return null;
        }
        OrderHistoryController controller = new OrderHistoryController(
                activity,
                repository,
                transactionType,
                listener);
        controller.start();
        return controller;
    }

    /**
     * Callable from any thread. The flag and the executor shutdown take effect at once, while the
     * dialogs are closed on the UI thread. Closing the main dialog runs its dismiss listener,
     * which repeats the shutdown and notifies the listener.
     */
    public void dismiss() {
        dismissed = true;
        // shutdownNow attempts to interrupt a running load. Any later executeSafely call sees the
        // executor as shut down and submits nothing.
        executor.shutdownNow();
        activity.runOnUiThread(() -> {
            if (printDialog != null && printDialog.isShowing()) {
                printDialog.dismiss();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reports false as soon as dismissed is set, even before the UI-thread dismissal has actually
     * closed the dialog.
     */
    public boolean isShowing() {
        return !dismissed && dialog != null && dialog.isShowing();
    }

    /**
     * The views must be bound before the dialog is shown, because renderSelectedType and the state
     * helpers write to them directly. The first load is started only after the window has been
     * sized.
     */
    private void start() {
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(R.layout.dialog_order_history);
        dialog.setCanceledOnTouchOutside(false);

        payNowButton = dialog.findViewById(R.id.orderHistoryPayNowButton);
        ordersButton = dialog.findViewById(R.id.orderHistoryOrdersButton);
        todayButton = dialog.findViewById(R.id.orderHistoryTodayButton);
        moreButton = dialog.findViewById(R.id.orderHistoryMoreButton);
        retryButton = dialog.findViewById(R.id.orderHistoryRetryButton);
        reportPrintButton = dialog.findViewById(R.id.orderHistoryReportPrintButton);
        countText = dialog.findViewById(R.id.orderHistoryCount);
        totalText = dialog.findViewById(R.id.orderHistoryTotal);
        stateTitle = dialog.findViewById(R.id.orderHistoryStateTitle);
        stateMessage = dialog.findViewById(R.id.orderHistoryStateMessage);
        progress = dialog.findViewById(R.id.orderHistoryProgress);
        summaryContainer = dialog.findViewById(R.id.orderHistorySummary);
        scroll = dialog.findViewById(R.id.orderHistoryScroll);
        ordersContainer = dialog.findViewById(R.id.orderHistoryOrders);
        stateContainer = dialog.findViewById(R.id.orderHistoryState);

        View closeButton = dialog.findViewById(R.id.orderHistoryCloseButton);
        // Dismissing goes through the dismiss listener below, so the close button follows the same
        // cleanup path as dismiss().
        closeButton.setOnClickListener(view -> dialog.dismiss());
        payNowButton.setOnClickListener(view -> selectTransactionType(TransactionType.PAYNOW));
        ordersButton.setOnClickListener(view -> selectTransactionType(TransactionType.ORDERS));
        todayButton.setOnClickListener(view -> selectFilter(HistoryDateRange.TODAY));
        moreButton.setOnClickListener(this::showMoreDateRanges);
        reportPrintButton.setOnClickListener(view -> requestSelectedRangeReport());
        retryButton.setOnClickListener(view -> retrySelectedType());
        // This is where shutdown, closing the print picker, restoring the activity window's
        // display mode and onOrderHistoryClosed happen, whatever the reason the dialog closed.
        dialog.setOnDismissListener(ignored -> {
            dismissed = true;
            executor.shutdownNow();
            if (printDialog != null && printDialog.isShowing()) {
                printDialog.dismiss();
            }
            enterImmersiveMode(activity.getWindow());
            if (listener != null) {
                listener.onOrderHistoryClosed();
            }
        });

        updateTransactionTypeButtons();
        updateFilterButtons();
        // The window is fetched after show(). Its layout is then set to fill the screen and to
        // keep the screen on while the history is open.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enterImmersiveMode(window);
        }
        renderSelectedType();
    }

    /**
     * Tapping the tab that is already selected reloads it. Switching tabs first clears the
     * summary, the report button and the cards, so content from the other type does not stay on
     * screen during the load.
     */
    private void selectTransactionType(TransactionType selected) {
        if (selected == null) {
            return;
        }
        if (selected == transactionType) {
            refreshSelectedType();
            return;
        }
        transactionType = selected;
        updateTransactionTypeButtons();
        countText.setText("");
        totalText.setText("");
        updateReportPrintButton(false);
        ordersContainer.removeAllViews();
        refreshSelectedType();
    }

    /**
     * Reloads the selected type, unless a load for it is already running, in which case it only
     * shows the loading state again.
     */
    private void refreshSelectedType() {
        if (transactionType == TransactionType.PAYNOW) {
            PayNowPageState state = selectedPayNowState();
            if (state.loading) {
                showPayNowLoading();
                return;
            }
            // The boundary refresh brings the state up to the current window first. The following
            // reset keeps those bounds but bumps generation and clears the payments, so the reload
            // starts from an empty state.
            refreshPayNowRangeBoundary();
            state.reset(state.receivedAtFrom, state.calendarEndAt);
            loadPayNowRange();
        } else {
            if (orderLoading) {
                showOrderLoading();
                return;
            }
            // resetOrderRange bumps orderGeneration and clears history, so loadOrderHistory sees
            // the current range with no load pending and starts a fresh fetch.
            resetOrderRange(filter.window(System.currentTimeMillis()));
            loadOrderHistory();
        }
    }

    /**
     * Unlike refreshSelectedType, this resets even while a load is running. The generation bump
     * makes that running load's result be discarded, and a new load is started.
     */
    private void retrySelectedType() {
        if (transactionType == TransactionType.PAYNOW) {
            PayNowPageState state = selectedPayNowState();
            state.reset(state.receivedAtFrom, state.calendarEndAt);
            loadPayNowRange();
        } else {
            resetOrderRange(filter.window(System.currentTimeMillis()));
            loadOrderHistory();
        }
    }

    /**
     * Decides between showing kept data, a loading view, a stored error, or a new fetch, so
     * switching type or range reuses earlier results whenever they still match the current window.
     */
    private void renderSelectedType() {
        updateTransactionTypeButtons();
        updateFilterButtons();
        if (transactionType == TransactionType.PAYNOW) {
            refreshPayNowRangeBoundary();
            PayNowPageState state = selectedPayNowState();
            if (state.loaded) {
                renderPayNowHistory();
            } else if (state.loading) {
                showPayNowLoading();
            } else if (state.initialError != null) {
                showPayNowLoadError();
            } else {
                loadPayNowRange();
            }
        } else {
            // refreshOrderRangeBoundary returns true on the first call, because orderRangeFilter
            // starts null, and whenever the filter or the computed window changed. In those cases
            // the stale fields have already been cleared, and a fresh load is needed.
            if (refreshOrderRangeBoundary()) {
                loadOrderHistory();
            } else if (history != null) {
                renderOrderHistory();
            } else if (orderLoading) {
                showOrderLoading();
            } else if (orderLoadError != null) {
                showOrderLoadError();
            } else {
                loadOrderHistory();
            }
        }
    }

    /**
     * Fields describing the last requested order range. orderGeneration is bumped on every reset,
     * so a result from an earlier range or a cleared session is ignored.
     */
    private long orderGeneration;
    private String orderRangeStartAt = "";
    private String orderRangeEndAt = "";
    private long orderRangeStartEpochMillis;
    private long orderRangeEndEpochMillis;
    private HistoryDateRange orderRangeFilter;

    /**
     * A load is skipped while another is pending for the same generation. A reset clears
     * orderLoading, which lets a load for a new range start while the old request is still
     * running.
     */
    private void loadOrderHistory() {
        refreshOrderRangeBoundary();
        if (dismissed || orderLoading) {
            return;
        }
        // Without a stored session no request is made, and the sign-in state is shown instead.
        if (!repository.hasStoredSession()) {
            showAuthenticationRequired();
            return;
        }
        // The range is copied into locals, so the background task uses the values current at
        // submission even if the fields are reset before it runs.
        long generation = orderGeneration;
        HistoryDateRange requestedFilter = orderRangeFilter;
        String createdAtFrom = orderRangeStartAt;
        String createdAtTo = orderRangeEndAt;
        long startInclusive = orderRangeStartEpochMillis;
        long endExclusive = orderRangeEndEpochMillis;
        // Set before submission, so a second call before the result arrives returns early instead
        // of sending a duplicate request.
        orderLoading = true;
        orderLoadError = null;
        if (transactionType == TransactionType.ORDERS) {
            showOrderLoading();
        }
        executeSafely(() -> {
            try {
                // Request one record past the limit so an over-limit range can be detected.
                AdminModels.OrderHistory raw = repository.loadOrderHistory(
                        createdAtFrom,
                        createdAtTo,
                        MAX_ORDER_RANGE_RECORDS + 1);
                if (raw == null) {
                    throw new IOException("Order history response was empty");
                }
                ArrayList<AdminModels.OrderHistoryOrder> selected = new ArrayList<>();
                // Keeps only orders whose creation time falls in [startInclusive, endExclusive).
                // For example, with a range of 00:00 to 24:00, an order at exactly 24:00 is
                // dropped. The size check runs as each order is added, so the 1001st in-range
                // order throws at once.
                for (AdminModels.OrderHistoryOrder order : raw.orders) {
                    if (order.createdAtEpochMillis >= startInclusive
                            && order.createdAtEpochMillis < endExclusive) {
                        selected.add(order);
                        if (selected.size() > MAX_ORDER_RANGE_RECORDS) {
                            throw new OrderHistoryRangeTooLargeException();
                        }
                    }
                }
                // The trimmed list replaces the response's order list. The user and stall are
                // carried over from the raw response.
                AdminModels.OrderHistory bounded = new AdminModels.OrderHistory(
                        raw.user,
                        raw.stallId,
                        selected);
                activity.runOnUiThread(() -> {
                    // A result for a reset range, or one arriving after dismissal, is dropped
                    // without touching the UI or clearing orderLoading. The reset that made it
                    // stale has already cleared that flag.
                    if (dismissed || orderGeneration != generation) {
                        return;
                    }
                    // If the window moved while the request ran, for example past midnight for
                    // TODAY, the fields have just been reset. The load is started again only when
                    // orders are on screen; otherwise it is left for renderSelectedType.
                    if (refreshOrderRangeBoundary()) {
                        if (transactionType == TransactionType.ORDERS) {
                            loadOrderHistory();
                        }
                        return;
                    }
                    orderLoading = false;
                    history = bounded;
                    // History is kept even when the PayNow tab is showing, so returning to Orders
                    // renders it without a new request.
                    if (listener != null && requestedFilter == HistoryDateRange.TODAY) {
                        listener.onOrderHistoryLoaded(bounded);
                    }
                    if (transactionType == TransactionType.ORDERS) {
                        renderOrderHistory();
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (dismissed || orderGeneration != generation) {
                        return;
                    }
                    if (refreshOrderRangeBoundary()) {
                        if (transactionType == TransactionType.ORDERS) {
                            loadOrderHistory();
                        }
                        return;
                    }
                    orderLoading = false;
                    orderLoadError = error;
                    // An authentication failure shows the sign-in state whichever tab is selected,
                    // because that view replaces both histories. Any other error is shown only
                    // while Orders is selected, and is stored for later.
                    if (isAuthenticationFailure(error)) {
                        showAuthenticationRequired();
                    } else if (transactionType == TransactionType.ORDERS) {
                        showOrderLoadError();
                    }
                });
            }
        });
    }

    /**
     * Returns true and resets the order fields when the filter differs from the one loaded, or
     * when the ISO bounds of the current window differ from the stored ones. It returns false when
     * nothing has changed.
     */
    private boolean refreshOrderRangeBoundary() {
        HistoryDateRange.Window window = filter.window(System.currentTimeMillis());
        String from = window.startInclusiveIso();
        String to = window.endExclusiveIso();
        if (orderRangeFilter == filter
                && from.equals(orderRangeStartAt)
                && to.equals(orderRangeEndAt)) {
            return false;
        }
        resetOrderRange(window);
        return true;
    }

    /**
     * Clears orderLoading without waiting for the pending request. The request's callback will see
     * the new generation and return, so leaving the flag set would block every later load.
     */
    private void resetOrderRange(HistoryDateRange.Window window) {
        orderGeneration++;
        orderLoading = false;
        orderLoadError = null;
        history = null;
        orderRangeFilter = filter;
        orderRangeStartAt = window.startInclusiveIso();
        orderRangeEndAt = window.endExclusiveIso();
        orderRangeStartEpochMillis = window.startInclusiveEpochMillis;
        orderRangeEndEpochMillis = window.endExclusiveEpochMillis;
    }

    /**
     * Starts a paged load for the selected range's state, unless a load for it is running. The
     * boundary refresh comes first, so a state from a previous day is reset before its bounds are
     * read.
     */
    private void loadPayNowRange() {
        refreshPayNowRangeBoundary();
        // The window and the end cap are computed from one clock reading. For TODAY at
        // 14:00:00.000 with a window ending at 24:00, apiEndExclusive is 14:00:00.001. For
        // YESTERDAY the calendar end is already past, so it is chosen instead.
        long loadStartedAt = System.currentTimeMillis();
        HistoryDateRange.Window calendarWindow = filter.window(loadStartedAt);
        // The end is exclusive; add one millisecond so payments received at
        // loadStartedAt are still included.
        long apiEndExclusive = Math.min(
                calendarWindow.endExclusiveEpochMillis,
                loadStartedAt + 1L);
        PayNowPageState state = selectedPayNowState();
        // The state is fetched only after the boundary refresh, so the check applies to the state
        // that refresh may have just reset.
        if (dismissed || state.loading) {
            return;
        }
        if (!repository.hasStoredSession()) {
            showAuthenticationRequired();
            return;
        }
        String from = state.receivedAtFrom;
        String calendarEnd = state.calendarEndAt;
        // Sent to the API as the exclusive end, while the payments are later trimmed against the
        // same epoch value.
        String to = OrderHistoryTime.utcIso(apiEndExclusive);
        long calendarStart = calendarWindow.startInclusiveEpochMillis;
        long generation = state.generation;
        // Recorded on the live state before the request, so the range being fetched is visible
        // while it loads.
        state.receivedAtTo = to;
        state.loading = true;
        state.initialError = null;
        state.loadMoreError = null;
        if (transactionType == TransactionType.PAYNOW) {
            showPayNowLoading();
        }
        // The walk runs on the executor and builds its own PayNowPageState. The live state is
        // changed only afterwards, on the UI thread, in applyPayNowRange.
        executeSafely(() -> {
            try {
                PayNowPageState loaded = loadConsistentPayNowSnapshot(
                        from,
                        calendarEnd,
                        to,
                        calendarStart,
                        apiEndExclusive);
                activity.runOnUiThread(() -> {
                    // A stale generation means this state was reset after the load started, so the
                    // result is dropped without clearing loading.
                    if (dismissed || state.generation != generation) {
                        return;
                    }
                    // Only the selected range's boundary is checked here; another range's is
                    // checked when it is shown again.
                    if (state == selectedPayNowState() && refreshPayNowRangeBoundary()) {
                        if (isSelectedPayNowState(state)) {
                            loadPayNowRange();
                        }
                        return;
                    }
                    // The data is applied even when another range or the Orders tab is selected,
                    // so it is ready when the user returns. It is drawn only if this state is the
                    // one on screen.
                    applyPayNowRange(state, loaded);
                    if (isSelectedPayNowState(state)) {
                        renderPayNowHistory();
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (dismissed || state.generation != generation) {
                        return;
                    }
                    // Checked before the boundary refresh, so an expired session shows the sign-in
                    // state rather than triggering a reload.
                    if (isAuthenticationFailure(error)) {
                        showAuthenticationRequired();
                        return;
                    }
                    if (state == selectedPayNowState() && refreshPayNowRangeBoundary()) {
                        if (isSelectedPayNowState(state)) {
                            loadPayNowRange();
                        }
                        return;
                    }
                    // The error is kept on this state, so renderSelectedType shows it again for
                    // this range instead of refetching automatically.
                    state.loading = false;
                    state.initialError = error;
                    if (isSelectedPayNowState(state)) {
                        showPayNowLoadError();
                    }
                });
            }
        });
    }

    /**
     * Each attempt walks the whole range twice and accepts the second walk only if both walks
     * produce the same signature: the same account, stall, payments, references, times and
     * amounts. A mismatch on all 3 attempts fails with a retry message.
     */
    private PayNowPageState loadConsistentPayNowSnapshot(String from, String calendarEnd,
            String apiRangeEnd, long calendarStart, long snapshotEnd) throws IOException {
        for (int attempt = 0; attempt < MAX_PAYNOW_SNAPSHOT_ATTEMPTS; attempt++) {
            PayNowPageState first = loadPayNowSnapshotWalk(
                    from, calendarEnd, apiRangeEnd, calendarStart, snapshotEnd);
            PayNowPageState verification = loadPayNowSnapshotWalk(
                    from, calendarEnd, apiRangeEnd, calendarStart, snapshotEnd);
            if (payNowSnapshotSignature(first).equals(payNowSnapshotSignature(verification))) {
                return verification;
            }
        }
        throw new IOException("PayNow history changed while loading; retry");
    }

    /**
     * Follows cursors from the first page until the server returns an empty next cursor. After
     * each page the result is validated, trimmed and checked against the caps.
     */
    private PayNowPageState loadPayNowSnapshotWalk(String from, String calendarEnd,
            String apiRangeEnd, long calendarStart, long snapshotEnd) throws IOException {
        // reset gives the fresh state generation 1 and the calendar bounds. The API end and the
        // epoch interval are then recorded, so the state carries the exact interval it was trimmed
        // to.
        PayNowPageState loaded = new PayNowPageState();
        loaded.reset(from, calendarEnd);
        loaded.receivedAtTo = apiRangeEnd;
        loaded.rangeStartEpochMillis = calendarStart;
        loaded.rangeEndEpochMillis = snapshotEnd;
        String cursor = "";
        int fetches = 0;
        while (true) {
            if (++fetches > MAX_PAYNOW_PAGE_FETCHES) {
                throw new PayNowRangeTooLargeException();
            }
            AdminModels.PayNowHistoryPage page = repository.loadPayNowHistoryPage(
                    cursor,
                    from,
                    apiRangeEnd);
            if (page == null) {
                throw new IOException("PayNow history page was empty");
            }
            // Only the first page, requested with an empty cursor, is checked. If the server marks
            // its snapshot as incomplete, the range is reported as too large.
            if (cursor.isEmpty() && page.hasSnapshotMetadata() && !page.snapshotComplete) {
                throw new PayNowRangeTooLargeException();
            }
            // appendPayNowPage validates the page before anything is added. A bad page throws and
            // leaves the walk's state unchanged for that page.
            appendPayNowPage(loaded, page, cursor);
            // Trimming happens after every page, so the 1000-payment cap counts only in-range
            // payments, not everything the server returned.
            retainPayNowRange(loaded, calendarStart, snapshotEnd);
            if (loaded.payments.size() > MAX_PAYNOW_RANGE_RECORDS) {
                throw new PayNowRangeTooLargeException();
            }
            // appendPayNowPage copied the page's next cursor into the state, so the next request
            // continues from there.
            cursor = loaded.nextCursor;
            if (cursor.isEmpty()) {
                return loaded;
            }
        }
    }

    /**
     * Removes payments outside [startInclusive, endExclusive). The loop runs backwards, so
     * removing an index does not shift the elements still to be visited.
     */
    private void retainPayNowRange(PayNowPageState state, long startInclusive, long endExclusive) {
        for (int index = state.payments.size() - 1; index >= 0; index--) {
            long receivedAt = state.payments.get(index).receivedAtEpochMillis;
            if (receivedAt < startInclusive || receivedAt >= endExclusive) {
                state.payments.remove(index);
            }
        }
    }

    /**
     * Builds a string that identifies a walk's result. Two walks match only if account, stall,
     * count and each payment's id, reference, time and amount agree in the same order. A walk with
     * no user or stall id cannot be verified and throws.
     */
    private String payNowSnapshotSignature(PayNowPageState state) throws IOException {
        if (state.userId.isEmpty() || state.stallId.isEmpty()) {
            throw new IOException("PayNow history verification scope is invalid");
        }
        // Fields are joined with the ASCII unit separator and payments with the record separator,
        // so adjacent values cannot run together into a matching string. For example, ids "ab"+"c"
        // and "a"+"bc" stay distinct.
        StringBuilder signature = new StringBuilder(state.userId)
                .append('\u001f')
                .append(state.stallId)
                .append('\u001f')
                .append(state.payments.size());
        for (AdminModels.PayNowHistoryPayment payment : state.payments) {
            signature.append('\u001e')
                    .append(payment.txnRefId)
                    .append('\u001f')
                    .append(payment.paymentReference)
                    .append('\u001f')
                    .append(payment.receivedAtEpochMillis)
                    .append('\u001f')
                    .append(payment.amountMinor);
        }
        return signature.toString();
    }

    private PayNowPageState selectedPayNowState() {
        return payNowStates.get(filter);
    }

    /**
     * Returns true and resets the selected range's state when its stored window bounds no longer
     * equal the window computed now, for example after midnight for TODAY. Only the selected range
     * is checked.
     */
    private boolean refreshPayNowRangeBoundary() {
        PayNowPageState state = selectedPayNowState();
        HistoryDateRange.Window window = filter.window(System.currentTimeMillis());
        String from = window.startInclusiveIso();
        String calendarEnd = window.endExclusiveIso();
        if (from.equals(state.receivedAtFrom) && calendarEnd.equals(state.calendarEndAt)) {
            return false;
        }
        state.reset(from, calendarEnd);
        return true;
    }

    /**
     * True only while the PayNow tab is showing this state's range, which decides whether a
     * finished load is drawn or just stored.
     */
    private boolean isSelectedPayNowState(PayNowPageState state) {
        return transactionType == TransactionType.PAYNOW && state == selectedPayNowState();
    }

    /**
     * Copies the verified walk into the live state. The cursor is cleared because the walk has
     * already followed every page, and loading is cleared so the range can be reloaded.
     */
    private void applyPayNowRange(PayNowPageState state, PayNowPageState loaded) {
        state.payments.clear();
        state.payments.addAll(loaded.payments);
        state.transactionIds.clear();
        state.transactionIds.addAll(loaded.transactionIds);
        state.userId = loaded.userId;
        state.stallId = loaded.stallId;
        state.receivedAtTo = loaded.receivedAtTo;
        state.rangeStartEpochMillis = loaded.rangeStartEpochMillis;
        state.rangeEndEpochMillis = loaded.rangeEndEpochMillis;
        state.nextCursor = "";
        state.initialError = null;
        state.loadMoreError = null;
        state.loaded = true;
        state.loading = false;
    }

    /**
     * Rejects a page before adding anything if it has no user id, comes from a different user or
     * stall than earlier pages, returns the same cursor it was asked for, is empty but promises
     * more, or repeats a transaction id.
     */
    private void appendPayNowPage(PayNowPageState state, AdminModels.PayNowHistoryPage page,
            String requestedCursor) throws IOException {
        String pageUserId = page.user.id == null ? "" : page.user.id.trim();
        if (pageUserId.isEmpty()) {
            throw new IOException("PayNow history page user is invalid");
        }
        // Account and stall are compared only after the first page, because the first page is what
        // sets them.
        if (state.loaded
                && (!state.userId.equals(pageUserId) || !state.stallId.equals(page.stallId))) {
            throw new IOException("PayNow history page changed account or stall");
        }
        // A page whose next cursor equals the requested cursor would make the walk fetch the same
        // page forever, so it fails at once.
        if (!requestedCursor.isEmpty() && requestedCursor.equals(page.nextCursor)) {
            throw new IOException("PayNow history cursor repeated");
        }
        if (page.payments.isEmpty() && page.hasNextPage()) {
            throw new IOException("PayNow history returned an empty continuation page");
        }
        // add returns false for an id repeated within the page. The contains check catches an id
        // already seen on an earlier page, including one that was trimmed from payments.
        Set<String> pageTransactionIds = new HashSet<>();
        for (AdminModels.PayNowHistoryPayment payment : page.payments) {
            if (!pageTransactionIds.add(payment.txnRefId)
                    || state.transactionIds.contains(payment.txnRefId)) {
                throw new IOException("PayNow history repeated a transaction");
            }
        }
        if (!state.loaded) {
            state.userId = pageUserId;
            state.stallId = page.stallId;
        }
        state.payments.addAll(page.payments);
        state.transactionIds.addAll(pageTransactionIds);
        state.nextCursor = page.nextCursor;
        state.initialError = null;
        state.loadMoreError = null;
        state.loaded = true;
    }

    /**
     * Selecting the range already selected reloads it. Otherwise the buttons are restyled for the
     * new range, and then its data is loaded or refreshed.
     */
    private void selectFilter(HistoryDateRange selected) {
        if (selected == null) {
            return;
        }
        if (selected == filter) {
            refreshSelectedType();
            return;
        }
        filter = selected;
        updateFilterButtons();
        refreshSelectedType();
    }

    /**
     * The menu is not opened after dismissal, or while the More button is disabled during a load.
     */
    private void showMoreDateRanges(View anchor) {
        if (dismissed || anchor == null || !anchor.isEnabled()) {
            return;
        }
        PopupMenu menu = new PopupMenu(activity, anchor);
        // Item ids 1, 2 and 3 stand for YESTERDAY, THIS_WEEK and LAST_WEEK. The click listener
        // below maps them back, so the two must stay in step.
        menu.getMenu().add(0, 1, 0, R.string.order_history_filter_yesterday)
                .setCheckable(true);
        menu.getMenu().add(0, 2, 1, R.string.order_history_filter_this_week)
                .setCheckable(true);
        menu.getMenu().add(0, 3, 2, R.string.order_history_filter_last_week)
                .setCheckable(true);
        // Makes the group an exclusive check group, so at most one range appears checked. When
        // TODAY is selected, none of the three items is checked.
        menu.getMenu().setGroupCheckable(0, true, true);
        if (filter == HistoryDateRange.YESTERDAY) {
            menu.getMenu().findItem(1).setChecked(true);
        } else if (filter == HistoryDateRange.THIS_WEEK) {
            menu.getMenu().findItem(2).setChecked(true);
        } else if (filter == HistoryDateRange.LAST_WEEK) {
            menu.getMenu().findItem(3).setChecked(true);
        }
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    selectFilter(HistoryDateRange.YESTERDAY);
                    return true;
                case 2:
                    selectFilter(HistoryDateRange.THIS_WEEK);
                    return true;
                case 3:
                    selectFilter(HistoryDateRange.LAST_WEEK);
                    return true;
                default:
                    return false;
            }
        });
        // A closing popup restores the display mode on the history dialog's window, or on the
        // activity's window when no dialog exists.
        menu.setOnDismissListener(ignored -> enterImmersiveMode(
                dialog == null ? activity.getWindow() : dialog.getWindow()));
        menu.show();
    }

    /**
     * Draws the kept orders. The date buttons are re-enabled here because showOrderLoading
     * disabled them.
     */
    private void renderOrderHistory() {
        AdminModels.OrderHistory current = history;
        if (current == null) {
            return;
        }
        setDateFilterEnabled(true);
        List<AdminModels.OrderHistoryOrder> orders = current.orders;
        summaryContainer.setVisibility(View.VISIBLE);
        renderSummary(orders);
        ordersContainer.removeAllViews();
        if (orders.isEmpty()) {
            showEmptyState(filter == HistoryDateRange.TODAY
                            ? R.string.order_history_empty_today_title
                            : R.string.order_history_empty_range_title,
                    activity.getString(filter == HistoryDateRange.TODAY
                            ? R.string.order_history_empty_today_message
                            : R.string.order_history_empty_range_message));
            return;
        }
        stateContainer.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // With 250 orders, 100 cards are drawn, followed by a note built from 100 and 250. The
        // summary above still counts and totals all 250.
        int visibleLimit = Math.min(orders.size(), MAX_ORDER_VISIBLE_RECORDS);
        for (int index = 0; index < visibleLimit; index++) {
            addOrderCard(inflater, orders.get(index));
        }
        if (orders.size() > visibleLimit) {
            addDisplayLimitNote(
                    R.string.order_history_display_limit,
                    visibleLimit,
                    orders.size());
        }
        // Posting the scroll waits until the new cards are laid out, so the list opens at the top.
        scroll.post(() -> scroll.scrollTo(0, 0));
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Same layout as the order view, but it reads the selected range's PayNow state and its
     * payments.
     */
    private void renderPayNowHistory() {
        PayNowPageState state = selectedPayNowState();
        if (!state.loaded) {
            return;
        }
        setDateFilterEnabled(true);
        summaryContainer.setVisibility(View.VISIBLE);
        renderPayNowSummary(state.payments);
        ordersContainer.removeAllViews();
        if (state.payments.isEmpty()) {
            showEmptyState(
                    filter == HistoryDateRange.TODAY
                            ? R.string.paynow_history_empty_today_title
                            : R.string.paynow_history_empty_range_title,
                    activity.getString(filter == HistoryDateRange.TODAY
                            ? R.string.paynow_history_empty_today_message
                            : R.string.paynow_history_empty_range_message));
            return;
        }
        stateContainer.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int visibleLimit = Math.min(state.payments.size(), MAX_PAYNOW_VISIBLE_RECORDS);
        for (int index = 0; index < visibleLimit; index++) {
            addPayNowCard(inflater, state.payments.get(index));
        }
        if (state.payments.size() > visibleLimit) {
            addDisplayLimitNote(
                    R.string.paynow_history_display_limit,
                    visibleLimit,
                    state.payments.size());
        }
        scroll.post(() -> scroll.scrollTo(0, 0));
        enterImmersiveMode(dialog.getWindow());
    }

    private void addDisplayLimitNote(int messageResource, int visibleCount, int totalCount) {
        TextView note = new TextView(activity);
        note.setText(activity.getString(messageResource, visibleCount, totalCount));
        note.setTextColor(color(R.color.dashboard_secondary_text));
        note.setTextSize(12F);
        note.setGravity(Gravity.CENTER);
        note.setPadding(dp(12), dp(8), dp(12), dp(12));
        ordersContainer.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the count and the total for all orders in the range. checkedMinorUnitSum throws
     * IllegalArgumentException on a negative amount or an overflowing sum, as does formatSgd for a
     * negative total.
     */
    private void renderSummary(List<AdminModels.OrderHistoryOrder> orders) {
        int orderCount = orders.size();
        countText.setText(activity.getResources().getQuantityString(
                R.plurals.order_history_order_count,
                orderCount,
                orderCount));
        long totalMinor = 0L;
        for (AdminModels.OrderHistoryOrder order : orders) {
            totalMinor = checkedMinorUnitSum(totalMinor, order.totalAmountMinor);
        }
        totalText.setText(activity.getString(R.string.order_history_summary_total, formatSgd(totalMinor)));
        // The report button is enabled only when there is at least one order.
        // updateReportPrintButton still keeps it disabled while a print is in flight.
        updateReportPrintButton(!orders.isEmpty());
    }

    private void renderPayNowSummary(List<AdminModels.PayNowHistoryPayment> payments) {
        int paymentCount = payments.size();
        countText.setText(activity.getResources().getQuantityString(
                R.plurals.paynow_history_payment_count,
                paymentCount,
                paymentCount));
        long totalMinor = 0L;
        for (AdminModels.PayNowHistoryPayment payment : payments) {
            totalMinor = checkedMinorUnitSum(totalMinor, payment.amountMinor);
        }
        totalText.setText(activity.getString(
                R.string.paynow_history_summary_total,
                formatSgd(totalMinor)));
        updateReportPrintButton(!payments.isEmpty());
    }

    /**
     * Fills one payment row with its reference, its time in the Singapore zone, its transaction id
     * and its amount.
     */
    private void addPayNowCard(LayoutInflater inflater, AdminModels.PayNowHistoryPayment payment) {
        View row = inflater.inflate(R.layout.row_paynow_history_payment, ordersContainer, false);
        TextView reference = row.findViewById(R.id.payNowHistoryReference);
        TextView status = row.findViewById(R.id.payNowHistoryStatus);
        TextView time = row.findViewById(R.id.payNowHistoryTime);
        TextView transaction = row.findViewById(R.id.payNowHistoryTransaction);
        TextView total = row.findViewById(R.id.payNowHistoryTotal);

        String referenceLabel = activity.getString(
                R.string.paynow_history_reference,
                payment.paymentReference);
        reference.setText(referenceLabel);
        reference.setContentDescription(referenceLabel);
        time.setText(formatPayNowTime(payment));
        String transactionLabel = activity.getString(
                R.string.paynow_history_transaction,
                payment.txnRefId);
        transaction.setText(transactionLabel);
        transaction.setContentDescription(transactionLabel);
        total.setText(activity.getString(
                R.string.paynow_history_payment_total,
                formatSgd(payment.amountMinor)));

        Drawable statusBackground = status.getBackground();
        if (statusBackground != null) {
            // mutate gives this row its own copy of the drawable state, so tinting it does not
            // recolor other views built from the same drawable resource.
            statusBackground = statusBackground.mutate();
            statusBackground.setTint(color(R.color.status_online_surface));
            status.setBackground(statusBackground);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = dp(7);
        ordersContainer.addView(row, layoutParams);
    }

    /**
     * Builds one order card with its id, time, customer, total, status, print button and item
     * rows.
     */
    private void addOrderCard(LayoutInflater inflater, AdminModels.OrderHistoryOrder order) {
        View row = inflater.inflate(R.layout.row_order_history_order, ordersContainer, false);
        TextView idText = row.findViewById(R.id.orderHistoryOrderId);
        TextView status = row.findViewById(R.id.orderHistoryOrderStatus);
        TextView time = row.findViewById(R.id.orderHistoryOrderTime);
        TextView customer = row.findViewById(R.id.orderHistoryOrderCustomer);
        TextView total = row.findViewById(R.id.orderHistoryOrderTotal);
        LinearLayout items = row.findViewById(R.id.orderHistoryOrderItems);
        Button print = row.findViewById(R.id.orderHistoryPrintButton);

        String orderId = activity.getString(R.string.order_history_order_id, order.id);
        idText.setText(orderId);
        idText.setContentDescription(orderId);
        time.setText(formatOrderTime(order));
        String customerName = hasText(order.customerName)
                ? order.customerName
                : activity.getString(R.string.order_history_customer_unknown);
        customer.setText(activity.getString(R.string.order_history_customer, customerName));
        total.setText(activity.getString(R.string.order_history_order_total,
                formatSgd(order.totalAmountMinor)));
        renderStatus(status, order);
        // The print button is enabled only when OrderHistoryPrintPolicy allows a reprint. A
        // disabled button gets no click listener.
        boolean canReprint = OrderHistoryPrintPolicy.canReprint(order);
        print.setEnabled(canReprint);
        print.setText(canReprint
                ? R.string.order_history_print
                : R.string.order_history_print_not_available);
        if (canReprint) {
            print.setOnClickListener(view -> showPrintPicker(order, print));
        }

        // An order with no items gets a single line saying that item details are missing.
        if (order.items.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(R.string.order_history_no_item_details);
            empty.setTextColor(color(R.color.dashboard_secondary_text));
            empty.setTextSize(12F);
            empty.setPadding(0, dp(5), 0, dp(5));
            items.addView(empty);
        } else {
            for (AdminModels.OrderHistoryItem item : order.items) {
                addItemRow(inflater, items, item);
            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = dp(7);
        ordersContainer.addView(row, layoutParams);
    }

    /**
     * Refuses while another print is pending, showing a busy toast, and refuses silently after
     * dismissal.
     */
    private void showPrintPicker(AdminModels.OrderHistoryOrder order, Button printButton) {
        if (dismissed || printInFlight) {
            if (printInFlight) {
                Toast.makeText(activity, R.string.order_history_print_busy, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // labels and documents are index-aligned. The index of the tapped item selects the
        // document at that position, so reordering one array without the other would print the
        // wrong document.
        String[] labels = new String[]{
                activity.getString(R.string.admin_print_receipt),
                activity.getString(R.string.admin_print_order_chit),
                activity.getString(R.string.admin_print_delivery_chit),
        };
        OrderHistoryPrintDocument[] documents = new OrderHistoryPrintDocument[]{
                OrderHistoryPrintDocument.RECEIPT,
                OrderHistoryPrintDocument.ORDER_CHIT,
                OrderHistoryPrintDocument.DELIVERY_CHIT,
        };
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.order_history_print_title, order.id))
                .setItems(labels, (ignored, which) -> requestPrint(order, documents[which], printButton))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The picker is remembered so both dismissal paths can close it together with the main
        // dialog.
        printDialog = alert;
        // The field is cleared only if it still refers to this alert, so closing an older picker
        // cannot clear the reference to a newer one.
        alert.setOnDismissListener(ignored -> {
            if (printDialog == alert) {
                printDialog = null;
            }
            enterImmersiveMode(dialog == null ? activity.getWindow() : dialog.getWindow());
        });
        alert.show();
        enterImmersiveMode(alert.getWindow());
    }

    /**
     * Locks out other prints, shows "printing" on this card's button and hands the request to the
     * listener. The callback undoes all of that on the UI thread.
     */
    private void requestPrint(AdminModels.OrderHistoryOrder order,
                              OrderHistoryPrintDocument document,
                              Button printButton) {
        if (printInFlight || dismissed) {
            return;
        }
        printInFlight = true;
        updateReportPrintButton(false);
        printButton.setEnabled(false);
        printButton.setText(R.string.order_history_printing);
        PrintResultCallback callback = (success, detail) -> activity.runOnUiThread(() -> {
            // The flag is cleared before the dismissal check, so a late callback still releases
            // the print lock.
            printInFlight = false;
            if (dismissed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            printButton.setEnabled(true);
            printButton.setText(R.string.order_history_print);
            // The report button's state is recomputed from the current data rather than restored,
            // because the range may have changed while printing.
            updateReportPrintButton(hasCompleteSelectedRecords());
            if (success) {
                Toast.makeText(activity, R.string.order_history_print_success, Toast.LENGTH_LONG)
                        .show();
            } else {
                String safeDetail = hasText(detail)
                        ? detail
                        : activity.getString(R.string.order_history_print_unavailable);
                Toast.makeText(
                        activity,
                        activity.getString(R.string.order_history_print_failed, safeDetail),
                        Toast.LENGTH_LONG)
                        .show();
            }
            enterImmersiveMode(dialog == null ? activity.getWindow() : dialog.getWindow());
        });
        // With no listener, the callback runs right away and reports failure.
        if (listener == null) {
            callback.onComplete(false, "");
            return;
        }
        // A listener that throws is treated as a failed print. The exception's message becomes the
        // detail, or the generic text when that message is null or blank.
        try {
            listener.onOrderHistoryPrintRequested(order, document, callback);
        } catch (Throwable error) {
            callback.onComplete(false, error.getMessage());
        }
    }

    /**
     * Prints a report of the range on screen, checking in order: a shifted window, which triggers
     * a reload; too many records; a pending print or incomplete data; and then whether the report
     * can be built.
     */
    private void requestSelectedRangeReport() {
        if (dismissed) {
            return;
        }
        // If the PayNow window has moved, the button press only reloads the new range.
        // renderSelectedType finds the reset state not loaded and starts the fetch.
        if (transactionType == TransactionType.PAYNOW && refreshPayNowRangeBoundary()) {
            renderSelectedType();
            return;
        }
        if (transactionType == TransactionType.ORDERS && refreshOrderRangeBoundary()) {
            loadOrderHistory();
            return;
        }
        int selectedRecordCount = selectedRecordCount();
        // The 100-record limit applies to both transaction types. A range of 101 loaded orders is
        // refused with a toast and no report is built.
        if (selectedRecordCount > MAX_PAYNOW_VISIBLE_RECORDS) {
            Toast.makeText(
                    activity,
                    R.string.history_report_too_many_records,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Data that is still loading, failed, empty or from another range cannot be printed. The
        // busy toast appears only when a print is pending.
        if (printInFlight || !hasCompleteSelectedRecords()) {
            if (printInFlight) {
                Toast.makeText(activity, R.string.order_history_print_busy, Toast.LENGTH_SHORT)
                        .show();
            }
            return;
        }
        final HistoryReport report;
        // An IllegalArgumentException or ArithmeticException while building the report is shown as
        // a generic print failure, and the print lock is never taken.
        try {
            report = selectedRangeReport();
        } catch (IllegalArgumentException | ArithmeticException error) {
            Toast.makeText(
                    activity,
                    activity.getString(
                            R.string.order_history_print_failed,
                            activity.getString(R.string.order_history_print_unavailable)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        printInFlight = true;
        updateReportPrintButton(false);
        PrintResultCallback callback = (success, detail) -> activity.runOnUiThread(() -> {
            printInFlight = false;
            if (dismissed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            updateReportPrintButton(hasCompleteSelectedRecords());
            if (success) {
                Toast.makeText(activity, R.string.history_report_print_success, Toast.LENGTH_LONG)
                        .show();
            } else {
                String safeDetail = hasText(detail)
                        ? detail
                        : activity.getString(R.string.order_history_print_unavailable);
                Toast.makeText(
                        activity,
                        activity.getString(R.string.order_history_print_failed, safeDetail),
                        Toast.LENGTH_LONG)
                        .show();
            }
            enterImmersiveMode(dialog == null ? activity.getWindow() : dialog.getWindow());
        });
        if (listener == null) {
            callback.onComplete(false, "");
            return;
        }
        try {
            listener.onHistoryReportPrintRequested(report, callback);
        } catch (Throwable error) {
            callback.onComplete(false, error.getMessage());
        }
    }

    /**
     * Turns the selected type's loaded records into report entries. The report bounds are the
     * interval the records were actually fetched and trimmed for.
     */
    private HistoryReport selectedRangeReport() {
        HistoryDateRange.Window window = filter.window(System.currentTimeMillis());
        long startInclusiveEpochMillis = window.startInclusiveEpochMillis;
        long endExclusiveEpochMillis = window.endExclusiveEpochMillis;
        String stallId;
        HistoryReport.TransactionType reportType;
        ArrayList<HistoryReport.Entry> entries = new ArrayList<>();
        if (transactionType == TransactionType.PAYNOW) {
            PayNowPageState state = selectedPayNowState();
            stallId = state.stallId;
            reportType = HistoryReport.TransactionType.PAYNOW;
            // Use the exact fetched interval.
            startInclusiveEpochMillis = state.rangeStartEpochMillis;
            endExclusiveEpochMillis = state.rangeEndEpochMillis;
            for (AdminModels.PayNowHistoryPayment payment : state.payments) {
                entries.add(new HistoryReport.Entry(
                        payment.receivedAtEpochMillis,
                        payment.paymentReference,
                        payment.amountMinor));
            }
        } else {
            // history can be null here only if it was cleared after hasCompleteSelectedRecords
            // checked it. In that case IllegalArgumentException becomes the generic failure toast.
            AdminModels.OrderHistory current = history;
            if (current == null) {
                throw new IllegalArgumentException("Order history is unavailable");
            }
            stallId = current.stallId;
            reportType = HistoryReport.TransactionType.ORDERS;
            startInclusiveEpochMillis = orderRangeStartEpochMillis;
            endExclusiveEpochMillis = orderRangeEndEpochMillis;
            for (AdminModels.OrderHistoryOrder order : current.orders) {
                // The display number is the preferred reference, and the order id is used when the
                // display number is blank.
                String reference = hasText(order.displayNumber)
                        ? order.displayNumber
                        : order.id;
                entries.add(new HistoryReport.Entry(
                        order.createdAtEpochMillis,
                        reference,
                        order.totalAmountMinor));
            }
        }
        return new HistoryReport(
                stallId,
                reportType,
                activity.getString(dateRangeLabel(filter)),
                startInclusiveEpochMillis,
                endExclusiveEpochMillis,
                entries);
    }

    /**
     * True only for data that has finished loading without an error and holds at least one record.
     * For orders the loaded range must also belong to the current filter.
     */
    private boolean hasCompleteSelectedRecords() {
        if (transactionType == TransactionType.PAYNOW) {
            PayNowPageState state = selectedPayNowState();
            return state.loaded
                    && !state.loading
                    && state.initialError == null
                    && !state.payments.isEmpty();
        }
        return history != null
                && orderRangeFilter == filter
                && !orderLoading
                && orderLoadError == null
                && !history.orders.isEmpty();
    }

    /**
     * Returns 0 while the selected type is loading or has nothing loaded, so the 100-record check
     * in the report path passes and the completeness check makes the decision.
     */
    private int selectedRecordCount() {
        if (transactionType == TransactionType.PAYNOW) {
            PayNowPageState state = selectedPayNowState();
            return state.loaded && !state.loading ? state.payments.size() : 0;
        }
        return history == null || orderLoading ? 0 : history.orders.size();
    }

    /**
     * Adds two minor-unit amounts and rejects negatives and overflow. For example, total 5 with
     * amount Long.MAX_VALUE - 4 throws, because amount exceeds Long.MAX_VALUE - 5.
     */
    private static long checkedMinorUnitSum(long total, long amount) {
        if (total < 0L || amount < 0L || amount > Long.MAX_VALUE - total) {
            throw new IllegalArgumentException("History total is invalid");
        }
        return total + amount;
    }

    /**
     * Splits minor units into dollars and two-digit cents. 12345 becomes "S$123.45" and 5 becomes
     * "S$0.05". The fixed ROOT locale keeps the dot and the ASCII digits.
     */
    private static String formatSgd(long amountMinor) {
        if (amountMinor < 0L) {
            throw new IllegalArgumentException("History amount is invalid");
        }
        return String.format(Locale.ROOT, "S$%d.%02d", amountMinor / 100L, amountMinor % 100L);
    }

    /**
     * Adds one item line. The options and note lines are made visible only when there is text for
     * them.
     */
    private void addItemRow(LayoutInflater inflater, LinearLayout container,
                            AdminModels.OrderHistoryItem item) {
        View row = inflater.inflate(R.layout.row_order_history_item, container, false);
        TextView quantity = row.findViewById(R.id.orderHistoryItemQuantity);
        TextView name = row.findViewById(R.id.orderHistoryItemName);
        TextView options = row.findViewById(R.id.orderHistoryItemOptions);
        TextView note = row.findViewById(R.id.orderHistoryItemNote);

        quantity.setText(activity.getString(R.string.order_history_item_quantity, item.quantity));
        name.setText(hasText(item.name) ? item.name : activity.getString(R.string.order_history_no_item_details));
        List<String> labels = optionLabels(item);
        if (!labels.isEmpty()) {
            options.setText(activity.getString(
                    R.string.order_history_item_options,
                    TextUtils.join(" • ", labels)));
            options.setVisibility(View.VISIBLE);
        }
        if (hasText(item.itemNote)) {
            note.setText(activity.getString(R.string.order_history_item_note, item.itemNote));
            note.setVisibility(View.VISIBLE);
        }
        container.addView(row);
    }

    /**
     * Builds labels from the modifier selections, as "group: option" when the group has a name.
     * item.options is used only when the selections produce no label at all.
     */
    private List<String> optionLabels(AdminModels.OrderHistoryItem item) {
        ArrayList<String> labels = new ArrayList<>();
        for (AdminModels.OrderHistoryModifierSelection selection : item.modifierSelections) {
            for (AdminModels.OrderHistoryModifierOption option : selection.options) {
                if (hasText(selection.groupName)) {
                    labels.add(activity.getString(
                            R.string.order_history_modifier_option,
                            selection.groupName,
                            option.name));
                } else {
                    labels.add(option.name);
                }
            }
        }
        if (labels.isEmpty()) {
            labels.addAll(item.options);
        }
        return labels;
    }

    /**
     * A positive epoch is formatted in the Singapore zone with the user's locale. Otherwise the
     * raw createdAt text is shown, and the placeholder is used when that is blank.
     */
    private String formatOrderTime(AdminModels.OrderHistoryOrder order) {
        if (order.createdAtEpochMillis > 0L) {
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                    locale());
            format.setTimeZone(TimeZone.getTimeZone(SINGAPORE_TIME_ZONE));
            return format.format(new Date(order.createdAtEpochMillis));
        }
        if (hasText(order.createdAt)) {
            return order.createdAt;
        }
        return activity.getString(R.string.order_history_time_unavailable);
    }

    private String formatPayNowTime(AdminModels.PayNowHistoryPayment payment) {
        if (payment.receivedAtEpochMillis > 0L) {
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                    locale());
            format.setTimeZone(TimeZone.getTimeZone(SINGAPORE_TIME_ZONE));
            return format.format(new Date(payment.receivedAtEpochMillis));
        }
        if (hasText(payment.receivedAt)) {
            return payment.receivedAt;
        }
        return activity.getString(R.string.order_history_time_unavailable);
    }

    /**
     * Picks the status text and the chip colors from one normalized value. Failure-like words are
     * checked before pending-like words, and anything else gets the online colors.
     */
    private void renderStatus(TextView status, AdminModels.OrderHistoryOrder order) {
        // order.status wins over paymentStatus, and a missing pair counts as "paid".
        String value = hasText(order.status) ? order.status : order.paymentStatus;
        if (!hasText(value)) {
            value = "paid";
        }
        String normalized = normalizeStatus(value);
        status.setText(localizedStatus(normalized, value));
        int background;
        int foreground;
        // Substring matching means "payment_failed", normalized to "payment failed", gets the
        // offline colors because it contains "fail".
        if (normalized.contains("cancel") || normalized.contains("reject")
                || normalized.contains("declin") || normalized.contains("fail")) {
            background = color(R.color.status_offline_surface);
            foreground = color(R.color.offline_text);
        } else if (normalized.contains("pending") || normalized.contains("new")
                || normalized.contains("wait") || normalized.contains("placed")) {
            background = color(R.color.dashboard_attention);
            foreground = color(R.color.dashboard_text);
        } else {
            background = color(R.color.status_online_surface);
            foreground = color(R.color.status_online_text);
        }
        Drawable drawable = status.getBackground();
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setTint(background);
            status.setBackground(drawable);
        }
        status.setTextColor(foreground);
    }

    /**
     * Maps known status words to localized labels in a fixed order, so the first matching rule
     * wins. A status no rule matches is shown as title-cased words built from the raw value.
     */
    private String localizedStatus(String normalized, String raw) {
        if ("paid".equals(normalized)) {
            return activity.getString(R.string.order_history_status_paid);
        }
        if (normalized.contains("cancel")) {
            return activity.getString(R.string.order_history_status_cancelled);
        }
        if (normalized.contains("reject") || normalized.contains("declin")) {
            return activity.getString(R.string.order_history_status_rejected);
        }
        if (normalized.contains("prepar") || normalized.contains("processing")
                || normalized.contains("in progress")) {
            return activity.getString(R.string.order_history_status_preparing);
        }
        if (normalized.contains("ready")) {
            return activity.getString(R.string.order_history_status_ready);
        }
        if (normalized.contains("complete") || normalized.contains("fulfilled")
                || normalized.contains("delivered") || normalized.contains("collected")) {
            return activity.getString(R.string.order_history_status_completed);
        }
        if (normalized.contains("accept") || normalized.contains("confirm")) {
            return activity.getString(R.string.order_history_status_accepted);
        }
        if (normalized.contains("pending") || normalized.contains("new")
                || normalized.contains("wait") || normalized.contains("placed")) {
            return activity.getString(R.string.order_history_status_pending);
        }
        return displayWords(raw);
    }

    /**
     * Trims, lowercases with the ROOT locale and turns underscores and hyphens into spaces, then
     * collapses runs of spaces. For example, " Ready-For_Pickup " becomes "ready for pickup".
     */
    private String normalizeStatus(String value) {
        return value.trim().toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("\\s+", " ");
    }

    /**
     * Title-cases each word with the user's locale. "out_for_delivery" matches no rule in
     * localizedStatus, so it is shown as "Out For Delivery".
     */
    private String displayWords(String value) {
        String normalized = normalizeStatus(value);
        String[] words = normalized.split(" ");
        StringBuilder output = new StringBuilder();
        Locale locale = locale();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            if (output.length() > 0) {
                output.append(' ');
            }
            output.append(word.substring(0, 1).toUpperCase(locale));
            if (word.length() > 1) {
                output.append(word.substring(1));
            }
        }
        // A value with no words falls back to the "paid" label.
        return output.length() == 0 ? activity.getString(R.string.order_history_status_paid) : output.toString();
    }

    private void updateFilterButtons() {
        boolean todaySelected = filter == HistoryDateRange.TODAY;
        styleFilterButton(todayButton, todaySelected);
        styleFilterButton(moreButton, !todaySelected);
        // When a range other than TODAY is selected, the More button shows that range's name.
        moreButton.setText(todaySelected ? R.string.order_history_filter_more : dateRangeLabel(filter));
    }

    private void updateTransactionTypeButtons() {
        boolean paySelected = transactionType == TransactionType.PAYNOW;
        styleFilterButton(payNowButton, paySelected);
        styleFilterButton(ordersButton, !paySelected);
    }

    private void setDateFilterEnabled(boolean enabled) {
        todayButton.setEnabled(enabled);
        moreButton.setEnabled(enabled);
    }

    private int dateRangeLabel(HistoryDateRange selected) {
        switch (selected) {
            case TODAY:
                return R.string.order_history_filter_today;
            case YESTERDAY:
                return R.string.order_history_filter_yesterday;
            case THIS_WEEK:
                return R.string.order_history_filter_this_week;
            case LAST_WEEK:
                return R.string.order_history_filter_last_week;
            default:
                return R.string.order_history_filter_more;
        }
    }

    /**
     * Selection is reflected in the activated and selected states as well as in explicit tint and
     * text colors.
     */
    private void styleFilterButton(Button button, boolean selected) {
        button.setActivated(selected);
        button.setSelected(selected);
        button.setBackgroundTintList(ColorStateList.valueOf(
                color(selected ? R.color.dashboard_count : R.color.dashboard_surface)));
        button.setTextColor(color(selected ? R.color.dashboard_count_text : R.color.dashboard_text));
    }

    private void updateReportPrintButton(boolean enabled) {
        if (reportPrintButton == null) {
            return;
        }
        // A pending print always disables the button, whatever the caller passes, and the content
        // description then says that printing is in progress.
        boolean actionEnabled = enabled && !printInFlight;
        reportPrintButton.setEnabled(actionEnabled);
        reportPrintButton.setAlpha(actionEnabled ? 1.0F : 0.38F);
        reportPrintButton.setContentDescription(activity.getString(
                printInFlight
                        ? R.string.history_report_printing
                        : R.string.history_report_print));
    }

    /**
     * Discards all loaded data for both types, bumps the order generation and every PayNow
     * generation, and locks the tabs and date buttons. The sign-in state has no retry button, and
     * this controller offers no way to re-enable those controls.
     */
    private void showAuthenticationRequired() {
        orderGeneration++;
        orderLoading = false;
        history = null;
        orderLoadError = null;
        orderRangeFilter = null;
        orderRangeStartAt = "";
        orderRangeEndAt = "";
        orderRangeStartEpochMillis = 0L;
        orderRangeEndEpochMillis = 0L;
        // Empty bounds can never equal a computed window, so any later boundary check on these
        // states reports a change.
        for (PayNowPageState state : payNowStates.values()) {
            state.reset("", "");
        }
        countText.setText("");
        totalText.setText("");
        updateReportPrintButton(false);
        setDateFilterEnabled(false);
        payNowButton.setEnabled(false);
        ordersButton.setEnabled(false);
        showState(
                R.string.order_history_sign_in_title,
                activity.getString(R.string.order_history_sign_in_message),
                false,
                false);
        if (!authenticationCallbackSent && listener != null) {
            authenticationCallbackSent = true;
            listener.onOrderHistoryAuthenticationRequired();
        }
    }

    private void showOrderLoading() {
        countText.setText("");
        totalText.setText("");
        setDateFilterEnabled(false);
        showState(
                R.string.order_history_loading_title,
                activity.getString(R.string.order_history_loading_message),
                true,
                false);
    }

    private void showPayNowLoading() {
        countText.setText("");
        totalText.setText("");
        setDateFilterEnabled(false);
        showState(
                R.string.paynow_history_loading_title,
                activity.getString(R.string.paynow_history_loading_message),
                true,
                false);
    }

    private void showOrderLoadError() {
        countText.setText("");
        totalText.setText("");
        setDateFilterEnabled(true);
        // OrderHistoryRangeTooLargeException picks the "too large" text, and every other error
        // shows the network error text.
        boolean tooLarge = orderLoadError instanceof OrderHistoryRangeTooLargeException;
        showState(
                tooLarge
                        ? R.string.order_history_too_large_title
                        : R.string.order_history_error_title,
                activity.getString(tooLarge
                        ? R.string.order_history_too_large_message
                        : R.string.order_history_network_error),
                false,
                true);
    }

    private void showPayNowLoadError() {
        countText.setText("");
        totalText.setText("");
        setDateFilterEnabled(true);
        PayNowPageState state = selectedPayNowState();
        boolean tooLarge = state.initialError instanceof PayNowRangeTooLargeException;
        showState(
                tooLarge
                        ? R.string.paynow_history_too_large_title
                        : R.string.paynow_history_error_title,
                activity.getString(tooLarge
                        ? R.string.paynow_history_too_large_message
                        : R.string.paynow_history_network_error),
                false,
                true);
    }

    /**
     * Replaces the summary and the list with a status panel. The report button is disabled, and
     * retry is shown only when requested and disabled while loading.
     */
    private void showState(int title, String message, boolean loading, boolean showRetry) {
        updateReportPrintButton(false);
        summaryContainer.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        stateContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        retryButton.setEnabled(!loading);
        stateTitle.setText(title);
        stateMessage.setText(message);
        stateTitle.announceForAccessibility(stateTitle.getText());
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Unlike showState, the summary stays visible, so an empty range still shows its zero count
     * and total above the message.
     */
    private void showEmptyState(int title, String message) {
        updateReportPrintButton(false);
        summaryContainer.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.GONE);
        stateContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        stateTitle.setText(title);
        stateMessage.setText(message);
        stateTitle.announceForAccessibility(stateTitle.getText());
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Only an AdminApiException that reports itself as an authentication failure counts as one.
     */
    private boolean isAuthenticationFailure(Exception error) {
        return error instanceof AdminApiException && ((AdminApiException) error).isAuthenticationFailure();
    }

    /**
     * Submits nothing after dismissal or shutdown. A RejectedExecutionException from a shutdown
     * that happens between the check and the submit is ignored, so the task is silently dropped.
     */
    private void executeSafely(Runnable task) {
        if (dismissed || executor.isShutdown()) {
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Uses the first locale of the configuration's locale list, and falls back to the single
     * configuration locale below API 24.
     */
    private Locale locale() {
        Configuration configuration = activity.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    private int color(int colorResource) {
        return activity.getResources().getColor(colorResource, activity.getTheme());
    }

    /**
     * Converts dp to pixels using the display density and rounds. For example, 7 dp at density 2.0
     * gives 14 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Null, empty or whitespace-only text counts as absent.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static void enterImmersiveMode(Window window) {
        AppDisplayMode.apply(window);
    }
}
