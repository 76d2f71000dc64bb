/*
 * Hosts a full-screen stall administration dialog over an Activity. It signs the admin in with an
 * emailed one-time code, then shows the stall's menu, an ingredient availability screen, a
 * settings form, and nested editors for menu items, modifier groups and options. Every repository
 * call runs on one background scheduler, and each result is handed back to the UI thread, where
 * callbacks check the dismissed flag or whether their screen is still current before touching
 * views. The latest server snapshot sits in one field that every screen reads, and a five-second
 * poll replaces it when the catalogue revision changes. One content frame holds a single screen at
 * a time, swapped by removing all views, and a shared busy overlay sits above it; the Listener
 * tells the host about state changes, saved settings, sign-out, voice previews and closing.
 */
package com.mivabex.z80hardwaretest.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.mivabex.z80hardwaretest.AppDisplayMode;
import com.mivabex.z80hardwaretest.AppLanguageManager;
import com.mivabex.z80hardwaretest.LanPrinterClient;
import com.mivabex.z80hardwaretest.PayNowVoiceSettings;
import com.mivabex.z80hardwaretest.R;
import com.mivabex.z80hardwaretest.VoiceVolume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Instances are created only through the static show overloads, which return null when nothing can
 * be shown. Each instance owns its dialog and both executors, and stops them when it is dismissed;
 * a dismissed controller cannot be reopened, so the host calls show again for a new one.
 */
public final class StallAdminController {
    /**
     * Log tag for the state-ready, live-sync and printer-test messages below.
     */
    private static final String TAG = "Z80StallAdmin";
    /**
     * Background tints for the stall open/closed button, applied in renderOpenButton.
     */
    private static final int OPEN_COLOR = Color.rgb(231, 245, 235);
    private static final int CLOSED_COLOR = Color.rgb(252, 234, 234);
    /**
     * Text colour shared by every "closed", "sold out", "remove" and failed-print label, so these
     * negative states look the same on each screen.
     */
    private static final int CLOSED_TEXT_COLOR = Color.rgb(179, 38, 30);
    /**
     * Availability button tints used by both menu item rows and ingredient rows.
     */
    private static final int ENABLED_COLOR = Color.rgb(231, 245, 235);
    private static final int DISABLED_COLOR = Color.rgb(245, 247, 248);

    /**
     * Chooses the first screen renderInitialDestination shows after a sign-in or a restored
     * session; the constructor turns a null value into MENU.
     */
    public enum StartDestination {
        MENU,
        INGREDIENTS
    }

    /**
     * Callbacks into the hosting screen. The controller calls each of them from UI-thread code:
     * click handlers, screen renders, or the success and failure callbacks that executeSnapshot
     * and the other background tasks post back with runOnUiThread.
     */
    public interface Listener {
        /**
         * Called through prepareSnapshot whenever a menu or ingredient screen is rendered with
         * publishing on, and by the live poll when it stores a refreshed snapshot without
         * re-rendering.
         */
        void onAdminStateChanged(@NonNull AdminModels.Snapshot snapshot);

        /**
         * The two flags say which setting changed: open/close calls pass true/false, and
         * preparation-time changes pass false/true. The call comes before the menu is rebuilt from
         * the same snapshot.
         */
        default void onAdminSettingsPublished(@NonNull AdminModels.Snapshot snapshot,
                                               boolean openPublished, boolean prepTimePublished) {
        }

        /**
         * Gates reopening a closed stall. With the default false, or with no listener, tapping the
         * closed button only shows a toast and sends nothing.
         */
        default boolean canOpenStall() {
            return false;
        }

        default void onAdminSignedOut() {
        }

        /**
         * Called from the menu's History button with the stall id of the snapshot the menu was
         * rendered from.
         */
        default void onAdminHistoryRequested(@NonNull String stallId) {
        }

        default void onLanguageSelected(@NonNull String language) {
        }

        /**
         * Called each time a volume option is tapped, with the language checked at that moment and
         * that option's percentage constant.
         */
        default void onVolumePreviewRequested(@NonNull String language, int volumePercent) {
        }

        /**
         * Supplies the stored voice settings shown in the settings form; a null return is also
         * treated as defaults there.
         */
        default PayNowVoiceSettings getPayNowVoiceSettings(@NonNull String stallId) {
            return PayNowVoiceSettings.defaults();
        }

        /**
         * Called only after the server accepts a settings save and the returned snapshot's stall
         * id matches the one the form was opened for.
         */
        default void onPayNowVoiceSettingsChanged(@NonNull String stallId,
                                                  @NonNull PayNowVoiceSettings settings) {
        }

        /**
         * Receives the unsaved form values; the preview is only requested when all three language
         * templates pass validation.
         */
        default void onPayNowVoicePreviewRequested(@NonNull String language,
                                                   int volumePercent,
                                                   @NonNull PayNowVoiceSettings settings) {
        }

        /**
         * Called when the language radio selection changes, and once more after the settings
         * screen is first laid out.
         */
        default void onVoiceLanguagePrewarmRequested(@NonNull String language) {
        }

        /**
         * Called when the settings screen is left by Back, Logout or Save, so a preview still
         * playing can be stopped.
         */
        default void onVolumePreviewCancelled() {
        }

        default void onHoppyUpgradeRequested() {
        }

        default void onHoppyRollbackRequested() {
        }

        /**
         * Decides once per settings render whether the rollback link is visible.
         */
        default boolean isHoppyRollbackAvailable() {
            return false;
        }

        /**
         * Called from the dialog's dismiss listener, after background work has been shut down,
         * however the dialog was closed.
         */
        default void onAdminClosed() {
        }

        /**
         * Called after every successful ingredient load or toggle with the counts from the
         * server's list, not from the snapshot.
         */
        default void onIngredientStatusChanged(@NonNull String stallId,
                                               boolean hasDisabled,
                                               int disabledCount) {
        }
    }

    private final Activity activity;
    private final StallAdminRepository repository;
    /**
     * Keeps the pending email challenge across dialog openings so the code stage can be restored;
     * cleared once a session is obtained or the challenge is abandoned.
     */
    private final StallAdminLoginOtpStore loginOtpStore;
    private final StartDestination startDestination;
    @Nullable
    private final Listener listener;
    /**
     * Runs every repository call and the live poll on one thread, so requests run one at a time in
     * submission order and a poll never overlaps a save. Shut down on dismissal, after which
     * executeSafely drops new work.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate single thread for LAN printer tests, so a slow printer socket does not hold up
     * repository calls or polling on the main executor.
     */
    private final ExecutorService printerExecutor = Executors.newSingleThreadExecutor();
    private final LanPrinterClient lanPrinterClient = new LanPrinterClient();

    @Nullable
    private Dialog dialog;
    /**
     * Frame that holds exactly one screen at a time; every render path removes all its views
     * before adding its own, and several checks rely on that single-child rule.
     */
    @Nullable
    private FrameLayout content;
    @Nullable
    private View busyOverlay;
    @Nullable
    private TextView busyText;
    /**
     * Error label of the current login screen; set to null by prepareSnapshot once a data screen
     * replaces the login view.
     */
    @Nullable
    private TextView loginError;
    /**
     * Latest snapshot from the server, read by every screen and by the poll thread; null while the
     * login screen is shown, which also makes the poll do nothing.
     */
    @Nullable
    private AdminModels.Snapshot snapshot;
    /**
     * The one AlertDialog currently tracked by showImmersive; a new one dismisses the previous
     * one.
     */
    @Nullable
    private AlertDialog childDialog;
    /**
     * Volatile because background tasks and the poll read it to decide whether to post UI work at
     * all.
     */
    private volatile boolean dismissed;
    /**
     * Ensures the five-second poll is scheduled once per controller; it is never reset, so after a
     * sign-out and new sign-in the same schedule keeps running.
     */
    private volatile boolean liveSyncStarted;
    /**
     * Blocks a second ingredient load or toggle while one is pending. Cleared in each response
     * callback and whenever a menu or ingredient screen is rendered.
     */
    private volatile boolean ingredientRequestInFlight;
    /**
     * True from the moment a printer test is started until it finishes or is cancelled; read by
     * the IP field's watcher to keep the status line visible during a test.
     */
    private volatile boolean lanPrinterTestInProgress;
    /**
     * Handle to the running printer test so cancelLanPrinterTest can interrupt it.
     */
    @Nullable
    private volatile Future<?> lanPrinterTestTask;
    /**
     * Incremented by each showLogin. LoginOtpUiState records the value, so responses and
     * countdowns from an earlier login screen fail isCurrentLoginView and are ignored.
     */
    private long loginViewGeneration;

    /**
     * Opens on the menu with no listener.
     */
    @Nullable
    public static StallAdminController show(@Nullable Activity activity,
                                            @NonNull String apiBaseUrl) {
        return show(activity, apiBaseUrl, null);
    }

    @Nullable
    public static StallAdminController show(@Nullable Activity activity,
                                            @NonNull String apiBaseUrl,
                                            @Nullable Listener listener) {
        return show(activity, apiBaseUrl, StartDestination.MENU, listener);
    }

    /**
     * Builds the online repository from the base URL; an IllegalArgumentException from its
     * constructor is shown as a configuration toast and nothing is opened.
     */
    @Nullable
    public static StallAdminController show(@Nullable Activity activity,
                                            @NonNull String apiBaseUrl,
                                            @NonNull StartDestination startDestination,
                                            @Nullable Listener listener) {
        // A finishing Activity cannot host a new dialog, so null is returned before any repository
        // or dialog is created.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final HawkerOnlineAdminRepository repository;
        try {
            repository = new HawkerOnlineAdminRepository(activity, apiBaseUrl);
        } catch (IllegalArgumentException ex) {
            Toast.makeText(activity, R.string.admin_configuration_missing, Toast.LENGTH_LONG).show();
            return null;
        }
        StallAdminController controller =
                new StallAdminController(activity, repository, startDestination, listener);
        controller.start();
        return controller;
    }

    @Nullable
    public static StallAdminController show(@Nullable Activity activity,
                                            @Nullable StallAdminRepository repository,
                                            @Nullable Listener listener) {
        return show(activity, repository, StartDestination.MENU, listener);
    }

    /**
     * Uses a caller-supplied repository; unlike the URL overload, a null repository returns null
     * without a toast.
     */
    @Nullable
    public static StallAdminController show(@Nullable Activity activity,
                                            @Nullable StallAdminRepository repository,
                                            @NonNull StartDestination startDestination,
                                            @Nullable Listener listener) {
        if (activity == null || activity.isFinishing() || repository == null) {
            return null;
        }
        StallAdminController controller =
                new StallAdminController(activity, repository, startDestination, listener);
        controller.start();
        return controller;
    }

    private StallAdminController(@NonNull Activity activity,
                                 @NonNull StallAdminRepository repository,
                                 @NonNull StartDestination startDestination,
                                 @Nullable Listener listener) {
        this.activity = activity;
        this.repository = repository;
        // The OTP store is created per controller from the Activity, so each opening reads the
        // same stored challenge.
        this.loginOtpStore = new StallAdminLoginOtpStore(activity);
        // Guards against a null start destination even though the parameter is annotated non-null.
        this.startDestination =
                startDestination == null ? StartDestination.MENU : startDestination;
        this.listener = listener;
    }

    /**
     * Callable from any thread: the flag and executor shutdowns happen immediately, and dialog
     * work is posted to the UI thread. Setting dismissed first makes callbacks already queued by
     * background tasks skip their UI work.
     */
    public void dismiss() {
        dismissed = true;
        executor.shutdownNow();
        cancelLanPrinterTest();
        printerExecutor.shutdownNow();
        // Dismissing the main dialog also fires its dismiss listener, which repeats the shutdown
        // steps and notifies onAdminClosed.
        activity.runOnUiThread(() -> {
            if (childDialog != null && childDialog.isShowing()) {
                childDialog.dismiss();
            }
            childDialog = null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * False as soon as dismiss has been called, even before the posted dialog dismissal has run.
     */
    public boolean isShowing() {
        return !dismissed && dialog != null && dialog.isShowing();
    }

    /**
     * Builds the host dialog, then either resumes a stored session by loading a snapshot or shows
     * the login screen.
     */
    private void start() {
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(R.layout.dialog_stall_admin_host);
        content = dialog.findViewById(R.id.adminContent);
        busyOverlay = dialog.findViewById(R.id.adminBusyOverlay);
        busyText = dialog.findViewById(R.id.adminBusyText);
        // Runs for every way the dialog closes, including the screens' Close and Back buttons, so
        // executors and the printer test are always stopped. It also reapplies the display mode to
        // the Activity's own window.
        dialog.setOnDismissListener(dismissedDialog -> {
            dismissed = true;
            executor.shutdownNow();
            cancelLanPrinterTest();
            printerExecutor.shutdownNow();
            enterImmersiveMode(activity.getWindow());
            if (listener != null) {
                listener.onAdminClosed();
            }
        });
        // The window is adjusted after show so the full-screen size, keep-screen-on flag and
        // resize mode apply to the window being shown.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            enterImmersiveMode(window);
        }
        // With a stored session the first screen is loaded straight away. A failure that is not an
        // authentication error, while the session is still stored, opens the login view in
        // retry-sync mode instead of asking for a new code; otherwise the session is treated as
        // expired.
        if (repository.hasStoredSession()) {
            showBusy(R.string.admin_syncing);
            executeSnapshot(repository::load, this::renderInitialDestination, error -> {
                if (!isAuthenticationFailure(error) && repository.hasStoredSession()) {
                    showLogin(activity.getString(R.string.admin_otp_sync_failed), true);
                } else {
                    showLogin(activity.getString(R.string.admin_session_expired));
                }
            });
        } else {
            showLogin(null);
        }
    }

    private void showLogin(@Nullable String errorMessage) {
        showLogin(errorMessage, false);
    }

    /**
     * Rebuilds the login screen from scratch. The one button serves three roles, chosen by
     * LoginOtpUiState: send code, sign in with the code, or retry the sync for an already accepted
     * session.
     */
    private void showLogin(@Nullable String errorMessage, boolean resumeAcceptedSession) {
        // Any printer test from the settings screen is cancelled because its views are about to be
        // removed.
        cancelLanPrinterTest();
        hideBusy();
        // Clearing the snapshot stops the live poll from doing anything until a new sign-in stores
        // one.
        snapshot = null;
        // A fresh generation makes every earlier login view's pending callbacks and countdown
        // runnables stale.
        long generation = ++loginViewGeneration;
        View login = LayoutInflater.from(activity)
                .inflate(R.layout.view_stall_admin_login, content, false);
        content.removeAllViews();
        content.addView(login);
        EditText emailInput = login.findViewById(R.id.adminEmailInput);
        EditText otpInput = login.findViewById(R.id.adminOtpInput);
        TextView otpSentMessage = login.findViewById(R.id.adminOtpSentMessage);
        LinearLayout otpActions = login.findViewById(R.id.adminOtpActions);
        ScrollView loginScroll = login.findViewById(R.id.adminLoginScroll);
        Button sendOrSignIn = login.findViewById(R.id.adminLoginButton);
        Button differentEmail = login.findViewById(R.id.adminOtpDifferentEmailButton);
        Button resend = login.findViewById(R.id.adminOtpResendButton);
        // Stored in the field because the background callbacks write their errors through
        // loginError.
        loginError = login.findViewById(R.id.adminLoginError);
        loginError.setText(errorMessage == null ? "" : errorMessage);
        LoginOtpUiState loginState = new LoginOtpUiState(generation);
        login.findViewById(R.id.adminLoginCloseButton).setOnClickListener(button -> dialog.dismiss());
        keepLoginFieldsAboveKeyboard(loginScroll, emailInput, otpInput);
        // Precedence matters: an accepted session wins over the code stage, and with no challenge
        // the tap requests a code.
        sendOrSignIn.setOnClickListener(button -> {
            if (loginState.sessionAccepted) {
                retryAcceptedOtpSession(login, loginState);
            } else if (loginState.isCodeStage()) {
                submitLoginOtp(login, loginState, otpInput, otpActions, sendOrSignIn);
            } else {
                requestLoginOtp(login, loginState, emailInput, otpInput,
                        otpSentMessage, otpActions, sendOrSignIn, resend);
            }
        });
        // The keyboard's Done action on the email field always requests a code, whatever stage the
        // button is in.
        emailInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requestLoginOtp(login, loginState, emailInput, otpInput,
                        otpSentMessage, otpActions, sendOrSignIn, resend);
                return true;
            }
            return false;
        });
        otpInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLoginOtp(login, loginState, otpInput, otpActions, sendOrSignIn);
                return true;
            }
            return false;
        });
        // Abandons the current challenge and returns to email entry.
        differentEmail.setOnClickListener(button -> resetLoginOtpStage(
                login, loginState, emailInput, otpInput, otpSentMessage, otpActions, sendOrSignIn));
        // Resend reuses the email request path; the resend countdown keeps the button disabled
        // until the server's wait has passed.
        resend.setOnClickListener(button -> requestLoginOtp(
                login, loginState, emailInput, otpInput,
                otpSentMessage, otpActions, sendOrSignIn, resend));
        // Retry-sync mode is only entered while a session is still stored; otherwise a saved
        // challenge, if any, is restored.
        if (resumeAcceptedSession && repository.hasStoredSession()) {
            configureAcceptedOtpSession(loginState, otpInput, otpActions, sendOrSignIn);
            emailInput.setVisibility(View.GONE);
            otpSentMessage.setVisibility(View.GONE);
        } else {
            restoreLoginOtpChallenge(login, loginState, emailInput, otpInput,
                    otpSentMessage, otpActions, sendOrSignIn, resend);
        }
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Thin wrapper kept so the login screen passes exactly its two text fields.
     */
    private void keepLoginFieldsAboveKeyboard(@NonNull ScrollView loginScroll,
                                              @NonNull EditText emailInput,
                                              @NonNull EditText otpInput) {
        keepFieldsAboveKeyboard(loginScroll, emailInput, otpInput);
    }

    /**
     * Keeps the focused field visible above the on-screen keyboard. It adds the keyboard height to
     * the scroll view's bottom padding and scrolls the field into view on focus and on keyboard
     * changes.
     */
    private void keepFieldsAboveKeyboard(@NonNull ScrollView scroll,
                                         @NonNull View... fields) {
        View.OnFocusChangeListener revealOnFocus = (field, hasFocus) -> {
            if (hasFocus) {
                // Delayed by 150 ms; revealField checks focus and attachment again, so a field
                // that has since lost focus is left alone.
                scroll.postDelayed(() -> revealField(scroll, field), 150);
            }
        };
        for (View field : fields) {
            field.setOnFocusChangeListener(revealOnFocus);
        }

        // The original padding is captured once so each pass replaces the bottom padding instead
        // of adding to it.
        int originalPaddingLeft = scroll.getPaddingLeft();
        int originalPaddingTop = scroll.getPaddingTop();
        int originalPaddingRight = scroll.getPaddingRight();
        int originalPaddingBottom = scroll.getPaddingBottom();

        // API 30+ reports the keyboard through window insets; older versions need the visible frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                // Example: original bottom padding 16, keyboard inset 800, system bar inset 48
                // gives 816; with the keyboard closed the keyboard inset is 0 and the padding
                // becomes 64.
                int keyboardBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                int systemBottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                int bottomPadding = originalPaddingBottom + Math.max(keyboardBottom, systemBottom);
                // Padding is only set when it differs, which avoids another layout pass when
                // insets are dispatched repeatedly.
                boolean paddingChanged = view.getPaddingBottom() != bottomPadding;
                if (paddingChanged) {
                    view.setPadding(originalPaddingLeft, originalPaddingTop,
                            originalPaddingRight, bottomPadding);
                }
                // Scrolls only when the padding changed while the keyboard is visible, so focus
                // moves alone go through the focus listener and are not repeated here.
                if (paddingChanged && insets.isVisible(WindowInsets.Type.ime())) {
                    View focused = view.findFocus();
                    // Only the fields passed in are revealed; another focused view inside the
                    // scroll is left where it is.
                    if (containsView(fields, focused)) {
                        view.post(() -> revealField(scroll, focused));
                    }
                }
                return insets;
            });
            // Asks for an immediate inset pass so the padding is right even if the keyboard is
            // already open; the return skips the older fallback below.
            scroll.requestApplyInsets();
            return;
        }

        // Below API 30 the keyboard is inferred from the part of the root view hidden below the
        // visible display frame.
        View root = scroll.getRootView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            Rect visibleFrame = new Rect();
            root.getWindowVisibleDisplayFrame(visibleFrame);
            // Example: root height 2000 and visible frame bottom 1200 give 800 px. That is above
            // 15 percent (300 px), so it counts as a keyboard; a 100 px gap from a navigation bar
            // stays under the threshold and leaves the padding at its original value.
            int keyboardHeight = Math.max(0, root.getHeight() - visibleFrame.bottom);
            boolean keyboardVisible = keyboardHeight > root.getHeight() * 0.15f;
            int bottomPadding = originalPaddingBottom + (keyboardVisible ? keyboardHeight : 0);
            if (scroll.getPaddingBottom() != bottomPadding) {
                scroll.setPadding(originalPaddingLeft, originalPaddingTop,
                        originalPaddingRight, bottomPadding);
            }
            if (keyboardVisible) {
                View focused = scroll.findFocus();
                if (containsView(fields, focused)) {
                    scroll.post(() -> revealField(scroll, focused));
                }
            }
        };
        // The listener is registered on the root view's observer, which outlives this scroll view,
        // so it must be removed when the scroll is detached.
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View view) {
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View view) {
                // The observer is fetched again because an observer captured earlier may no longer
                // be alive after detachment.
                ViewTreeObserver observer = root.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(layoutListener);
                }
                // Removing the attach listener itself keeps a later reattach from running this
                // cleanup again.
                scroll.removeOnAttachStateChangeListener(this);
            }
        });
    }

    /**
     * Compares by identity; a null candidate never matches, since every field passed in is a real
     * view.
     */
    private boolean containsView(@NonNull View[] fields, @Nullable View candidate) {
        for (View field : fields) {
            if (field == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls just enough to show the field plus a 12 dp margin, using window coordinates so the
     * padding added for the keyboard counts as hidden space. Example at density 1: scroll top 100,
     * height 1000, bottom padding 500 gives a visible bottom of 600; a 100 px field at 650 needs a
     * bottom of 762, so the scroll moves 162 px.
     */
    private void revealField(@NonNull ScrollView scroll, @NonNull View field) {
        // Does nothing if focus left the field or the field is no longer in a window, which
        // happens when a delayed post runs after the screen changed.
        if (!field.hasFocus() || field.getWindowToken() == null) {
            return;
        }
        int[] scrollLocation = new int[2];
        int[] fieldLocation = new int[2];
        scroll.getLocationInWindow(scrollLocation);
        field.getLocationInWindow(fieldLocation);
        int margin = dp(12);
        int visibleTop = scrollLocation[1] + scroll.getPaddingTop();
        int visibleBottom = scrollLocation[1] + scroll.getHeight()
                - scroll.getPaddingBottom();
        int fieldTop = fieldLocation[1] - margin;
        int fieldBottom = fieldLocation[1] + field.getHeight() + margin;
        // The bottom edge is checked first, so a field taller than the visible area is aligned to
        // its bottom.
        if (fieldBottom > visibleBottom) {
            scroll.smoothScrollBy(0, fieldBottom - visibleBottom);
        } else if (fieldTop < visibleTop) {
            scroll.smoothScrollBy(0, fieldTop - visibleTop);
        }
    }

    /**
     * Validates the email, asks the repository for a challenge on the background thread, then
     * switches the view to the code stage and saves the challenge. Also serves Resend and the
     * keyboard Done action.
     */
    private void requestLoginOtp(@NonNull View login,
                                 @NonNull LoginOtpUiState loginState,
                                 @NonNull EditText emailInput,
                                 @NonNull EditText otpInput,
                                 @NonNull TextView otpSentMessage,
                                 @NonNull LinearLayout otpActions,
                                 @NonNull Button sendOrSignIn,
                                 @NonNull Button resend) {
        // Normalised before the checks, so the saved challenge and the displayed text use the same
        // form of the address.
        String email = StallAdminLoginOtpStore.normalizeEmail(emailInput.getText().toString());
        // The length limit is checked before the pattern, so overlong input is rejected without
        // running the regex on it.
        if (email.length() > StallAdminLoginOtpStore.MAX_EMAIL_LENGTH
                || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            loginError.setText(R.string.admin_invalid_email);
            return;
        }
        loginError.setText("");
        showBusy(R.string.admin_sending_code);
        // Runs on the shared executor; every UI change below is posted back and dropped if this
        // login view is no longer current.
        executeSafely(() -> {
            try {
                AdminModels.LoginOtpChallenge challenge = repository.requestLoginOtp(email);
                activity.runOnUiThread(() -> {
                    if (!isCurrentLoginView(login, loginState)) {
                        return;
                    }
                    hideBusy();
                    loginState.email = email;
                    loginState.challengeId = challenge.challengeId;
                    // Server durations are turned into wall-clock deadlines so they can be saved
                    // and compared after the dialog is reopened. Example: expiresInSeconds 300 and
                    // resendAfterSeconds 60 at time T give T+300000 and T+60000.
                    long now = System.currentTimeMillis();
                    loginState.expiresAtEpochMs =
                            now + challenge.expiresInSeconds * 1_000L;
                    loginState.resendAtEpochMs =
                            now + challenge.resendAfterSeconds * 1_000L;
                    loginState.sessionAccepted = false;
                    // Saved before the views change, so a dialog closed from here can restore the
                    // code stage on its next opening.
                    persistLoginOtpChallenge(loginState, now);
                    emailInput.setText(email);
                    emailInput.setEnabled(false);
                    otpInput.setText("");
                    otpInput.setEnabled(true);
                    otpInput.setVisibility(View.VISIBLE);
                    otpSentMessage.setText(activity.getString(R.string.admin_otp_sent, email));
                    otpSentMessage.setVisibility(View.VISIBLE);
                    otpActions.setVisibility(View.VISIBLE);
                    sendOrSignIn.setText(R.string.admin_sign_in);
                    // Seconds are recomputed from a fresh clock reading so the time spent on the
                    // UI thread is not counted twice.
                    startOtpResendCountdown(login, loginState, resend,
                            StallAdminLoginOtpStore.secondsUntil(
                                    loginState.resendAtEpochMs, System.currentTimeMillis()));
                    otpInput.requestFocus();
                    showKeyboard(otpInput);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!isCurrentLoginView(login, loginState)) {
                        return;
                    }
                    hideBusy();
                    loginError.setText(loginOtpUserFacingError(error));
                    // For a rate-limit error the countdown goes on whichever control the user must
                    // wait for: Resend while a code is pending, otherwise the Send code button.
                    if (error instanceof AdminApiException
                            && "hoppy_otp_rate_limited".equals(
                            ((AdminApiException) error).errorCode)) {
                        if (loginState.isCodeStage()) {
                            applyOtpRateLimitCountdown(login, loginState, resend, error);
                        } else {
                            startOtpPrimaryActionCountdown(login, loginState, sendOrSignIn,
                                    otpRetryAfterSeconds(error),
                                    R.string.admin_send_code, R.string.admin_send_code_in);
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks that the code is six digits, exchanges it for a session on the background thread, and
     * opens the first data screen on success. Failures either restart the login, switch to
     * retry-sync mode, or show the error and leave the code field ready for another try.
     */
    private void submitLoginOtp(@NonNull View login,
                                @NonNull LoginOtpUiState loginState,
                                @NonNull EditText otpInput,
                                @NonNull LinearLayout otpActions,
                                @NonNull Button sendOrSignIn) {
        // Ignored unless a challenge is pending and no session has been accepted, so a stray Done
        // key in another stage does nothing.
        if (!loginState.isCodeStage()) {
            return;
        }
        String code = otpInput.getText().toString().trim();
        // Exactly six digits after trimming; anything else is rejected locally without calling the
        // server.
        if (!code.matches("\\d{6}")) {
            loginError.setText(R.string.admin_invalid_otp_code);
            return;
        }
        hideKeyboard(otpInput);
        loginError.setText("");
        showBusy(R.string.admin_verifying_code);
        // Captured on the UI thread so the request uses the challenge that was shown when Sign in
        // was tapped.
        String challengeId = loginState.challengeId;
        executeSafely(() -> {
            try {
                AdminModels.Snapshot state = repository.loginWithOtp(challengeId, code);
                activity.runOnUiThread(() -> {
                    // A result for a login view that has since been replaced is dropped, even
                    // though the repository may already hold the new session.
                    if (isCurrentLoginView(login, loginState)) {
                        renderInitialDestination(state);
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!isCurrentLoginView(login, loginState)) {
                        return;
                    }
                    hideBusy();
                    // An invalid session error discards the saved challenge and starts a new login
                    // view with the expiry message.
                    if (error instanceof AdminApiException
                            && "hoppy_otp_session_invalid".equals(
                            ((AdminApiException) error).errorCode)) {
                        loginOtpStore.clear();
                        showLogin(activity.getString(R.string.admin_session_expired));
                    } else if (error instanceof LoginOtpSessionAcceptedException
                            && repository.hasStoredSession()) {
                        configureAcceptedOtpSession(
                                loginState, otpInput, otpActions, sendOrSignIn);
                    } else {
                        loginError.setText(loginOtpUserFacingError(error));
                        if (error instanceof AdminApiException
                                && "hoppy_otp_rate_limited".equals(
                                ((AdminApiException) error).errorCode)) {
                            // A rate limit during sign-in disables the Sign in button itself for
                            // the server's wait, or 60 seconds by default.
                            startOtpPrimaryActionCountdown(login, loginState, sendOrSignIn,
                                    otpRetryAfterSeconds(error),
                                    R.string.admin_sign_in, R.string.admin_sign_in_in);
                        }
                        // The wrong code is selected so the next digits typed replace it.
                        otpInput.selectAll();
                        otpInput.requestFocus();
                        showKeyboard(otpInput);
                    }
                });
            }
        });
    }

    /**
     * Switches the login view to retry-sync mode. The challenge is cleared in memory and in
     * storage, and both countdown versions are bumped so runnables already posted stop at their
     * next tick.
     */
    private void configureAcceptedOtpSession(@NonNull LoginOtpUiState loginState,
                                             @NonNull EditText otpInput,
                                             @NonNull LinearLayout otpActions,
                                             @NonNull Button sendOrSignIn) {
        loginState.sessionAccepted = true;
        loginState.challengeId = "";
        loginState.expiresAtEpochMs = 0L;
        loginState.resendAtEpochMs = 0L;
        loginState.resendCountdownVersion++;
        loginState.primaryActionCountdownVersion++;
        loginOtpStore.clear();
        otpInput.setText("");
        otpInput.setEnabled(false);
        otpInput.setVisibility(View.GONE);
        otpActions.setVisibility(View.GONE);
        sendOrSignIn.setText(R.string.admin_retry_sync);
        loginError.setText(R.string.admin_otp_sync_failed);
    }

    /**
     * Retries the first load with the stored session; a missing session or an authentication
     * failure starts a fresh login, while other failures keep the retry button.
     */
    private void retryAcceptedOtpSession(@NonNull View login,
                                         @NonNull LoginOtpUiState loginState) {
        if (!loginState.sessionAccepted || !repository.hasStoredSession()) {
            showLogin(activity.getString(R.string.admin_session_expired));
            return;
        }
        loginError.setText("");
        showBusy(R.string.admin_syncing);
        executeSafely(() -> {
            try {
                AdminModels.Snapshot state = repository.load();
                activity.runOnUiThread(() -> {
                    if (isCurrentLoginView(login, loginState)) {
                        renderInitialDestination(state);
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!isCurrentLoginView(login, loginState)) {
                        return;
                    }
                    hideBusy();
                    if (isAuthenticationFailure(error) || !repository.hasStoredSession()) {
                        showLogin(activity.getString(R.string.admin_session_expired));
                    } else {
                        loginError.setText(R.string.admin_otp_sync_failed);
                    }
                });
            }
        });
    }

    /**
     * Returns to email entry: the challenge is forgotten in memory and in storage and running
     * countdowns are invalidated. Skipped for stale views and in retry-sync mode, where the email
     * controls are hidden.
     */
    private void resetLoginOtpStage(@NonNull View login,
                                    @NonNull LoginOtpUiState loginState,
                                    @NonNull EditText emailInput,
                                    @NonNull EditText otpInput,
                                    @NonNull TextView otpSentMessage,
                                    @NonNull LinearLayout otpActions,
                                    @NonNull Button sendOrSignIn) {
        if (!isCurrentLoginView(login, loginState) || loginState.sessionAccepted) {
            return;
        }
        loginState.challengeId = "";
        loginState.expiresAtEpochMs = 0L;
        loginState.resendAtEpochMs = 0L;
        loginState.resendCountdownVersion++;
        loginState.primaryActionCountdownVersion++;
        loginOtpStore.clear();
        otpInput.setText("");
        otpInput.setVisibility(View.GONE);
        otpSentMessage.setVisibility(View.GONE);
        otpActions.setVisibility(View.GONE);
        emailInput.setEnabled(true);
        sendOrSignIn.setText(R.string.admin_send_code);
        loginError.setText("");
        emailInput.requestFocus();
        emailInput.setSelection(emailInput.length());
        showKeyboard(emailInput);
    }

    /**
     * Restores the code stage from the saved challenge, using the same view changes as a fresh
     * send but without focusing the code field or opening the keyboard. A null result from the
     * store leaves the view at email entry.
     */
    private void restoreLoginOtpChallenge(@NonNull View login,
                                          @NonNull LoginOtpUiState loginState,
                                          @NonNull EditText emailInput,
                                          @NonNull EditText otpInput,
                                          @NonNull TextView otpSentMessage,
                                          @NonNull LinearLayout otpActions,
                                          @NonNull Button sendOrSignIn,
                                          @NonNull Button resend) {
        long now = System.currentTimeMillis();
        // The current time is passed in so the store can judge the saved challenge against it, and
        // the same instant is used for the resend countdown.
        StallAdminLoginOtpStore.State saved = loginOtpStore.load(now);
        if (saved == null) {
            return;
        }
        loginState.email = saved.email;
        loginState.challengeId = saved.challengeId;
        loginState.expiresAtEpochMs = saved.expiresAtEpochMs;
        loginState.resendAtEpochMs = saved.resendAtEpochMs;
        loginState.sessionAccepted = false;
        emailInput.setText(saved.email);
        emailInput.setEnabled(false);
        otpInput.setText("");
        otpInput.setEnabled(true);
        otpInput.setVisibility(View.VISIBLE);
        otpSentMessage.setText(activity.getString(R.string.admin_otp_sent, saved.email));
        otpSentMessage.setVisibility(View.VISIBLE);
        otpActions.setVisibility(View.VISIBLE);
        sendOrSignIn.setText(R.string.admin_sign_in);
        startOtpResendCountdown(login, loginState, resend,
                StallAdminLoginOtpStore.secondsUntil(saved.resendAtEpochMs, now));
    }

    /**
     * Saves the challenge only while one is pending and no session has been accepted.
     */
    private void persistLoginOtpChallenge(@NonNull LoginOtpUiState loginState, long now) {
        if (loginState.challengeId.isEmpty() || loginState.sessionAccepted) {
            return;
        }
        loginOtpStore.save(new StallAdminLoginOtpStore.State(
                loginState.email,
                loginState.challengeId,
                loginState.expiresAtEpochMs,
                loginState.resendAtEpochMs), now);
    }

    /**
     * Moves the resend deadline to the server's retry time. The deadline is capped at the
     * challenge's expiry while it is still valid. Example: retry after 120 s with 90 s of validity
     * left sets resend to 90 s from now and saves it; after expiry the full 120 s is used and
     * nothing is saved.
     */
    private void applyOtpRateLimitCountdown(@NonNull View login,
                                            @NonNull LoginOtpUiState loginState,
                                            @NonNull Button resend,
                                            @NonNull Exception error) {
        int retryAfterSeconds = otpRetryAfterSeconds(error);
        long now = System.currentTimeMillis();
        long resendAt = now + retryAfterSeconds * 1_000L;
        if (loginState.expiresAtEpochMs > now) {
            loginState.resendAtEpochMs = Math.min(resendAt, loginState.expiresAtEpochMs);
            persistLoginOtpChallenge(loginState, now);
        } else {
            loginState.resendAtEpochMs = resendAt;
        }
        startOtpResendCountdown(login, loginState, resend,
                StallAdminLoginOtpStore.secondsUntil(loginState.resendAtEpochMs, now));
    }

    /**
     * Missing, zero or negative retry values, or errors that are not AdminApiException, fall back
     * to a 60 second wait.
     */
    private int otpRetryAfterSeconds(@NonNull Exception error) {
        int retryAfterSeconds = error instanceof AdminApiException
                ? ((AdminApiException) error).retryAfterSeconds
                : 0;
        return retryAfterSeconds > 0 ? retryAfterSeconds : 60;
    }

    /**
     * Disables a button and counts down on its label until the deadline, then restores the ready
     * label. The version token lets a newer countdown, a new login view or an accepted session
     * stop an older runnable.
     */
    private void startOtpPrimaryActionCountdown(@NonNull View login,
                                                @NonNull LoginOtpUiState loginState,
                                                @NonNull Button action,
                                                int retryAfterSeconds,
                                                int readyLabel,
                                                int disabledLabel) {
        long version = ++loginState.primaryActionCountdownVersion;
        // Uses the elapsed-time clock, so changing the device's wall clock does not stretch or cut
        // the wait.
        long deadlineElapsedMs = SystemClock.elapsedRealtime()
                + Math.max(0, retryAfterSeconds) * 1_000L;
        action.setEnabled(false);
        action.post(new Runnable() {
            @Override
            public void run() {
                // A stopped runnable leaves the button in whatever state it was last given.
                if (!isCurrentLoginView(login, loginState)
                        || loginState.primaryActionCountdownVersion != version
                        || loginState.sessionAccepted) {
                    return;
                }
                long remainingMs = deadlineElapsedMs - SystemClock.elapsedRealtime();
                if (remainingMs <= 0L) {
                    action.setText(readyLabel);
                    action.setEnabled(true);
                    return;
                }
                // Rounds up to whole seconds with at least 1. Example: 1500 ms remaining shows 2,
                // 1 ms shows 1; the next tick comes after min(1000, remaining) ms.
                long secondsRemaining = Math.max(1L, (remainingMs + 999L) / 1_000L);
                action.setText(activity.getString(disabledLabel, secondsRemaining));
                action.postDelayed(this, Math.min(1_000L, remainingMs));
            }
        });
    }

    /**
     * Same mechanism as the primary countdown but for the Resend button, with its own version
     * counter so the two countdowns do not cancel each other. A value of 0 re-enables Resend on
     * the first posted run.
     */
    private void startOtpResendCountdown(@NonNull View login,
                                         @NonNull LoginOtpUiState loginState,
                                         @NonNull Button resend,
                                         int secondsRemaining) {
        long version = ++loginState.resendCountdownVersion;
        long deadlineElapsedMs = SystemClock.elapsedRealtime()
                + Math.max(0, secondsRemaining) * 1_000L;
        resend.setEnabled(false);
        resend.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentLoginView(login, loginState)
                        || loginState.resendCountdownVersion != version
                        || loginState.sessionAccepted) {
                    return;
                }
                long remainingMs = deadlineElapsedMs - SystemClock.elapsedRealtime();
                if (remainingMs <= 0L) {
                    resend.setText(R.string.admin_resend_code);
                    resend.setEnabled(true);
                    return;
                }
                long secondsRemaining = Math.max(1L, (remainingMs + 999L) / 1_000L);
                resend.setText(activity.getString(
                        R.string.admin_resend_code_in, secondsRemaining));
                resend.postDelayed(this, Math.min(1_000L, remainingMs));
            }
        });
    }

    /**
     * A login view is current only if the controller is alive, its generation is the latest, and
     * it is the frame's only child; all five conditions must hold before a background result may
     * change it.
     */
    private boolean isCurrentLoginView(@NonNull View login,
                                       @NonNull LoginOtpUiState loginState) {
        return !dismissed
                && loginState.viewGeneration == loginViewGeneration
                && content != null
                && content.getChildCount() == 1
                && content.getChildAt(0) == login;
    }

    /**
     * Posted so the request runs after the preceding focus change has been processed.
     */
    private void showKeyboard(@NonNull EditText input) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            input.post(() -> imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT));
        }
    }

    private void hideKeyboard(@NonNull EditText input) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Maps four known login error codes to localised messages; any other error falls back to
     * userFacingError.
     */
    private String loginOtpUserFacingError(@NonNull Exception error) {
        if (error instanceof AdminApiException) {
            String code = ((AdminApiException) error).errorCode;
            if ("hoppy_otp_email_invalid".equals(code)) {
                return activity.getString(R.string.admin_invalid_email);
            }
            if ("hoppy_otp_invalid_or_expired".equals(code)) {
                return activity.getString(R.string.admin_otp_invalid_or_expired);
            }
            if ("hoppy_otp_rate_limited".equals(code)) {
                return activity.getString(R.string.admin_otp_rate_limited);
            }
            if ("hoppy_otp_not_available".equals(code)) {
                return activity.getString(R.string.admin_otp_not_available);
            }
        }
        return userFacingError(error);
    }

    /**
     * Reached after a successful sign-in or session load; the stored challenge is no longer
     * needed, so it is cleared first.
     */
    private void renderInitialDestination(@NonNull AdminModels.Snapshot state) {
        loginOtpStore.clear();
        if (startDestination == StartDestination.INGREDIENTS) {
            // The ingredient screen is published to the listener just like the menu.
            renderIngredients(state, true);
        } else {
            renderMenu(state);
        }
    }

    private void renderMenu(@NonNull AdminModels.Snapshot state) {
        renderMenu(state, true);
    }

    /**
     * Rebuilds the menu screen from the given snapshot. Back buttons pass publishState false so
     * the listener is not told about a snapshot it already has.
     */
    private void renderMenu(@NonNull AdminModels.Snapshot state, boolean publishState) {
        prepareSnapshot(state, publishState);
        // The ingredient screen is gone, so a pending ingredient response would fail its view
        // check anyway; clearing the flag lets a later ingredient screen load at once.
        ingredientRequestInFlight = false;
        Log.i(TAG, "ADMIN_STATE_READY stall=" + state.stallId
                + " items=" + state.menuItems.size());
        View menu = LayoutInflater.from(activity)
                .inflate(R.layout.view_stall_admin_menu, content, false);
        content.removeAllViews();
        content.addView(menu);
        TextView stallName = menu.findViewById(R.id.adminStallName);
        TextView userName = menu.findViewById(R.id.adminSignedInAs);
        Button openButton = menu.findViewById(R.id.adminOpenButton);
        Button prepButton = menu.findViewById(R.id.adminPrepButton);
        LinearLayout items = menu.findViewById(R.id.adminMenuItems);
        stallName.setText(state.stallName);
        userName.setText(activity.getString(R.string.admin_signed_in_as, state.user.name));
        renderOpenButton(openButton, state.open);
        prepButton.setText(activity.getString(R.string.admin_preparation_value, state.preparationMinutes));
        // Reads the open flag captured when the menu was drawn. Closing always asks for
        // confirmation; opening needs the listener's approval, otherwise only a toast is shown.
        openButton.setOnClickListener(button -> {
            if (state.open) {
                confirmCloseStall();
            } else if (listener != null && listener.canOpenStall()) {
                mutateSettings(() -> repository.setStallOpen(state.stallId, true), true, false);
            } else {
                Toast.makeText(activity, R.string.open_requires_connection, Toast.LENGTH_SHORT).show();
            }
        });
        // The picker reads the current snapshot's stall id when it is built.
        prepButton.setOnClickListener(button -> showPreparationPicker());
        // Null opens the editor in add mode.
        menu.findViewById(R.id.adminAddMenuItemButton).setOnClickListener(button -> showMenuItemEditor(null));
        menu.findViewById(R.id.adminHistoryButton).setOnClickListener(button -> {
            if (listener != null) {
                listener.onAdminHistoryRequested(state.stallId);
            }
        });
        menu.findViewById(R.id.adminSettingsButton).setOnClickListener(button -> showSettings());
        menu.findViewById(R.id.adminBackButton).setOnClickListener(button -> dialog.dismiss());
        // An empty catalogue shows a centred message instead of rows.
        if (state.menuItems.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(R.string.admin_no_menu_items);
            empty.setTextColor(Color.DKGRAY);
            empty.setTextSize(15f);
            empty.setGravity(Gravity.CENTER);
            int padding = dp(24);
            empty.setPadding(padding, padding, padding, padding);
            items.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            for (AdminModels.MenuItem item : state.menuItems) {
                addMenuItemRow(items, item);
            }
        }
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Shared setup before a data screen: stop any printer test, close the keyboard and busy
     * overlay, store the snapshot, start polling, and optionally notify the listener.
     */
    private void prepareSnapshot(@NonNull AdminModels.Snapshot state, boolean publishState) {
        cancelLanPrinterTest();
        hideKeyboard();
        hideBusy();
        snapshot = state;
        // Polling starts with the first snapshot of the controller and is not restarted later.
        startLiveSyncIfNeeded();
        loginError = null;
        if (publishState && listener != null) {
            listener.onAdminStateChanged(state);
        }
    }

    /**
     * Shows the stall name and the snapshot's disabled summary at once, then replaces both with
     * the server's ingredient list when it arrives.
     */
    private void renderIngredients(@NonNull AdminModels.Snapshot state,
                                   boolean publishState) {
        prepareSnapshot(state, publishState);
        // Cleared before loadIngredients so a re-render from the poll can start a new load even if
        // an older one is still pending.
        ingredientRequestInFlight = false;
        View ingredients = LayoutInflater.from(activity)
                .inflate(R.layout.view_stall_admin_ingredients, content, false);
        content.removeAllViews();
        content.addView(ingredients);
        TextView stallName = ingredients.findViewById(R.id.adminIngredientsStallName);
        stallName.setText(state.stallName);
        ingredients.findViewById(R.id.adminIngredientsDoneButton)
                .setOnClickListener(button -> dialog.dismiss());
        ingredients.findViewById(R.id.adminIngredientsRetryButton)
                .setOnClickListener(button -> loadIngredients());
        renderIngredientSummary(state.hasDisabledIngredients, state.disabledIngredientCount);
        loadIngredients();
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Loads the ingredient list for the current stall. Only one ingredient request runs at a time,
     * and the result is applied only if the same stall's ingredient screen is still shown.
     */
    private void loadIngredients() {
        AdminModels.Snapshot current = snapshot;
        if (current == null || ingredientRequestInFlight) {
            return;
        }
        ingredientRequestInFlight = true;
        showBusy(R.string.admin_ingredients_loading);
        String stallId = current.stallId;
        executeSafely(() -> {
            try {
                AdminModels.IngredientList ingredients = repository.loadIngredients(stallId);
                activity.runOnUiThread(() -> {
                    ingredientRequestInFlight = false;
                    // Drops the list if the controller was dismissed, the user signed out, the
                    // stall changed, or another screen replaced the ingredient view.
                    if (dismissed || snapshot == null
                            || !snapshot.stallId.equals(ingredients.stallId)
                            || content.findViewById(R.id.adminIngredientItems) == null) {
                        return;
                    }
                    hideBusy();
                    renderIngredientRows(ingredients);
                    publishIngredientStatus(ingredients);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    ingredientRequestInFlight = false;
                    if (dismissed) {
                        return;
                    }
                    hideBusy();
                    // An authentication failure goes back to login; any other failure shows the
                    // retry state in place of the list.
                    if (isAuthenticationFailure(error)) {
                        showLogin(activity.getString(R.string.admin_session_expired));
                    } else {
                        renderIngredientError();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the rows and summary from a server list; an empty list shows the empty state
     * without a retry button.
     */
    private void renderIngredientRows(@NonNull AdminModels.IngredientList ingredients) {
        LinearLayout list = content.findViewById(R.id.adminIngredientItems);
        View scroll = content.findViewById(R.id.adminIngredientsScroll);
        View state = content.findViewById(R.id.adminIngredientsState);
        Button retry = content.findViewById(R.id.adminIngredientsRetryButton);
        TextView stateTitle = content.findViewById(R.id.adminIngredientsStateTitle);
        TextView stateMessage = content.findViewById(R.id.adminIngredientsStateMessage);
        // Returns quietly if the frame no longer holds the ingredient screen, since findViewById
        // then finds nothing.
        if (list == null || scroll == null || state == null
                || retry == null || stateTitle == null || stateMessage == null) {
            return;
        }
        list.removeAllViews();
        renderIngredientSummary(ingredients.hasDisabled, ingredients.disabledCount);
        if (ingredients.ingredients.isEmpty()) {
            scroll.setVisibility(View.GONE);
            state.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
            stateTitle.setText(R.string.admin_ingredients_empty_title);
            stateMessage.setText(R.string.admin_ingredients_empty_message);
            return;
        }
        state.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        for (AdminModels.Ingredient ingredient : ingredients.ingredients) {
            addIngredientRow(list, ingredient);
        }
    }

    /**
     * The availability button toggles using the ingredient object captured for this row, so it
     * sends the opposite of the state the row shows.
     */
    private void addIngredientRow(@NonNull LinearLayout container,
                                  @NonNull AdminModels.Ingredient ingredient) {
        View row = LayoutInflater.from(activity)
                .inflate(R.layout.row_stall_admin_ingredient, container, false);
        TextView sequence = row.findViewById(R.id.adminIngredientSequence);
        TextView name = row.findViewById(R.id.adminIngredientName);
        TextView associations = row.findViewById(R.id.adminIngredientAssociations);
        Button availability = row.findViewById(R.id.adminIngredientAvailability);
        String associationText = ingredientAssociationText(ingredient);

        sequence.setText(activity.getString(R.string.admin_ingredient_sequence,
                ingredient.sequence));
        name.setText(ingredient.name);
        associations.setText(associationText);
        availability.setText(ingredient.enabled
                ? R.string.admin_available : R.string.admin_sold_out);
        availability.setTextColor(ingredient.enabled
                ? activity.getColor(R.color.status_online_text) : CLOSED_TEXT_COLOR);
        availability.setBackgroundTintList(ColorStateList.valueOf(
                ingredient.enabled ? ENABLED_COLOR : DISABLED_COLOR));
        availability.setOnClickListener(button -> toggleIngredient(ingredient));
        container.addView(row);
    }

    /**
     * Builds the "used by" line from the current snapshot's menu. Product links show the product
     * name, and modifier links show product and option names joined by " · "; unresolved links
     * share one placeholder label. Example: product Laksa plus a link to its option Extra egg
     * gives "Laksa · Laksa · Extra egg".
     */
    private String ingredientAssociationText(@NonNull AdminModels.Ingredient ingredient) {
        AdminModels.Snapshot current = snapshot;
        // Without a snapshot no link can be resolved, so the whole line is the missing
        // placeholder.
        if (current == null) {
            return activity.getString(R.string.admin_ingredient_missing_association);
        }
        ArrayList<String> labels = new ArrayList<>();
        for (String productId : ingredient.productIds) {
            AdminModels.MenuItem product = findMenuItem(current.menuItems, productId);
            addUniqueLabel(labels, product == null
                    ? activity.getString(R.string.admin_ingredient_missing_association)
                    : product.name);
        }
        for (AdminModels.IngredientModifierRef modifierRef : ingredient.modifierRefs) {
            AdminModels.MenuItem product = findMenuItem(
                    current.menuItems, modifierRef.menuItemId);
            AdminModels.ModifierOption option = findModifierOption(product, modifierRef);
            addUniqueLabel(labels, product == null || option == null
                    ? activity.getString(R.string.admin_ingredient_missing_association)
                    : product.name + " · " + option.name);
        }
        // An ingredient linked to nothing gets its own message, distinct from the missing
        // placeholder.
        if (labels.isEmpty()) {
            return activity.getString(R.string.admin_ingredient_no_associations);
        }
        return TextUtils.join(" · ", labels);
    }

    /**
     * Linear scan by exact id; null when the snapshot has no such item.
     */
    @Nullable
    private AdminModels.MenuItem findMenuItem(
            @NonNull List<AdminModels.MenuItem> items,
            @NonNull String itemId) {
        for (AdminModels.MenuItem item : items) {
            if (item.id.equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds the option by group id and then option id. A group whose id matches but lacks the
     * option does not stop the scan of later groups.
     */
    @Nullable
    private AdminModels.ModifierOption findModifierOption(
            @Nullable AdminModels.MenuItem product,
            @NonNull AdminModels.IngredientModifierRef modifierRef) {
        if (product == null) {
            return null;
        }
        for (AdminModels.ModifierGroup group : product.modifierGroups) {
            if (!group.id.equals(modifierRef.groupId)) {
                continue;
            }
            for (AdminModels.ModifierOption option : group.options) {
                if (option.id.equals(modifierRef.optionId)) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Case-sensitive exact match, so repeated products or repeated missing links appear once, in
     * first-seen order.
     */
    private void addUniqueLabel(@NonNull ArrayList<String> labels, @NonNull String label) {
        if (!labels.contains(label)) {
            labels.add(label);
        }
    }

    /**
     * Sends the inverted availability to the server and redraws the rows from the returned list.
     * Blocked while another ingredient request is pending or with no snapshot.
     */
    private void toggleIngredient(@NonNull AdminModels.Ingredient ingredient) {
        AdminModels.Snapshot current = snapshot;
        if (current == null || ingredientRequestInFlight) {
            return;
        }
        ingredientRequestInFlight = true;
        showBusy(R.string.admin_ingredients_updating);
        executeSafely(() -> {
            try {
                AdminModels.IngredientList result = repository.setIngredientEnabled(
                        current.stallId, ingredient.id, !ingredient.enabled);
                activity.runOnUiThread(() -> {
                    ingredientRequestInFlight = false;
                    // Same staleness checks as loadIngredients: the result applies only to the
                    // same stall's visible ingredient screen.
                    if (dismissed || snapshot == null
                            || !snapshot.stallId.equals(result.stallId)
                            || content.findViewById(R.id.adminIngredientItems) == null) {
                        return;
                    }
                    hideBusy();
                    renderIngredientRows(result);
                    publishIngredientStatus(result);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    ingredientRequestInFlight = false;
                    if (dismissed) {
                        return;
                    }
                    hideBusy();
                    if (isAuthenticationFailure(error)) {
                        showLogin(activity.getString(R.string.admin_session_expired));
                    } else {
                        // On a non-authentication failure the rows are left as they were, so they
                        // still match the server.
                        Toast.makeText(activity, R.string.admin_ingredients_update_failed,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void publishIngredientStatus(@NonNull AdminModels.IngredientList ingredients) {
        if (listener != null) {
            listener.onIngredientStatusChanged(ingredients.stallId,
                    ingredients.hasDisabled, ingredients.disabledCount);
        }
    }

    /**
     * Summary line: a red plural count when any ingredient is disabled, otherwise the green
     * all-enabled text. Negative counts are clamped to 0 before choosing the plural form.
     */
    private void renderIngredientSummary(boolean hasDisabled, int disabledCount) {
        TextView summary = content.findViewById(R.id.adminIngredientsSummary);
        if (summary == null) {
            return;
        }
        int safeCount = Math.max(0, disabledCount);
        summary.setText(hasDisabled
                ? activity.getResources().getQuantityString(
                        R.plurals.admin_ingredients_disabled_summary,
                        safeCount, safeCount)
                : activity.getString(R.string.admin_ingredients_all_enabled));
        summary.setTextColor(activity.getColor(hasDisabled
                ? R.color.ingredient_status_red : R.color.ingredient_status_green));
    }

    /**
     * Replaces the list with the error state and a visible Retry; skipped when the ingredient
     * screen is not shown.
     */
    private void renderIngredientError() {
        View scroll = content.findViewById(R.id.adminIngredientsScroll);
        View state = content.findViewById(R.id.adminIngredientsState);
        Button retry = content.findViewById(R.id.adminIngredientsRetryButton);
        TextView stateTitle = content.findViewById(R.id.adminIngredientsStateTitle);
        TextView stateMessage = content.findViewById(R.id.adminIngredientsStateMessage);
        if (scroll == null || state == null || retry == null
                || stateTitle == null || stateMessage == null) {
            return;
        }
        scroll.setVisibility(View.GONE);
        state.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        stateTitle.setText(R.string.admin_ingredients_error_title);
        stateMessage.setText(R.string.admin_ingredients_error_message);
    }

    private void startLiveSyncIfNeeded() {
        // Skipped after shutdown, because scheduling on a shut-down executor throws
        // RejectedExecutionException.
        if (liveSyncStarted || executor.isShutdown()) {
            return;
        }
        liveSyncStarted = true;
        // Poll the catalogue every five seconds while the admin screen is open.
        executor.scheduleWithFixedDelay(
                this::pollLiveSnapshot,
                5L,
                5L,
                TimeUnit.SECONDS);
    }

    /**
     * Runs on the executor thread. It asks the repository for a snapshot newer than the current
     * catalogue revision; a null result means there is nothing to apply.
     */
    private void pollLiveSnapshot() {
        AdminModels.Snapshot current = snapshot;
        // Nothing to poll before sign-in, after sign-out, or once the stored session is gone.
        if (dismissed || current == null || !repository.hasStoredSession()) {
            return;
        }
        try {
            AdminModels.Snapshot refreshed =
                    repository.loadIfChanged(current.catalogRevision);
            if (refreshed == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (dismissed) {
                    return;
                }
                // A list screen with no child dialog open is re-rendered and published. Any other
                // screen, such as settings or an editor, or an open dialog, only gets its snapshot
                // replaced and the listener notified, so drafts and open dialogs are not
                // disturbed.
                boolean showingMenu = content.findViewById(R.id.adminMenuItems) != null
                        && (childDialog == null || !childDialog.isShowing());
                boolean showingIngredients =
                        content.findViewById(R.id.adminIngredientItems) != null
                                && (childDialog == null || !childDialog.isShowing());
                if (showingMenu) {
                    renderMenu(refreshed);
                } else if (showingIngredients) {
                    renderIngredients(refreshed, true);
                } else {
                    snapshot = refreshed;
                    if (listener != null) {
                        listener.onAdminStateChanged(refreshed);
                    }
                }
            });
        } catch (Exception error) {
            // Only authentication failures change the UI; other failures are logged and the next
            // poll tries again.
            if (isAuthenticationFailure(error)) {
                activity.runOnUiThread(() -> {
                    if (!dismissed) {
                        showLogin(activity.getString(R.string.admin_session_expired));
                    }
                });
            } else {
                Log.w(TAG, "Live catalogue sync failed: " + error.getMessage());
            }
        }
    }

    /**
     * Builds the settings form from the current snapshot and the listener's stored voice settings.
     * Nothing is sent until Save; Back discards every change except the in-memory reject reason
     * list, which is rebuilt on the next opening anyway.
     */
    private void showSettings() {
        AdminModels.Snapshot current = snapshot;
        if (current == null) {
            return;
        }
        // Stops a printer test started from an earlier settings screen, since its views are being
        // replaced.
        cancelLanPrinterTest();
        hideKeyboard();
        hideBusy();
        View settings = LayoutInflater.from(activity)
                .inflate(R.layout.view_stall_admin_settings, content, false);
        content.removeAllViews();
        content.addView(settings);
        ScrollView scroll = settings.findViewById(R.id.adminSettingsScroll);
        RadioGroup language = settings.findViewById(R.id.adminLanguageGroup);
        View volume = settings.findViewById(R.id.adminVolumeGroup);
        RadioGroup payNowVoiceGender =
                settings.findViewById(R.id.adminPayNowVoiceGenderGroup);
        RadioGroup payNowVoicePace =
                settings.findViewById(R.id.adminPayNowVoicePaceGroup);
        EditText payNowVoiceTemplate =
                settings.findViewById(R.id.adminPayNowVoiceTemplateInput);
        Button payNowVoicePreview =
                settings.findViewById(R.id.adminPayNowVoicePreviewButton);
        Switch autoAccept = settings.findViewById(R.id.adminAutoAcceptSwitch);
        Switch advancedOrders = settings.findViewById(R.id.adminAdvancedOrdersSwitch);
        EditText advancedHours = settings.findViewById(R.id.adminAdvancedHoursInput);
        Switch printReceipt = settings.findViewById(R.id.adminPrintReceiptSwitch);
        Switch printOrderChit = settings.findViewById(R.id.adminPrintOrderChitSwitch);
        Switch printDeliveryChit = settings.findViewById(R.id.adminPrintDeliveryChitSwitch);
        Switch externalPrinter = settings.findViewById(R.id.adminExternalPrinterSwitch);
        EditText externalPrinterIp = settings.findViewById(R.id.adminExternalPrinterIpInput);
        Button externalPrinterTest = settings.findViewById(R.id.adminExternalPrinterTestButton);
        TextView externalPrinterTestStatus =
                settings.findViewById(R.id.adminExternalPrinterTestStatus);
        Button back = settings.findViewById(R.id.adminSettingsBackButton);
        Button save = settings.findViewById(R.id.adminSettingsSaveButton);
        Button logout = settings.findViewById(R.id.adminLogoutButton);
        TextView upgradeHoppyAppLink = settings.findViewById(R.id.adminUpgradeHoppyAppLink);
        TextView rollbackHoppyAppLink = settings.findViewById(R.id.adminRollbackHoppyAppLink);
        View rejectReasonSection = settings.findViewById(R.id.adminRejectReasonsSection);
        LinearLayout rejectReasonList = settings.findViewById(R.id.adminRejectReasonsContainer);
        EditText newRejectReason = settings.findViewById(R.id.adminNewRejectReasonInput);

        AdminModels.StallSettings stallSettings = current.settings;
        String displayedLanguage = stallSettings.language;
        // Any language other than zh or ms is shown as English.
        if ("zh".equals(displayedLanguage)) {
            language.check(R.id.adminLanguageChinese);
        } else if ("ms".equals(displayedLanguage)) {
            language.check(R.id.adminLanguageMalay);
        } else {
            language.check(R.id.adminLanguageEnglish);
        }
        PayNowVoiceSettings storedPayNowVoiceSettings = listener == null
                ? PayNowVoiceSettings.defaults()
                : listener.getPayNowVoiceSettings(current.stallId);
        // A listener may return null, which is treated like a missing listener.
        if (storedPayNowVoiceSettings == null) {
            storedPayNowVoiceSettings = PayNowVoiceSettings.defaults();
        }
        // One draft per language, in the order en, zh, ms used by payNowVoiceTemplateIndex; the
        // single text field shows the draft of the selected language.
        String[] payNowVoiceTemplates = new String[] {
                storedPayNowVoiceSettings.englishTemplate,
                storedPayNowVoiceSettings.chineseTemplate,
                storedPayNowVoiceSettings.malayTemplate
        };
        // Single-element array so the lambdas below can change which language's draft the text
        // field currently holds.
        String[] visiblePayNowLanguage = new String[] { displayedLanguage };
        configurePayNowVoiceSelectors(
                payNowVoiceGender, payNowVoicePace, storedPayNowVoiceSettings);
        payNowVoiceTemplate.setText(storedPayNowVoiceSettings.templateForLanguage(displayedLanguage));
        payNowVoiceTemplate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                // Any edit clears a validation error left by a failed preview or save.
                payNowVoiceTemplate.setError(null);
            }
        });
        // Order matters: the field's text is first saved into the old language's slot, then the
        // new language's draft is loaded. Example: switching from en to zh stores the edited
        // English text in slot 0 and shows slot 1.
        language.setOnCheckedChangeListener((group, checkedId) -> {
            savePayNowVoiceTemplateDraft(payNowVoiceTemplates,
                    visiblePayNowLanguage[0], payNowVoiceTemplate.getText().toString());
            visiblePayNowLanguage[0] = selectedLanguage(group);
            payNowVoiceTemplate.setText(payNowVoiceTemplateDraft(
                    payNowVoiceTemplates, visiblePayNowLanguage[0]));
            payNowVoiceTemplate.setError(null);
            if (listener != null) {
                listener.onVoiceLanguagePrewarmRequested(selectedLanguage(group));
            }
        });
        // The volume selector previews with whichever language is checked at tap time.
        configureVolumeSelector(volume, language, stallSettings.volumePercent);
        // The draft is saved first so all three templates are validated, including the one on
        // screen; a failed validation shows the error instead of previewing.
        payNowVoicePreview.setOnClickListener(button -> {
            savePayNowVoiceTemplateDraft(payNowVoiceTemplates,
                    visiblePayNowLanguage[0], payNowVoiceTemplate.getText().toString());
            PayNowVoiceSettings draftPayNowVoiceSettings =
                    payNowVoiceSettingsFromForm(
                            language, payNowVoiceGender, payNowVoicePace,
                            payNowVoiceTemplate, payNowVoiceTemplates);
            if (draftPayNowVoiceSettings != null && listener != null) {
                listener.onPayNowVoicePreviewRequested(
                        selectedLanguage(language),
                        selectedVolumePercent(volume),
                        draftPayNowVoiceSettings);
            }
        });
        autoAccept.setChecked(stallSettings.autoAcceptOrders);
        advancedOrders.setChecked(stallSettings.advancedOrdersEnabled);
        advancedHours.setText(String.valueOf(stallSettings.advancedOrderHours));
        printReceipt.setChecked(stallSettings.printReceipt);
        printOrderChit.setChecked(stallSettings.printOrderChit);
        printDeliveryChit.setChecked(stallSettings.printDeliveryChit);
        externalPrinter.setChecked(stallSettings.externalPrinterEnabled);
        externalPrinterIp.setText(stallSettings.externalPrinterIp);
        externalPrinterIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                // While a test is running, typing neither clears the error nor hides the status,
                // so the test result stays visible.
                if (!lanPrinterTestInProgress) {
                    externalPrinterIp.setError(null);
                    externalPrinterTestStatus.setVisibility(View.GONE);
                }
            }
        });
        // Initial enabled states mirror the switches; the listeners below keep them in sync.
        setSettingsFieldEnabled(advancedHours, advancedOrders.isChecked());
        setSettingsFieldEnabled(externalPrinterIp, externalPrinter.isChecked());
        updateRejectReasonsSectionVisibility(
                rejectReasonSection, autoAccept, autoAccept.isChecked());
        externalPrinterTest.setEnabled(externalPrinter.isChecked());

        autoAccept.setOnCheckedChangeListener((button, checked) ->
                updateRejectReasonsSectionVisibility(rejectReasonSection, autoAccept, checked));
        advancedOrders.setOnCheckedChangeListener((button, checked) ->
                setSettingsFieldEnabled(advancedHours, checked));
        externalPrinter.setOnCheckedChangeListener((button, checked) -> {
            setSettingsFieldEnabled(externalPrinterIp, checked);
            externalPrinterTest.setEnabled(checked);
            if (!checked) {
                externalPrinterTestStatus.setVisibility(View.GONE);
            }
        });
        externalPrinterTest.setOnClickListener(button -> testLanPrinter(
                settings, externalPrinter, externalPrinterIp, externalPrinterTest,
                externalPrinterTestStatus, back, save));
        // Working copy edited by add and remove; the two defaults are inserted if the server list
        // lacks them.
        ArrayList<String> rejectReasons = new ArrayList<>(stallSettings.rejectReasons);
        ensureDefaultRejectReasons(rejectReasons);
        renderRejectReasons(rejectReasonList, rejectReasons);
        // Shared by the Add button and the keyboard Done action.
        View.OnClickListener addReason = button -> addRejectReason(
                newRejectReason, rejectReasonList, rejectReasons, scroll);
        settings.findViewById(R.id.adminAddRejectReasonButton).setOnClickListener(addReason);
        newRejectReason.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addReason.onClick(view);
                return true;
            }
            return false;
        });
        // Leaves without saving and stops any playing preview.
        back.setOnClickListener(button -> {
            hideKeyboard();
            if (listener != null) {
                listener.onVolumePreviewCancelled();
            }
            // A live poll may have replaced the snapshot while the settings were open.
            renderMenu(snapshot != null ? snapshot : current, false);
        });
        // Save validates and sends everything in one request; the screen stays open if validation
        // fails.
        save.setOnClickListener(button -> saveSettings(
                current, language, volume, payNowVoiceGender, payNowVoicePace,
                payNowVoiceTemplate, payNowVoiceTemplates, autoAccept,
                advancedOrders, advancedHours,
                printReceipt, printOrderChit, printDeliveryChit,
                externalPrinter, externalPrinterIp, rejectReasons));
        // Stops the keyboard, the printer test and any preview before the background sign-out.
        logout.setOnClickListener(button -> {
            hideKeyboard();
            cancelLanPrinterTest();
            if (listener != null) {
                listener.onVolumePreviewCancelled();
            }
            logout();
        });
        upgradeHoppyAppLink.setOnClickListener(button -> {
            hideKeyboard();
            if (listener != null) {
                listener.onHoppyUpgradeRequested();
            }
        });
        // Read once per render; the link does not react to later changes until settings is
        // reopened.
        boolean rollbackAvailable = listener != null
                && listener.isHoppyRollbackAvailable();
        rollbackHoppyAppLink.setVisibility(
                rollbackAvailable ? View.VISIBLE : View.GONE);
        rollbackHoppyAppLink.setOnClickListener(button -> {
            hideKeyboard();
            if (listener != null) {
                listener.onHoppyRollbackRequested();
            }
        });

        // The four text inputs that can sit under the keyboard.
        keepFieldsAboveKeyboard(scroll, payNowVoiceTemplate, advancedHours,
                externalPrinterIp, newRejectReason);
        // Posted so the prewarm request follows layout, and skipped if another screen has replaced
        // settings by then.
        settings.post(() -> {
            if (settings.isAttachedToWindow() && settings.getParent() == content
                    && listener != null) {
                listener.onVoiceLanguagePrewarmRequested(selectedLanguage(language));
            }
        });
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Validates the address, locks the printer controls, and sends a test page on the printer
     * thread. The outcome is shown in the status line if the same settings view is still on
     * screen.
     */
    private void testLanPrinter(@NonNull View settings,
                                @NonNull Switch externalPrinter,
                                @NonNull EditText externalPrinterIp,
                                @NonNull Button testButton,
                                @NonNull TextView statusText,
                                @NonNull Button back,
                                @NonNull Button save) {
        // Only one test at a time, and none after dismissal or once the printer executor has been
        // shut down.
        if (lanPrinterTestInProgress || dismissed || printerExecutor.isShutdown()) {
            return;
        }
        String printerIp = externalPrinterIp.getText().toString().trim();
        externalPrinterIp.setError(null);
        try {
            // Called only to check the address; a rejected address shows an inline error and no
            // test is sent.
            LanPrinterClient.Endpoint.parse(printerIp);
        } catch (IllegalArgumentException ignored) {
            externalPrinterIp.setError(
                    activity.getString(R.string.admin_test_print_invalid_address));
            externalPrinterIp.requestFocus();
            return;
        }

        hideKeyboard();
        lanPrinterTestInProgress = true;
        renderLanPrinterTestBusy(
                externalPrinter, externalPrinterIp, testButton, statusText, back, save);
        try {
            // Each printer outcome maps to its own message: connect failure, a write whose result
            // is unknown, or any other exception, which is logged.
            lanPrinterTestTask = printerExecutor.submit(() -> {
                int messageRes;
                boolean success;
                try {
                    lanPrinterClient.printRasterTestPage(printerIp);
                    messageRes = R.string.admin_test_print_success;
                    success = true;
                } catch (LanPrinterClient.PrinterConnectException ignored) {
                    messageRes = R.string.admin_test_print_connect_failed;
                    success = false;
                } catch (LanPrinterClient.PrinterWriteOutcomeUnknownException ignored) {
                    messageRes = R.string.admin_test_print_write_unknown;
                    success = false;
                } catch (Exception error) {
                    Log.w(TAG, "LAN printer test failed", error);
                    messageRes = R.string.admin_test_print_failed;
                    success = false;
                }
                // Runs on the printer thread; finishLanPrinterTest posts its view changes to the
                // UI thread.
                finishLanPrinterTest(
                        settings, externalPrinter, externalPrinterIp, testButton,
                        statusText, back, save, messageRes, success);
            });
        } catch (RejectedExecutionException ignored) {
            finishLanPrinterTest(
                    settings, externalPrinter, externalPrinterIp, testButton,
                    statusText, back, save, R.string.admin_test_print_failed, false);
        }
    }

    /**
     * Clears the task and the flag before cancelling, so the next test can start at once. An
     * interrupted task that still reaches finishLanPrinterTest is ignored there once its settings
     * view has been replaced.
     */
    private void cancelLanPrinterTest() {
        Future<?> task = lanPrinterTestTask;
        lanPrinterTestTask = null;
        lanPrinterTestInProgress = false;
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Disables every control that could change the printer setup or leave the screen while the
     * test runs.
     */
    private void renderLanPrinterTestBusy(@NonNull Switch externalPrinter,
                                          @NonNull EditText externalPrinterIp,
                                          @NonNull Button testButton,
                                          @NonNull TextView statusText,
                                          @NonNull Button back,
                                          @NonNull Button save) {
        externalPrinter.setEnabled(false);
        setSettingsFieldEnabled(externalPrinterIp, false);
        testButton.setEnabled(false);
        testButton.setText(R.string.admin_test_print_sending);
        back.setEnabled(false);
        save.setEnabled(false);
        statusText.setText(R.string.admin_test_print_sending);
        statusText.setTextColor(Color.DKGRAY);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is cleared on the calling thread, before the UI post, so a new test is not blocked
     * while the post waits.
     */
    private void finishLanPrinterTest(@NonNull View settings,
                                      @NonNull Switch externalPrinter,
                                      @NonNull EditText externalPrinterIp,
                                      @NonNull Button testButton,
                                      @NonNull TextView statusText,
                                      @NonNull Button back,
                                      @NonNull Button save,
                                      int messageRes,
                                      boolean success) {
        lanPrinterTestInProgress = false;
        activity.runOnUiThread(() -> {
            // Drops the result if the dialog is closed or another screen has replaced this
            // settings view.
            if (dismissed || dialog == null || !dialog.isShowing()
                    || !settings.isAttachedToWindow()
                    || settings.getParent() != content) {
                return;
            }
            externalPrinter.setEnabled(true);
            // The IP field and test button follow the switch's current state, which the user
            // cannot change during the test because it was disabled.
            boolean printerEnabled = externalPrinter.isChecked();
            setSettingsFieldEnabled(externalPrinterIp, printerEnabled);
            testButton.setEnabled(printerEnabled);
            testButton.setText(R.string.admin_test_print);
            back.setEnabled(true);
            save.setEnabled(true);
            statusText.setText(messageRes);
            statusText.setTextColor(success
                    ? activity.getColor(R.color.status_online_text)
                    : CLOSED_TEXT_COLOR);
            statusText.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Validates the voice templates, the advance-order hours and the printer address, in that
     * order, stopping at the first error. Then it sends one operational settings request and hands
     * the voice settings to the listener only after the server accepts it.
     */
    private void saveSettings(@NonNull AdminModels.Snapshot current,
                              @NonNull RadioGroup language,
                              @NonNull View volume,
                              @NonNull RadioGroup payNowVoiceGender,
                              @NonNull RadioGroup payNowVoicePace,
                              @NonNull EditText payNowVoiceTemplate,
                              @NonNull String[] payNowVoiceTemplates,
                              @NonNull Switch autoAccept,
                              @NonNull Switch advancedOrders, @NonNull EditText advancedHours,
                              @NonNull Switch printReceipt,
                              @NonNull Switch printOrderChit, @NonNull Switch printDeliveryChit,
                              @NonNull Switch externalPrinter,
                              @NonNull EditText externalPrinterIp,
                              @NonNull List<String> rejectReasons) {
        if (listener != null) {
            listener.onVolumePreviewCancelled();
        }
        // The visible text is stored under the checked language, which the language listener keeps
        // equal to the displayed draft.
        savePayNowVoiceTemplateDraft(
                payNowVoiceTemplates,
                selectedLanguage(language),
                payNowVoiceTemplate.getText().toString());
        PayNowVoiceSettings payNowVoiceSettings =
                payNowVoiceSettingsFromForm(
                        language, payNowVoiceGender, payNowVoicePace,
                        payNowVoiceTemplate, payNowVoiceTemplates);
        if (payNowVoiceSettings == null) {
            return;
        }
        // Hours rules: empty input keeps the stored value when advance orders are off but counts
        // as 0 when on; unparsable text counts as 0. Example: checked with "" or "abc" is
        // rejected; unchecked with "500" passes and is clamped to 168.
        int hours = current.settings.advancedOrderHours;
        String rawHours = advancedHours.getText().toString().trim();
        if (!rawHours.isEmpty()) {
            try {
                hours = Integer.parseInt(rawHours);
            } catch (NumberFormatException ignored) {
                hours = 0;
            }
        } else if (advancedOrders.isChecked()) {
            hours = 0;
        }
        // Only an enabled advance-order setting must be within 1 to 168.
        if (advancedOrders.isChecked() && (hours < 1 || hours > 168)) {
            advancedHours.setError(activity.getString(R.string.admin_invalid_advanced_hours));
            advancedHours.requestFocus();
            return;
        }
        // Clamped so a disabled setting still sends a value within range.
        hours = Math.max(1, Math.min(168, hours));
        String printerIp = externalPrinterIp.getText().toString().trim();
        // The address is only validated when the external printer is on; otherwise whatever text
        // is there is sent as it stands.
        if (externalPrinter.isChecked()) {
            try {
                LanPrinterClient.Endpoint.parse(printerIp);
            } catch (IllegalArgumentException ignored) {
                externalPrinterIp.setError(activity.getString(R.string.admin_invalid_ip_address));
                externalPrinterIp.requestFocus();
                return;
            }
        }
        String selectedLanguage = selectedLanguage(language);
        int selectedVolume = selectedVolumePercent(volume);
        ArrayList<String> selectedRejectReasons = new ArrayList<>(rejectReasons);
        // Defaults are inserted again because the working list could have been built before
        // defaults existed in it.
        ensureDefaultRejectReasons(selectedRejectReasons);
        AdminModels.StallSettings settings = new AdminModels.StallSettings(
                selectedLanguage,
                selectedVolume,
                autoAccept.isChecked(),
                advancedOrders.isChecked(),
                hours,
                printReceipt.isChecked(), printOrderChit.isChecked(),
                printDeliveryChit.isChecked(),
                externalPrinter.isChecked(),
                "generic_lan",
                printerIp,
                selectedRejectReasons);
        hideKeyboard();
        mutateOperationalSettings(
                () -> repository.setOperationalSettings(current.stallId, settings),
                current.stallId, payNowVoiceSettings);
    }

    /**
     * Unknown gender values check Automatic and unknown paces check Normal.
     */
    private void configurePayNowVoiceSelectors(
            @NonNull RadioGroup genderGroup,
            @NonNull RadioGroup paceGroup,
            @NonNull PayNowVoiceSettings settings) {
        if ("female".equals(settings.gender)) {
            genderGroup.check(R.id.adminPayNowVoiceFemale);
        } else if ("male".equals(settings.gender)) {
            genderGroup.check(R.id.adminPayNowVoiceMale);
        } else {
            genderGroup.check(R.id.adminPayNowVoiceAutomatic);
        }
        if ("slow".equals(settings.pace)) {
            paceGroup.check(R.id.adminPayNowVoicePaceSlow);
        } else if ("fast".equals(settings.pace)) {
            paceGroup.check(R.id.adminPayNowVoicePaceFast);
        } else {
            paceGroup.check(R.id.adminPayNowVoicePaceNormal);
        }
    }

    /**
     * Validates the three language drafts in order en, zh, ms. At the first invalid one it checks
     * that language's radio button, which also loads that draft into the text field through the
     * language listener, then puts the error on it and returns null.
     */
    @Nullable
    private PayNowVoiceSettings payNowVoiceSettingsFromForm(
            @NonNull RadioGroup language,
            @NonNull RadioGroup genderGroup,
            @NonNull RadioGroup paceGroup,
            @NonNull EditText templateInput,
            @NonNull String[] templates) {
        String[] languages = {
            "en",
            "zh",
            "ms"
        };
        String[] normalized = new String[templates.length];
        for (int index = 0; index < templates.length; index++) {
            try {
                normalized[index] =
                        PayNowVoiceSettings.validateTemplate(templates[index]);
            } catch (IllegalArgumentException ignored) {
                // The radio change must come before setError, since the language listener clears
                // the field's error when it swaps the text.
                language.check(languageButtonId(languages[index]));
                templateInput.setError(activity.getString(
                        R.string.admin_paynow_voice_invalid_content));
                templateInput.requestFocus();
                return null;
            }
        }
        // Normalised templates are used, not the raw drafts.
        return new PayNowVoiceSettings(
                selectedPayNowVoiceGender(genderGroup),
                selectedPayNowVoicePace(paceGroup),
                normalized[0], normalized[1], normalized[2]);
    }

    @NonNull
    private String selectedPayNowVoiceGender(@NonNull RadioGroup group) {
        if (group.getCheckedRadioButtonId() == R.id.adminPayNowVoiceFemale) {
            return "female";
        }
        if (group.getCheckedRadioButtonId() == R.id.adminPayNowVoiceMale) {
            return "male";
        }
        return "automatic";
    }

    @NonNull
    private String selectedPayNowVoicePace(@NonNull RadioGroup group) {
        if (group.getCheckedRadioButtonId() == R.id.adminPayNowVoicePaceSlow) {
            return "slow";
        }
        if (group.getCheckedRadioButtonId() == R.id.adminPayNowVoicePaceFast) {
            return "fast";
        }
        return "normal";
    }

    /**
     * A null text is stored as an empty string so slots are never null.
     */
    private void savePayNowVoiceTemplateDraft(@NonNull String[] templates,
                                              @NonNull String language,
                                              @Nullable String text) {
        templates[payNowVoiceTemplateIndex(language)] = text == null ? "" : text;
    }

    @NonNull
    private String payNowVoiceTemplateDraft(@NonNull String[] templates,
                                            @NonNull String language) {
        return templates[payNowVoiceTemplateIndex(language)];
    }

    /**
     * Any language other than zh or ms uses slot 0, the English draft.
     */
    private int payNowVoiceTemplateIndex(@NonNull String language) {
        if ("zh".equals(language)) {
            return 1;
        }
        if ("ms".equals(language)) {
            return 2;
        }
        return 0;
    }

    @IdRes
    private int languageButtonId(@NonNull String language) {
        if ("zh".equals(language)) {
            return R.id.adminLanguageChinese;
        }
        if ("ms".equals(language)) {
            return R.id.adminLanguageMalay;
        }
        return R.id.adminLanguageEnglish;
    }

    /**
     * Marks the saved volume and wires each button to select itself and request a preview. The
     * buttons sit in a plain View rather than a RadioGroup, so exclusivity is kept by
     * setSelectedVolume.
     */
    private void configureVolumeSelector(@NonNull View volumeGroup,
                                         @NonNull RadioGroup languageGroup,
                                         int volumePercent) {
        int selectedId;
        // The normalised value is matched against four constants; any other result, including
        // NORMAL, selects the Normal button.
        switch (VoiceVolume.normalize(volumePercent)) {
            case VoiceVolume.MUTE:
                selectedId = R.id.adminVolumeMute;
                break;
            case VoiceVolume.SOFT:
                selectedId = R.id.adminVolumeSoft;
                break;
            case VoiceVolume.LOUD:
                selectedId = R.id.adminVolumeLoud;
                break;
            case VoiceVolume.VERY_LOUD:
                selectedId = R.id.adminVolumeVeryLoud;
                break;
            default:
                selectedId = R.id.adminVolumeNormal;
                break;
        }
        setSelectedVolume(volumeGroup, selectedId);
        for (int buttonId : volumeButtonIds()) {
            RadioButton button = volumeGroup.findViewById(buttonId);
            button.setOnClickListener(clickedButton -> {
                setSelectedVolume(volumeGroup, clickedButton.getId());
                if (listener != null) {
                    // The preview uses the tapped button's constant, not a value read back from
                    // the checks.
                    listener.onVolumePreviewRequested(
                            selectedLanguage(languageGroup), volumePercentForButtonId(clickedButton.getId()));
                }
            });
        }
    }

    @NonNull
    private String selectedLanguage(@NonNull RadioGroup languageGroup) {
        if (languageGroup.getCheckedRadioButtonId() == R.id.adminLanguageChinese) {
            return "zh";
        }
        if (languageGroup.getCheckedRadioButtonId() == R.id.adminLanguageMalay) {
            return "ms";
        }
        return "en";
    }

    private int volumePercentForButtonId(int buttonId) {
        if (buttonId == R.id.adminVolumeMute) {
            return VoiceVolume.MUTE;
        }
        if (buttonId == R.id.adminVolumeSoft) {
            return VoiceVolume.SOFT;
        }
        if (buttonId == R.id.adminVolumeLoud) {
            return VoiceVolume.LOUD;
        }
        if (buttonId == R.id.adminVolumeVeryLoud) {
            return VoiceVolume.VERY_LOUD;
        }
        return VoiceVolume.NORMAL;
    }

    /**
     * Checks exactly one of the five buttons and unchecks the rest.
     */
    private void setSelectedVolume(@NonNull View volumeGroup, int selectedId) {
        for (int buttonId : volumeButtonIds()) {
            RadioButton button = volumeGroup.findViewById(buttonId);
            button.setChecked(buttonId == selectedId);
        }
    }

    /**
     * Checked in the order Mute, Soft, Loud, Very loud; if none of those is checked the result is
     * NORMAL.
     */
    private int selectedVolumePercent(@NonNull View volumeGroup) {
        if (isVolumeChecked(volumeGroup, R.id.adminVolumeMute)) {
            return VoiceVolume.MUTE;
        }
        if (isVolumeChecked(volumeGroup, R.id.adminVolumeSoft)) {
            return VoiceVolume.SOFT;
        }
        if (isVolumeChecked(volumeGroup, R.id.adminVolumeLoud)) {
            return VoiceVolume.LOUD;
        }
        if (isVolumeChecked(volumeGroup, R.id.adminVolumeVeryLoud)) {
            return VoiceVolume.VERY_LOUD;
        }
        return VoiceVolume.NORMAL;
    }

    private boolean isVolumeChecked(@NonNull View volumeGroup, int buttonId) {
        RadioButton button = volumeGroup.findViewById(buttonId);
        return button.isChecked();
    }

    @NonNull
    private int[] volumeButtonIds() {
        // A new array on each call, listing every volume button once.
        return new int[] {
                R.id.adminVolumeMute,
                R.id.adminVolumeSoft, R.id.adminVolumeNormal, R.id.adminVolumeLoud,
                R.id.adminVolumeVeryLoud
        };
    }

    /**
     * Adds a custom reason after three checks: it must not be blank, must not match an existing
     * reason ignoring case, and the list must hold fewer than 12 entries, including the two
     * defaults.
     */
    private void addRejectReason(@NonNull EditText input,
                                 @NonNull LinearLayout container,
                                 @NonNull ArrayList<String> reasons,
                                 @NonNull ScrollView scroll) {
        String reason = input.getText().toString().trim();
        if (reason.isEmpty()) {
            input.setError(activity.getString(R.string.admin_reject_reason_required));
            return;
        }
        for (String existing : reasons) {
            if (existing.equalsIgnoreCase(reason)) {
                input.setError(activity.getString(R.string.admin_reject_reason_exists));
                return;
            }
        }
        if (reasons.size() >= 12) {
            input.setError(activity.getString(R.string.admin_reject_reason_limit));
            return;
        }
        reasons.add(reason);
        input.setText("");
        renderRejectReasons(container, reasons);
        // Posted so the scroll uses the container's bottom after the new row has been laid out.
        scroll.post(() -> scroll.smoothScrollTo(0, container.getBottom()));
    }

    /**
     * Redraws every reason row. Defaults are shown localised and have no remove button; custom
     * reasons are shown as typed.
     */
    private void renderRejectReasons(@NonNull LinearLayout container,
                                     @NonNull ArrayList<String> reasons) {
        container.removeAllViews();
        for (String reason : reasons) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(48));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dp(7), 0, dp(3), 0);
            TextView label = new TextView(activity);
            label.setText(localizedRejectReason(reason));
            label.setTextColor(activity.getColor(R.color.dashboard_text));
            label.setTextSize(14f);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (!isDefaultRejectReason(reason)) {
                Button delete = new Button(activity);
                delete.setAllCaps(false);
                delete.setBackgroundTintList(ColorStateList.valueOf(
                        activity.getColor(R.color.status_offline_surface)));
                delete.setMinHeight(dp(48));
                delete.setText(R.string.admin_remove_reason);
                delete.setTextColor(CLOSED_TEXT_COLOR);
                delete.setTextSize(12f);
                delete.setOnClickListener(button -> {
                    // Removes by value; the list holds no case-insensitive duplicates, so exactly
                    // one entry matches.
                    reasons.remove(reason);
                    renderRejectReasons(container, reasons);
                });
                row.addView(delete, new LinearLayout.LayoutParams(dp(88), dp(48)));
            }
            container.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Both defaults are inserted at index 0, so when both are missing the list starts with "Run
     * out of ingredients" and then "Close Earlier". The English keys are what is stored and sent;
     * only the label is localised.
     */
    private void ensureDefaultRejectReasons(@NonNull ArrayList<String> reasons) {
        if (!reasons.contains("Close Earlier")) {
            reasons.add(0, "Close Earlier");
        }
        if (!reasons.contains("Run out of ingredients")) {
            reasons.add(0, "Run out of ingredients");
        }
    }

    private boolean isDefaultRejectReason(@NonNull String reason) {
        return "Run out of ingredients".equals(reason)
                || "Close Earlier".equals(reason);
    }

    private String localizedRejectReason(@NonNull String reason) {
        if ("Run out of ingredients".equals(reason)) {
            return activity.getString(R.string.admin_default_reason_out_of_ingredients);
        }
        if ("Close Earlier".equals(reason)) {
            return activity.getString(R.string.admin_default_reason_close_earlier);
        }
        return reason;
    }

    /**
     * Disabled fields are also dimmed to 45 percent opacity.
     */
    private void setSettingsFieldEnabled(@NonNull EditText input, boolean enabled) {
        input.setEnabled(enabled);
        input.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * Hides the reject reason section when auto-accept is on. If focus is inside the section, it
     * is moved to the switch first so the keyboard is not left attached to a hidden field.
     */
    private void updateRejectReasonsSectionVisibility(
            @NonNull View rejectReasonSection,
            @NonNull Switch autoAccept,
            boolean autoAcceptOrders) {
        View focused = rejectReasonSection.findFocus();
        if (autoAcceptOrders && focused != null) {
            focused.clearFocus();
            hideKeyboard();
            autoAccept.requestFocus();
        }
        rejectReasonSection.setVisibility(autoAcceptOrders ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the keyboard for the whole dialog window and moves focus to the decor view so no text
     * field keeps focus.
     */
    private void hideKeyboard() {
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) {
            return;
        }
        // The soft-input mode stays set on the window afterwards; resize mode is included so the
        // keyboard handling still pads the scroll views.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }
        window.getDecorView().requestFocus();
    }

    private void renderOpenButton(@NonNull Button button, boolean open) {
        button.setText(open ? R.string.admin_open : R.string.admin_closed);
        button.setTextColor(open ? activity.getColor(R.color.status_online_text) : CLOSED_TEXT_COLOR);
        button.setBackgroundTintList(ColorStateList.valueOf(open ? OPEN_COLOR : CLOSED_COLOR));
    }

    /**
     * One menu row; the availability and edit buttons use the item captured here.
     */
    private void addMenuItemRow(@NonNull LinearLayout container, @NonNull AdminModels.MenuItem item) {
        View row = LayoutInflater.from(activity)
                .inflate(R.layout.row_stall_admin_menu_item, container, false);
        TextView name = row.findViewById(R.id.adminMenuItemName);
        TextView details = row.findViewById(R.id.adminMenuItemDetails);
        Button edit = row.findViewById(R.id.adminMenuItemEdit);
        Button availability = row.findViewById(R.id.adminMenuItemAvailability);
        name.setText(item.name);
        details.setText(item.modifierGroups.isEmpty()
                ? activity.getString(R.string.admin_item_details, item.price, item.category)
                : activity.getString(R.string.admin_item_details_with_modifiers,
                        item.price, item.category, item.modifierGroups.size()));
        availability.setText(item.available ? R.string.admin_available : R.string.admin_sold_out);
        availability.setTextColor(item.available ? activity.getColor(R.color.status_online_text) : CLOSED_TEXT_COLOR);
        availability.setBackgroundTintList(ColorStateList.valueOf(item.available ? ENABLED_COLOR : DISABLED_COLOR));
        // The stall id is read from the snapshot at tap time, with an empty string when no
        // snapshot is held.
        availability.setOnClickListener(button -> mutate(() ->
                repository.setMenuItemAvailable(
                        snapshot == null ? "" : snapshot.stallId,
                        item.id, !item.available)));
        edit.setOnClickListener(button -> showMenuItemEditor(item));
        container.addView(row);
    }

    /**
     * Asks before closing the stall. The stall id is taken when the dialog is built, so confirming
     * after a sign-out still targets the earlier stall.
     */
    private void confirmCloseStall() {
        String stallId = snapshot == null ? "" : snapshot.stallId;
        AlertDialog confirmation = new AlertDialog.Builder(activity)
                .setTitle(R.string.admin_close_stall_title)
                .setMessage(R.string.admin_close_stall_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.admin_close_stall_confirm,
                        (dialogInterface, which) ->
                                mutateSettings(() -> repository.setStallOpen(stallId, false), true, false))
                .create();
        showImmersive(confirmation);
    }

    /**
     * Offers five preset times plus a custom entry; the index of the tapped label picks the
     * preset, and the index past the presets opens the custom editor.
     */
    private void showPreparationPicker() {
        String stallId = snapshot == null ? "" : snapshot.stallId;
        int[] presets = {10, 20, 30, 40, 60};
        String[] labels = new String[presets.length + 1];
        for (int index = 0; index < presets.length; index++) {
            labels[index] = activity.getString(R.string.admin_preparation_value, presets[index]);
        }
        labels[presets.length] = activity.getString(R.string.admin_custom_prep);
        AlertDialog picker = new AlertDialog.Builder(activity)
                .setTitle(R.string.admin_prep_title)
                .setItems(labels, (dialogInterface, which) -> {
                    if (which < presets.length) {
                        mutateSettings(
                                () -> repository.setPreparationMinutes(stallId, presets[which]),
                                false, true);
                    } else {
                        showCustomPreparationTime(stallId);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        showImmersive(picker);
    }

    /**
     * Custom preparation time editor: up to three digits, accepted only from 1 to 240 minutes,
     * prefilled with the current value or 30 without a snapshot.
     */
    private void showCustomPreparationTime(@NonNull String expectedStallId) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        input.setHint(R.string.admin_minutes_hint);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        int currentValue = snapshot == null ? 30 : snapshot.preparationMinutes;
        input.setText(String.valueOf(currentValue));
        int inputPadding = dp(24);
        input.setPadding(inputPadding, input.getPaddingTop(), inputPadding, input.getPaddingBottom());
        AlertDialog editor = new AlertDialog.Builder(activity)
                .setTitle(R.string.admin_custom_prep_title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // The positive button's listener is replaced after the dialog is shown, so invalid input
        // keeps the dialog open instead of AlertDialog's automatic dismissal.
        editor.setOnShowListener(shown -> {
            enterImmersiveMode(editor.getWindow());
            editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                final int value;
                try {
                    value = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException ignored) {
                    input.setError(activity.getString(R.string.admin_invalid_minutes));
                    return;
                }
                if (value < 1 || value > 240) {
                    input.setError(activity.getString(R.string.admin_invalid_minutes));
                    return;
                }
                editor.dismiss();
                mutateSettings(
                        () -> repository.setPreparationMinutes(expectedStallId, value),
                        false, true);
            });
        });
        showImmersive(editor);
    }

    /**
     * A new editor state per opening, so edits from an earlier editor session are not carried
     * over.
     */
    private void showMenuItemEditor(@Nullable AdminModels.MenuItem item) {
        MenuItemEditorState state = new MenuItemEditorState(
                snapshot == null ? "" : snapshot.stallId, item);
        renderMenuItemEditor(state);
    }

    /**
     * Renders the item editor from its state object. The state outlives the views: the modifier
     * group editor returns here with it, so typed text must be captured into it before the screen
     * is left.
     */
    private void renderMenuItemEditor(@NonNull MenuItemEditorState state) {
        hideKeyboard();
        hideBusy();
        View editor = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_stall_admin_edit_item, content, false);
        content.removeAllViews();
        content.addView(editor);
        TextView title = editor.findViewById(R.id.adminItemEditorTitle);
        EditText name = editor.findViewById(R.id.adminItemNameInput);
        EditText price = editor.findViewById(R.id.adminItemPriceInput);
        EditText category = editor.findViewById(R.id.adminItemCategoryInput);
        EditText type = editor.findViewById(R.id.adminItemTypeInput);
        ScrollView scroll = editor.findViewById(R.id.adminItemEditorScroll);
        LinearLayout groups = editor.findViewById(R.id.adminModifierGroups);
        TextView emptyModifiers = editor.findViewById(R.id.adminNoModifierGroups);
        title.setText(state.item == null
                ? R.string.admin_add_item_title : R.string.admin_edit_item_title);
        // Length limits here are 100 for the name and 60 for category and type.
        name.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(100)
        });
        category.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(60)
        });
        type.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(60)
        });
        name.setText(state.name);
        price.setText(state.price);
        category.setText(state.category);
        type.setText(state.type);
        renderModifierGroupRows(
                state, editor, name, price, category, type, groups, emptyModifiers);

        // Back discards the item edits and shows the current snapshot without publishing it; with
        // no snapshot it does nothing.
        editor.findViewById(R.id.adminItemEditorBackButton).setOnClickListener(button -> {
            hideKeyboard();
            AdminModels.Snapshot current = snapshot;
            if (current != null) {
                renderMenu(current, false);
            }
        });
        editor.findViewById(R.id.adminAddModifierGroupButton).setOnClickListener(button -> {
            // The group limit is checked before capturing, so nothing changes when the limit is
            // reached.
            if (state.modifierGroups.size() >= AdminModels.MAX_MODIFIER_GROUPS) {
                Toast.makeText(activity, R.string.admin_modifier_group_limit,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            captureMenuItemState(state, name, price, category, type);
            showModifierGroupEditor(state, null);
        });
        editor.findViewById(R.id.adminItemEditorSaveButton).setOnClickListener(button -> {
            // Captured first so the checks and the draft use the latest typed text.
            captureMenuItemState(state, name, price, category, type);
            final double parsedPrice;
            try {
                // Accepts a comma as the decimal separator. Example: "3,50" parses as 3.5.
                parsedPrice = Double.parseDouble(state.price.trim().replace(',', '.'));
            } catch (NumberFormatException ignored) {
                price.setError(activity.getString(R.string.admin_invalid_item));
                price.requestFocus();
                return;
            }
            // The name must be non-blank and the price finite and above zero; both failures are
            // reported on the name field.
            if (state.name.trim().isEmpty() || !Double.isFinite(parsedPrice)
                    || parsedPrice <= 0) {
                name.setError(activity.getString(R.string.admin_invalid_item));
                name.requestFocus();
                return;
            }
            final AdminModels.MenuItemDraft draft;
            try {
                // The draft constructor can reject the combination with IllegalArgumentException,
                // which is reported as an invalid modifier group.
                draft = new AdminModels.MenuItemDraft(
                        state.name, state.type, state.category, parsedPrice, state.modifierGroups);
            } catch (IllegalArgumentException ignored) {
                Toast.makeText(activity, R.string.admin_modifier_invalid_group,
                        Toast.LENGTH_LONG).show();
                return;
            }
            hideKeyboard();
            // No existing item means create; otherwise the item's id is updated. Both results come
            // back as a new snapshot and the menu screen.
            if (state.item == null) {
                mutate(() -> repository.createMenuItem(state.expectedStallId, draft));
            } else {
                mutate(() -> repository.updateMenuItem(state.expectedStallId, state.item.id, draft));
            }
        });
        keepFieldsAboveKeyboard(scroll, name, price, category, type);
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Rebuilds one row per modifier group in the editor state. Edit and delete only change the
     * in-memory state, which is sent when the item is saved.
     */
    private void renderModifierGroupRows(@NonNull MenuItemEditorState state,
                                         @NonNull View editor,
                                         @NonNull EditText name,
                                         @NonNull EditText price,
                                         @NonNull EditText category,
                                         @NonNull EditText type,
                                         @NonNull LinearLayout groups,
                                         @NonNull TextView emptyModifiers) {
        groups.removeAllViews();
        emptyModifiers.setVisibility(state.modifierGroups.isEmpty() ? View.VISIBLE : View.GONE);
        // Iterates over a copy of the group list at render time.
        for (AdminModels.ModifierGroup group : new ArrayList<>(state.modifierGroups)) {
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.row_stall_admin_modifier_group, groups, false);
            TextView groupName = row.findViewById(R.id.adminModifierGroupName);
            TextView details = row.findViewById(R.id.adminModifierGroupDetails);
            groupName.setText(group.name);
            details.setText(activity.getString(R.string.admin_modifier_group_details,
                    activity.getString("single".equals(group.selectionType)
                            ? R.string.admin_modifier_single : R.string.admin_modifier_multiple),
                    activity.getString(group.required
                            ? R.string.admin_modifier_required : R.string.admin_modifier_optional),
                    group.options.size()));
            row.findViewById(R.id.adminModifierGroupEdit).setOnClickListener(button -> {
                captureMenuItemState(state, name, price, category, type);
                showModifierGroupEditor(state, group);
            });
            row.findViewById(R.id.adminModifierGroupDelete).setOnClickListener(button -> {
                state.modifierGroups.remove(group);
                renderModifierGroupRows(state, editor, name, price, category, type,
                        groups, emptyModifiers);
            });
            groups.addView(row);
        }
    }

    /**
     * Copies the four text fields into the editor state; needed before any navigation that
     * discards the editor views.
     */
    private void captureMenuItemState(@NonNull MenuItemEditorState state,
                                      @NonNull EditText name,
                                      @NonNull EditText price,
                                      @NonNull EditText category,
                                      @NonNull EditText type) {
        state.name = name.getText().toString();
        state.price = price.getText().toString();
        state.category = category.getText().toString();
        state.type = type.getText().toString();
    }

    private void showModifierGroupEditor(@NonNull MenuItemEditorState itemState,
                                         @Nullable AdminModels.ModifierGroup group) {
        ModifierGroupEditorState state = new ModifierGroupEditorState(itemState, group);
        renderModifierGroupEditor(state);
    }

    /**
     * Renders the group editor from its state, which survives trips to the option dialog. Saving
     * writes the group into the parent item state and returns to the item editor, still without a
     * server call.
     */
    private void renderModifierGroupEditor(@NonNull ModifierGroupEditorState state) {
        hideKeyboard();
        View editor = LayoutInflater.from(activity)
                .inflate(R.layout.view_stall_admin_modifier_group, content, false);
        content.removeAllViews();
        content.addView(editor);

        TextView title = editor.findViewById(R.id.adminModifierGroupEditorTitle);
        EditText name = editor.findViewById(R.id.adminModifierGroupNameInput);
        RadioGroup selectionType = editor.findViewById(R.id.adminModifierSelectionType);
        Switch required = editor.findViewById(R.id.adminModifierRequiredSwitch);
        EditText minimum = editor.findViewById(R.id.adminModifierMinInput);
        EditText maximum = editor.findViewById(R.id.adminModifierMaxInput);
        ScrollView scroll = editor.findViewById(R.id.adminModifierGroupEditorScroll);
        LinearLayout options = editor.findViewById(R.id.adminModifierOptions);
        TextView noOptions = editor.findViewById(R.id.adminNoModifierOptions);

        title.setText(state.originalGroupId == null
                ? R.string.admin_add_modifier_group_title
                : R.string.admin_edit_modifier_group_title);
        name.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(60)
        });
        // Two-digit filters keep the limits between 0 and 99 when typed.
        minimum.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(2)
        });
        maximum.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(2)
        });
        name.setText(state.name);
        selectionType.check("single".equals(state.selectionType)
                ? R.id.adminModifierSelectionSingle : R.id.adminModifierSelectionMultiple);
        required.setChecked(state.required);
        minimum.setText(state.minimum);
        maximum.setText(state.maximum);
        // Runs once now and on each change of selection type or required. For single selection it
        // overwrites the limits loaded from the state.
        Runnable updateLimits = () -> updateModifierLimitFields(
                selectionType, required, minimum, maximum);
        selectionType.setOnCheckedChangeListener((group, checkedId) -> updateLimits.run());
        required.setOnCheckedChangeListener((button, checked) -> updateLimits.run());
        updateLimits.run();
        renderModifierOptionRows(
                state, editor, name, selectionType, required, minimum, maximum, options, noOptions);

        // Back drops any group edits, including option changes, because only the item state is
        // kept.
        editor.findViewById(R.id.adminModifierGroupBackButton).setOnClickListener(button ->
                renderMenuItemEditor(state.itemState));
        editor.findViewById(R.id.adminAddModifierOptionButton).setOnClickListener(button -> {
            if (state.options.size() >= AdminModels.MAX_MODIFIER_OPTIONS) {
                Toast.makeText(activity, R.string.admin_modifier_option_limit,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            captureModifierGroupState(
                    state, name, selectionType, required, minimum, maximum);
            showModifierOptionEditor(state, null);
        });
        editor.findViewById(R.id.adminModifierGroupSaveButton).setOnClickListener(button -> {
            captureModifierGroupState(state, name, selectionType, required, minimum, maximum);
            // A group needs a non-blank name and at least one option.
            if (state.name.trim().isEmpty() || state.options.isEmpty()) {
                name.setError(activity.getString(R.string.admin_modifier_invalid_group));
                name.requestFocus();
                return;
            }
            // The group being edited is excluded from the duplicate check so it may keep its own
            // name.
            if (hasDuplicateGroupName(
                    state.itemState.modifierGroups, state.originalGroupId, state.name)) {
                name.setError(activity.getString(R.string.admin_modifier_duplicate_group));
                name.requestFocus();
                return;
            }
            final int parsedMinimum;
            final int parsedMaximum;
            try {
                parsedMinimum = Integer.parseInt(state.minimum);
                parsedMaximum = Integer.parseInt(state.maximum);
            } catch (NumberFormatException ignored) {
                minimum.setError(activity.getString(R.string.admin_modifier_invalid_limits));
                return;
            }
            AdminModels.ModifierGroup replacement;
            try {
                // A new group gets a random UUID; the constructor's IllegalArgumentException is
                // reported as invalid limits.
                replacement = new AdminModels.ModifierGroup(
                        state.originalGroupId == null ? UUID.randomUUID().toString() : state.originalGroupId,
                        state.name, state.selectionType, state.required,
                        parsedMinimum, parsedMaximum, state.options);
            } catch (IllegalArgumentException ignored) {
                maximum.setError(activity.getString(R.string.admin_modifier_invalid_limits));
                maximum.requestFocus();
                return;
            }
            // Replaces the group with the same id in place, keeping its position, or appends a new
            // one.
            replaceModifierGroup(state.itemState.modifierGroups, replacement);
            hideKeyboard();
            renderMenuItemEditor(state.itemState);
        });
        keepFieldsAboveKeyboard(scroll, name, minimum, maximum);
        enterImmersiveMode(dialog.getWindow());
    }

    /**
     * Keeps the limit fields consistent with the selection type. Single selection forces min 1
     * when required or 0 when optional, with max 1, both locked. Multiple selection forces min 0
     * when optional, turns a blank or 0 min into 1 when required, fills a blank max with 1, and
     * leaves max editable.
     */
    private void updateModifierLimitFields(@NonNull RadioGroup selectionType,
                                           @NonNull Switch required,
                                           @NonNull EditText minimum,
                                           @NonNull EditText maximum) {
        boolean single = selectionType.getCheckedRadioButtonId() == R.id.adminModifierSelectionSingle;
        if (single) {
            minimum.setText(required.isChecked() ? "1" : "0");
            maximum.setText("1");
            setSettingsFieldEnabled(minimum, false);
            setSettingsFieldEnabled(maximum, false);
            return;
        }
        if (!required.isChecked()) {
            minimum.setText("0");
        } else if (minimum.getText().toString().trim().isEmpty()
                || "0".equals(minimum.getText().toString().trim())) {
            minimum.setText("1");
        }
        if (maximum.getText().toString().trim().isEmpty()) {
            maximum.setText("1");
        }
        setSettingsFieldEnabled(minimum, required.isChecked());
        setSettingsFieldEnabled(maximum, true);
    }

    /**
     * Any selection other than Multiple is stored as single.
     */
    private void captureModifierGroupState(@NonNull ModifierGroupEditorState state,
                                           @NonNull EditText name,
                                           @NonNull RadioGroup selectionType,
                                           @NonNull Switch required,
                                           @NonNull EditText minimum,
                                           @NonNull EditText maximum) {
        state.name = name.getText().toString();
        state.selectionType = selectionType.getCheckedRadioButtonId() == R.id.adminModifierSelectionMultiple
                ? "multiple" : "single";
        state.required = required.isChecked();
        state.minimum = minimum.getText().toString().trim();
        state.maximum = maximum.getText().toString().trim();
    }

    /**
     * Rebuilds one row per option in the group state. Edit captures the group fields first so the
     * re-render after the option dialog keeps them; delete only changes the in-memory list.
     */
    private void renderModifierOptionRows(@NonNull ModifierGroupEditorState state,
                                          @NonNull View editor,
                                          @NonNull EditText name,
                                          @NonNull RadioGroup selectionType,
                                          @NonNull Switch required,
                                          @NonNull EditText minimum,
                                          @NonNull EditText maximum,
                                          @NonNull LinearLayout container,
                                          @NonNull TextView empty) {
        container.removeAllViews();
        empty.setVisibility(state.options.isEmpty() ? View.VISIBLE : View.GONE);
        for (AdminModels.ModifierOption option : new ArrayList<>(state.options)) {
            View row = LayoutInflater.from(activity)
                    .inflate(R.layout.row_stall_admin_modifier_option, container, false);
            ((TextView) row.findViewById(R.id.adminModifierOptionName)).setText(option.name);
            ((TextView) row.findViewById(R.id.adminModifierOptionDetails)).setText(
                    activity.getString(R.string.admin_modifier_option_details,
                            option.priceAdjustment,
                            activity.getString(option.available
                                    ? R.string.admin_available : R.string.admin_sold_out)));
            row.findViewById(R.id.adminModifierOptionEdit).setOnClickListener(button -> {
                captureModifierGroupState(
                        state, name, selectionType, required, minimum, maximum);
                showModifierOptionEditor(state, option);
            });
            row.findViewById(R.id.adminModifierOptionDelete).setOnClickListener(button -> {
                state.options.remove(option);
                renderModifierOptionRows(
                        state, editor, name, selectionType, required,
                        minimum, maximum, container, empty);
            });
            container.addView(row);
        }
    }

    /**
     * Option editor dialog: the name is capped at 80 characters and the price at 8. This local
     * content is the dialog's own view, not the host frame. A saved option is put into the group
     * state and the group editor is re-rendered from that state.
     */
    private void showModifierOptionEditor(@NonNull ModifierGroupEditorState groupState,
                                          @Nullable AdminModels.ModifierOption option) {
        View content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_stall_admin_modifier_option, null, false);
        ScrollView scroll = content.findViewById(R.id.adminModifierOptionEditorScroll);
        EditText name = content.findViewById(R.id.adminModifierOptionNameInput);
        EditText price = content.findViewById(R.id.adminModifierPriceInput);
        Switch available = content.findViewById(R.id.adminModifierOptionAvailableSwitch);
        name.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(80)
        });
        price.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(8)
        });
        if (option == null) {
            price.setText("0.00");
            available.setChecked(true);
        } else {
            name.setText(option.name);
            // Formatted with Locale.US so the decimal separator is always a dot; parsing below
            // accepts a comma too.
            price.setText(String.format(Locale.US, "%.2f", option.priceAdjustment));
            available.setChecked(option.available);
        }
        AlertDialog editor = new AlertDialog.Builder(activity)
                .setTitle(option == null
                        ? R.string.admin_add_modifier_option_title
                        : R.string.admin_edit_modifier_option_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        editor.setOnShowListener(shown -> {
            Window window = editor.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            enterImmersiveMode(window);
            // Replacing the positive button's listener after show keeps the dialog open while the
            // input is invalid.
            editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                String optionName = name.getText().toString().trim();
                final double adjustment;
                try {
                    adjustment = Double.parseDouble(price.getText().toString().trim().replace(',', '.'));
                } catch (NumberFormatException ignored) {
                    price.setError(activity.getString(R.string.admin_modifier_invalid_option));
                    return;
                }
                // Names compare ignoring case, and the option being edited is excluded.
                if (hasDuplicateOptionName(groupState.options, option, optionName)) {
                    name.setError(activity.getString(R.string.admin_modifier_duplicate_option));
                    name.requestFocus();
                    return;
                }
                AdminModels.ModifierOption replacement;
                try {
                    // A new option gets a random UUID. The constructor's IllegalArgumentException
                    // is reported on the price field.
                    replacement = new AdminModels.ModifierOption(
                            option == null ? UUID.randomUUID().toString() : option.id,
                            optionName, adjustment, available.isChecked());
                } catch (IllegalArgumentException ignored) {
                    price.setError(activity.getString(R.string.admin_modifier_invalid_option));
                    return;
                }
                replaceModifierOption(groupState.options, replacement);
                editor.dismiss();
                renderModifierGroupEditor(groupState);
            });
        });
        keepFieldsAboveKeyboard(scroll, name, price);
        showImmersive(editor);
    }

    /**
     * Trims the candidate but not the stored names and compares ignoring case. A null excluded id
     * checks every group.
     */
    private boolean hasDuplicateGroupName(@NonNull List<AdminModels.ModifierGroup> groups,
                                          @Nullable String excludedId,
                                          @Nullable String candidate) {
        String expected = candidate == null ? "" : candidate.trim();
        for (AdminModels.ModifierGroup group : groups) {
            if ((excludedId == null || !excludedId.equals(group.id))
                    && group.name.equalsIgnoreCase(expected)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasDuplicateOptionName(@NonNull List<AdminModels.ModifierOption> options,
                                           @Nullable AdminModels.ModifierOption excluded,
                                           @Nullable String candidate) {
        String expected = candidate == null ? "" : candidate.trim();
        for (AdminModels.ModifierOption option : options) {
            if ((excluded == null || !excluded.id.equals(option.id))
                    && option.name.equalsIgnoreCase(expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the group's position when its id exists, so editing does not reorder the list.
     */
    private void replaceModifierGroup(@NonNull ArrayList<AdminModels.ModifierGroup> groups,
                                      @NonNull AdminModels.ModifierGroup replacement) {
        for (int index = 0; index < groups.size(); index++) {
            if (groups.get(index).id.equals(replacement.id)) {
                groups.set(index, replacement);
                return;
            }
        }
        groups.add(replacement);
    }

    private void replaceModifierOption(@NonNull ArrayList<AdminModels.ModifierOption> options,
                                       @NonNull AdminModels.ModifierOption replacement) {
        for (int index = 0; index < options.size(); index++) {
            if (options.get(index).id.equals(replacement.id)) {
                options.set(index, replacement);
                return;
            }
        }
        options.add(replacement);
    }

    /**
     * Menu-item mutation: a success renders and publishes the returned snapshot. An authentication
     * failure goes to login, and any other failure shows a toast and leaves the current screen.
     */
    private void mutate(@NonNull SnapshotTask task) {
        showBusy(R.string.admin_saving);
        executeSnapshot(task, this::renderMenu, error -> {
            hideBusy();
            if (isAuthenticationFailure(error)) {
                showLogin(activity.getString(R.string.admin_session_expired));
            } else {
                Toast.makeText(activity, userFacingError(error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Settings save: after success the voice settings are handed over only when the returned stall
     * matches, and the menu is rendered. A language that differs from the app's stored language is
     * then reported to the listener.
     */
    private void mutateOperationalSettings(@NonNull SnapshotTask task,
                                           @NonNull String expectedStallId,
                                           @Nullable PayNowVoiceSettings payNowVoiceSettings) {
        showBusy(R.string.admin_saving);
        executeSnapshot(task, state -> {
            if (listener != null && state.stallId.equals(expectedStallId)
                    && payNowVoiceSettings != null) {
                listener.onPayNowVoiceSettingsChanged(state.stallId, payNowVoiceSettings);
            }
            renderMenu(state);
            if (listener != null && !state.settings.language
                    .equals(AppLanguageManager.getStoredLanguage(activity))) {
                listener.onLanguageSelected(state.settings.language);
            }
        }, error -> {
            hideBusy();
            if (isAuthenticationFailure(error)) {
                showLogin(activity.getString(R.string.admin_session_expired));
            } else {
                Toast.makeText(activity, userFacingError(error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Open and preparation-time changes: the listener gets the snapshot with the flags before the
     * menu is rebuilt from it.
     */
    private void mutateSettings(@NonNull SnapshotTask task, boolean openPublished,
                                boolean prepTimePublished) {
        showBusy(R.string.admin_saving);
        executeSnapshot(task, state -> {
            if (listener != null) {
                listener.onAdminSettingsPublished(state, openPublished, prepTimePublished);
            }
            renderMenu(state);
        }, error -> {
            hideBusy();
            if (isAuthenticationFailure(error)) {
                showLogin(activity.getString(R.string.admin_session_expired));
            } else {
                Toast.makeText(activity, userFacingError(error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Signs out on the background thread. An IOException is ignored so the local sign-out still
     * completes, then the listener is told and, if the controller is still alive, a fresh login is
     * shown.
     */
    private void logout() {
        showBusy(R.string.admin_signing_out);
        executeSafely(() -> {
            try {
                repository.logout();
            } catch (IOException ignored) {
            }
            activity.runOnUiThread(() -> {
                if (listener != null) {
                    listener.onAdminSignedOut();
                }
                if (!dismissed) {
                    showLogin(null);
                }
            });
        });
    }

    /**
     * Runs a repository call on the executor and posts its result or exception to the UI thread.
     * Neither callback runs once the controller is dismissed, and both are skipped entirely if the
     * executor is already shut down.
     */
    private void executeSnapshot(@NonNull SnapshotTask task,
                                 @NonNull SnapshotSuccess success,
                                 @NonNull Failure failure) {
        executeSafely(() -> {
            try {
                AdminModels.Snapshot state = task.run();
                activity.runOnUiThread(() -> {
                    if (!dismissed) {
                        success.accept(state);
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!dismissed) {
                        failure.accept(error);
                    }
                });
            }
        });
    }

    /**
     * Server errors show the API's own message when it has one; everything else gets the generic
     * failure text.
     */
    @NonNull
    private String userFacingError(@NonNull Exception error) {
        if (error instanceof AdminApiException && error.getMessage() != null) {
            return error.getMessage();
        }
        return activity.getString(R.string.admin_request_failed);
    }

    private boolean isAuthenticationFailure(@NonNull Exception error) {
        return error instanceof AdminApiException
                && ((AdminApiException) error).isAuthenticationFailure();
    }

    /**
     * The overlay hides the screen's content from accessibility services and announces the
     * message. It stays up until hideBusy, which every render path calls through prepareSnapshot
     * or directly.
     */
    private void showBusy(@StringRes int messageRes) {
        busyText.setText(messageRes);
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        busyOverlay.setVisibility(View.VISIBLE);
        busyText.announceForAccessibility(busyText.getText());
    }

    private void hideBusy() {
        busyOverlay.setVisibility(View.GONE);
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Shows an AlertDialog as the only tracked child dialog. A previous child is dismissed first.
     * After dismissal the field is cleared only if it still refers to this dialog, because a
     * replacement may already be stored.
     */
    private void showImmersive(@NonNull AlertDialog alertDialog) {
        // After dismissal nothing new is shown.
        if (dismissed) {
            alertDialog.dismiss();
            return;
        }
        if (childDialog != null && childDialog.isShowing()) {
            childDialog.dismiss();
        }
        childDialog = alertDialog;
        alertDialog.setOnDismissListener(dismissedChild -> {
            if (childDialog == alertDialog) {
                childDialog = null;
            }
            if (!dismissed && dialog != null) {
                enterImmersiveMode(dialog.getWindow());
            }
        });
        alertDialog.show();
        // Applied after show so the child dialog's window exists when the display mode is set.
        enterImmersiveMode(alertDialog.getWindow());
    }

    /**
     * Drops the task quietly once the controller is dismissed or the executor is shut down, so
     * callers do not need their own checks.
     */
    private void executeSafely(@NonNull Runnable task) {
        if (dismissed || executor.isShutdown()) {
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 2.625, dp(12) is 31.5, rounded to
     * 32.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static void enterImmersiveMode(@Nullable Window window) {
        AppDisplayMode.apply(window);
    }

    /**
     * A repository call returning a full snapshot; executeSnapshot catches any Exception from it,
     * not only IOException.
     */
    private interface SnapshotTask {
        @NonNull
        AdminModels.Snapshot run() throws IOException;
    }

    private interface SnapshotSuccess {
        void accept(@NonNull AdminModels.Snapshot state);
    }

    private interface Failure {
        void accept(@NonNull Exception error);
    }

    /**
     * Per-login-view state. The generation ties it to one rendered view; the two version counters
     * identify the active countdown on each button; sessionAccepted marks retry-sync mode.
     */
    static final class LoginOtpUiState {
        final long viewGeneration;
        String email = "";
        String challengeId = "";
        /**
         * Wall-clock deadlines, kept so they can be saved and restored; 0 means no challenge.
         */
        long expiresAtEpochMs;
        long resendAtEpochMs;
        long resendCountdownVersion;
        long primaryActionCountdownVersion;
        boolean sessionAccepted;

        LoginOtpUiState(long viewGeneration) {
            this.viewGeneration = viewGeneration;
        }

        /**
         * Code stage means a challenge is pending and no session has been accepted yet.
         */
        boolean isCodeStage() {
            return !challengeId.isEmpty() && !sessionAccepted;
        }
    }

    /**
     * Editor state kept between the item editor and the group editor. Groups are held in a new
     * list, so edits change the draft list and not the snapshot's list.
     */
    static final class MenuItemEditorState {
        final String expectedStallId;
        final AdminModels.MenuItem item;
        String name;
        String price;
        String category;
        String type;
        final ArrayList<AdminModels.ModifierGroup> modifierGroups = new ArrayList<>();

        MenuItemEditorState(@NonNull String expectedStallId,
                            @Nullable AdminModels.MenuItem item) {
            this.expectedStallId = expectedStallId;
            this.item = item;
            if (item == null) {
                this.name = "";
                this.price = "";
                // A new item starts with category "Main", type "Local" and an empty price.
                this.category = "Main";
                this.type = "Local";
            } else {
                this.name = item.name;
                // Formatted with Locale.US to two decimals. Example: 4.5 becomes "4.50".
                this.price = String.format(Locale.US, "%.2f", item.price);
                this.category = item.category;
                this.type = item.type;
                this.modifierGroups.addAll(item.modifierGroups);
            }
        }
    }

    /**
     * Group editor state tied to its parent item state. A null originalGroupId means the group is
     * new and will get a UUID on save.
     */
    static final class ModifierGroupEditorState {
        final MenuItemEditorState itemState;
        final String originalGroupId;
        String name;
        String selectionType;
        boolean required;
        String minimum;
        String maximum;
        final ArrayList<AdminModels.ModifierOption> options = new ArrayList<>();

        ModifierGroupEditorState(@NonNull MenuItemEditorState itemState,
                                 @Nullable AdminModels.ModifierGroup group) {
            this.itemState = itemState;
            this.originalGroupId = group == null ? null : group.id;
            if (group == null) {
                this.name = "";
                // A new group starts as single selection, required, with limits 1 and 1.
                this.selectionType = "single";
                this.required = true;
                this.minimum = "1";
                this.maximum = "1";
            } else {
                this.name = group.name;
                this.selectionType = group.selectionType;
                this.required = group.required;
                // Limits are held as text because they are edited and validated as strings before
                // parsing.
                this.minimum = String.valueOf(group.minSelections);
                this.maximum = String.valueOf(group.maxSelections);
                this.options.addAll(group.options);
            }
        }
    }
}
