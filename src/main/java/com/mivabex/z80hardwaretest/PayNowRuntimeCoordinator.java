package com.mivabex.z80hardwaretest;

import android.util.Log;

import com.mivabex.z80hardwaretest.paynow.PayNowApiClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class PayNowRuntimeCoordinator implements AutoCloseable {
    private static final String TAG = "Z80PayNowRuntime";
    private static final long EVENT_POLL_MS = 15_000L;
    private static final long FAILED_NETWORK_RETRY_MS = 3_000L;
    private static final int MAX_ACKNOWLEDGEMENTS_PER_TICK = 12;
    private static final TimeZone SINGAPORE_TIME_ZONE = TimeZone.getTimeZone("Asia/Singapore");

    interface Listener {
        void onPresentationChanged();
        void onTransportUnavailable();
        void onProvisionedDeviceSessionUnauthorized(String rejectedDeviceToken, String rejectedStallId);
    }

    private final MerchantStateStore stateStore;
    private final PayNowPaymentStore paymentStore;
    private final OrderVoiceAnnouncer voiceAnnouncer;
    private final Listener listener;
    private final String apiBaseUrl;
    private final Object stateLock = new Object();
    private final ScheduledExecutorService executor;
    private final Set<String> voiceInFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private String deviceToken;
    private final boolean requiresProvisionedDeviceToken;
    private String provisionedReferenceScopeCode = "";
    private final String configuredOutletReference;
    private boolean transportConfigured;
    private boolean closed;

    // Bumped whenever the active context changes so in-flight work can detect staleness.
    private long generation;
    private String activeStallId = "";
    private String activeLanguage = "en";
    private PayNowVoiceSettings activeVoiceSettings = PayNowVoiceSettings.defaults();
    private String deviceSerial = "";
    private PayNowApiClient apiClient;
    private String apiClientSerial = "";
    private boolean paymentPollingReady;
    private boolean payNowModeActive;
    private long payNowModeGeneration;
    private long presentationVersion;
    private long nextReferenceAtEpochMs;
    private long nextPollAtEpochMs;
    private String lastAttemptedPaymentReference = "";
    private String publishedPaymentReference = "";
    private long publishedExpiresAtEpochMs;

    PayNowRuntimeCoordinator(
            HawkerEnvironmentStore.Configuration environmentConfiguration,
            MerchantStateStore stateStore,
            PayNowPaymentStore paymentStore,
            OrderVoiceAnnouncer voiceAnnouncer,
            Listener listener
    ) {
        if (environmentConfiguration == null
                || stateStore == null
                || paymentStore == null
                || voiceAnnouncer == null
                || listener == null) {
            throw new IllegalArgumentException("PayNow runtime dependencies are required");
        }
        this.stateStore = stateStore;
        this.paymentStore = paymentStore;
        this.voiceAnnouncer = voiceAnnouncer;
        this.listener = listener;
        this.apiBaseUrl = normalize(environmentConfiguration.payNowBaseUrl);
        this.deviceToken = normalize(environmentConfiguration.payNowDeviceToken);
        this.requiresProvisionedDeviceToken = this.deviceToken.isEmpty();
        String outlet = normalize(environmentConfiguration.payNowOutletReference)
                .toUpperCase(Locale.ROOT);
        this.configuredOutletReference =
                PayNowPayloadGenerator.AUTO_OUTLET_REFERENCE.equals(outlet)
                        || PayNowPayloadGenerator.isValidOutletReference(outlet)
                        ? outlet
                        : PayNowPayloadGenerator.AUTO_OUTLET_REFERENCE;
        this.transportConfigured = !apiBaseUrl.isEmpty() && !deviceToken.isEmpty();
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.executor.scheduleWithFixedDelay(
                this::tickSafely,
                0L,
                1L,
                TimeUnit.SECONDS
        );
    }

    void setProvisionedDeviceSession(String deviceToken, String referenceScopeCode) {
        if (!requiresProvisionedDeviceToken) return;
        String normalizedToken = normalize(deviceToken);
        String normalizedScope = normalize(referenceScopeCode).toUpperCase(Locale.ROOT);
        if (normalizedToken.isEmpty() != normalizedScope.isEmpty()
                || (!normalizedScope.isEmpty()
                        && !PayNowPayloadGenerator.isValidOutletReference(normalizedScope))) {
            throw new IllegalArgumentException(
                    "Live PayNow device token and reference scope must be valid together");
        }
        boolean changed;
        synchronized (stateLock) {
            if (closed
                    || (normalizedToken.equals(this.deviceToken)
                    && normalizedScope.equals(provisionedReferenceScopeCode))) return;
            this.deviceToken = normalizedToken;
            this.provisionedReferenceScopeCode = normalizedScope;
            this.transportConfigured = !apiBaseUrl.isEmpty()
                    && !this.deviceToken.isEmpty()
                    && !provisionedReferenceScopeCode.isEmpty();
            apiClient = null;
            apiClientSerial = "";
            generation++;
            payNowModeGeneration++;
            nextReferenceAtEpochMs = 0L;
            nextPollAtEpochMs = 0L;
            paymentPollingReady = false;
            resetPublishedPresentationLocked();
            lastAttemptedPaymentReference = "";
            changed = true;
        }
        if (changed) {
            clearRuntimePresentationAndNotify();
            requestTick();
        }
    }

    void setDeviceSerial(String deviceSerial) {
        String normalized = normalize(deviceSerial);
        boolean changed;
        synchronized (stateLock) {
            if (closed || normalized.equals(this.deviceSerial)) return;
            this.deviceSerial = normalized;
            apiClient = null;
            apiClientSerial = "";
            generation++;
            payNowModeGeneration++;
            nextReferenceAtEpochMs = 0L;
            nextPollAtEpochMs = 0L;
            paymentPollingReady = false;
            resetPublishedPresentationLocked();
            lastAttemptedPaymentReference = "";
            changed = true;
        }
        if (changed) {
            clearRuntimePresentationAndNotify();
            requestTick();
        }
    }

    void activate(String stallId, String language) {
        activate(stallId, language, PayNowVoiceSettings.defaults());
    }

    void activate(String stallId, String language, PayNowVoiceSettings voiceSettings) {
        String normalizedStall = normalize(stallId);
        if (normalizedStall.isEmpty()) {
            deactivate();
            return;
        }
        if (voiceSettings == null) {
            throw new IllegalArgumentException("PayNow voice settings are required");
        }
        String normalizedLanguage = normalizeLanguage(language);
        try {
            paymentStore.activateStall(normalizedStall);
        } catch (RuntimeException error) {
            Log.e(TAG, "PAYNOW_STALL_ACTIVATION_FAILED", error);
            return;
        }
        boolean changed;
        synchronized (stateLock) {
            if (closed) return;
            if (normalizedStall.equals(activeStallId)
                    && normalizedLanguage.equals(activeLanguage)
                    && voiceSettings.equals(activeVoiceSettings)) {
                requestTickLocked();
                return;
            }
            boolean stallChanged = !normalizedStall.equals(activeStallId);
            // A voice-settings-only change keeps the current presentation.
            changed = stallChanged || !normalizedLanguage.equals(activeLanguage);
            activeStallId = normalizedStall;
            activeLanguage = normalizedLanguage;
            activeVoiceSettings = voiceSettings;
            generation++;
            if (changed) {
                payNowModeGeneration++;
                nextReferenceAtEpochMs = 0L;
                nextPollAtEpochMs = 0L;
                if (stallChanged) paymentPollingReady = false;
                resetPublishedPresentationLocked();
                lastAttemptedPaymentReference = "";
            }
        }
        if (changed) clearRuntimePresentationAndNotify();
        requestTick();
    }

    void deactivate() {
        synchronized (stateLock) {
            if (closed) return;
            activeStallId = "";
            activeVoiceSettings = PayNowVoiceSettings.defaults();
            payNowModeActive = false;
            generation++;
            payNowModeGeneration++;
            nextReferenceAtEpochMs = 0L;
            nextPollAtEpochMs = 0L;
            paymentPollingReady = false;
            resetPublishedPresentationLocked();
            lastAttemptedPaymentReference = "";
        }
        clearRuntimePresentationAndNotify();
    }

    void setPayNowModeActive(boolean active) {
        boolean changed;
        synchronized (stateLock) {
            if (closed) return;
            changed = payNowModeActive != active;
            if (!changed) {
                if (active) requestTickLocked();
            } else {
                payNowModeActive = active;
                payNowModeGeneration++;
                nextReferenceAtEpochMs = 0L;
                lastAttemptedPaymentReference = "";
                if (!active) resetPublishedPresentationLocked();
                requestTickLocked();
            }
        }
        if (!active && changed) clearRuntimePresentationAndNotify();
        else if (active && !transportConfigured) listener.onTransportUnavailable();
    }

    void requestFreshReference() {
        synchronized (stateLock) {
            if (closed) return;
            nextReferenceAtEpochMs = 0L;
            requestTickLocked();
        }
    }

    void requestImmediatePaymentPoll() {
        synchronized (stateLock) {
            if (closed) return;
            nextPollAtEpochMs = 0L;
            requestTickLocked();
        }
    }

    @Override
    public void close() {
        synchronized (stateLock) {
            if (closed) return;
            closed = true;
            generation++;
            payNowModeGeneration++;
            activeStallId = "";
            payNowModeActive = false;
            apiClient = null;
            apiClientSerial = "";
            paymentPollingReady = false;
            resetPublishedPresentationLocked();
            lastAttemptedPaymentReference = "";
        }
        executor.shutdownNow();
        voiceInFlight.clear();
        clearRuntimePresentationAndNotify();
    }

    private void tickSafely() {
        // An exception escaping a scheduled run would cancel every later tick, so it ends only
        // this one.
        try {
            ActiveContext context = snapshotActiveContext();
            if (context == null) return;
            long now = System.currentTimeMillis();
            expirePublishedPresentation(context, now);
            if (isPollDue(context, now)) pollPendingEvents(context, now);
            queueDueVoices(context);
            acknowledgeDueDeliveries(context);
            if (isReferenceDue(context, System.currentTimeMillis())) {
                registerAndPublishReference(context, System.currentTimeMillis());
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "PAYNOW_TICK_FAILED", error);
        }
    }

    private ActiveContext snapshotActiveContext() {
        synchronized (stateLock) {
            if (closed || !transportConfigured || activeStallId.isEmpty() || deviceSerial.isEmpty()) {
                return null;
            }
            if (apiClient == null || !deviceSerial.equals(apiClientSerial)) {
                try {
                    apiClient = new PayNowApiClient(apiBaseUrl, deviceToken, deviceSerial);
                    apiClientSerial = deviceSerial;
                } catch (IllegalArgumentException error) {
                    Log.e(TAG, "PAYNOW_TRANSPORT_CONFIGURATION_REJECTED", error);
                    return null;
                }
            }
            String referenceScopeCode;
            if (requiresProvisionedDeviceToken) {
                if (!PayNowPayloadGenerator.isValidOutletReference(
                        provisionedReferenceScopeCode)) return null;
                referenceScopeCode = provisionedReferenceScopeCode;
            } else {
                referenceScopeCode = PayNowPayloadGenerator.resolveOutletReference(
                        configuredOutletReference, deviceSerial, activeStallId);
            }
            return new ActiveContext(
                    generation,
                    activeStallId,
                    activeLanguage,
                    activeVoiceSettings,
                    deviceSerial,
                    referenceScopeCode,
                    apiClient,
                    payNowModeActive,
                    payNowModeGeneration
            );
        }
    }

    private boolean isReferenceDue(ActiveContext context, long now) {
        synchronized (stateLock) {
            return isPresentationCurrentLocked(context)
                    && paymentPollingReady && now >= nextReferenceAtEpochMs;
        }
    }

    private boolean isPollDue(ActiveContext context, long now) {
        synchronized (stateLock) {
            if (!isCurrentLocked(context) || now < nextPollAtEpochMs) return false;
            nextPollAtEpochMs = now + EVENT_POLL_MS;
            return true;
        }
    }

    private void registerAndPublishReference(ActiveContext context, long now) {
        String previousReference;
        synchronized (stateLock) {
            if (!isPresentationCurrentLocked(context)) return;
            previousReference = publishedPaymentReference;
            nextReferenceAtEpochMs = now + FAILED_NETWORK_RETRY_MS;
        }
        try {
            String paymentReference =
                    PayNowPayloadGenerator.buildPaymentReference(
                            context.referenceScopeCode, now);
            synchronized (stateLock) {
                if (!isPresentationCurrentLocked(context)) return;
                lastAttemptedPaymentReference = paymentReference;
            }
            PayNowApiClient.ReferenceRegistration registration =
                    context.apiClient.registerReference(new PayNowApiClient.Reference(
                            paymentReference,
                            paymentReference,
                            rfc3339(now),
                            context.stallId
                    ));
            long registeredAt = System.currentTimeMillis();
            if (!isPresentationCurrent(context)) return;
            if (registration.expiresAtEpochMs <= registeredAt) {
                throw new IOException("PayNow registration returned an expired presentation");
            }
            long nextRefreshAt = PayNowReferenceRefreshPolicy.nextRefreshAtEpochMs(
                    registeredAt, registration.expiresAtEpochMs);
            long version;
            synchronized (stateLock) {
                if (!isPresentationCurrentLocked(context)) return;
                version = ++presentationVersion;
            }
            boolean selected = stateStore.setRuntimePayNowProductionPresentation(
                    context.stallId,
                    version,
                    registration.paymentReference,
                    registration.presentation.payload,
                    registration.presentation.merchantName,
                    registration.presentation.merchantCity,
                    registration.expiresAtEpochMs
            );
            boolean currentAfterSelection = false;
            synchronized (stateLock) {
                if (selected && isPresentationCurrentLocked(context)) {
                    publishedPaymentReference = registration.paymentReference;
                    publishedExpiresAtEpochMs = registration.expiresAtEpochMs;
                    nextReferenceAtEpochMs = nextRefreshAt;
                    currentAfterSelection = true;
                }
            }
            if (selected && !currentAfterSelection) {
                stateStore.clearRuntimePayNowProductionPresentation();
                return;
            }
            if (!selected) {
                handleReferenceRegistrationFailure(
                        context,
                        previousReference,
                        new IOException("PayNow presentation was not selected")
                );
                return;
            }
            if (isPresentationCurrent(context)) {
                Log.i(TAG, "PAYNOW_PRESENTATION_READY reference=" + paymentReference
                        + " expiresAt=" + registration.expiresAtEpochMs
                        + " refreshAt=" + nextRefreshAt
                        + " device=" + context.deviceSerial);
                listener.onPresentationChanged();
            }
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "PAYNOW_REFERENCE_REGISTRATION_FAILED: " + error.getMessage());
            handleReferenceRegistrationFailure(context, previousReference, error);
        }
    }

    private void handleReferenceRegistrationFailure(
            ActiveContext context,
            String previousReference,
            Throwable error
    ) {
        if (invalidateProvisionedDeviceSessionIfUnauthorized(context, error)) return;
        PayNowRuntimeFailurePolicy.ReferenceFailureAction failure;
        synchronized (stateLock) {
            failure = PayNowRuntimeFailurePolicy.referenceFailure(
                    isPresentationCurrentLocked(context),
                    previousReference,
                    publishedPaymentReference);
            if (failure.withdrawPublishedPresentation) {
                resetPublishedPresentationLocked();
            }
        }
        if (failure.withdrawPublishedPresentation) {
            stateStore.clearRuntimePayNowProductionPresentation();
            listener.onPresentationChanged();
        }
        if (failure.notifyUnavailable) listener.onTransportUnavailable();
    }

    private boolean invalidateProvisionedDeviceSessionIfUnauthorized(
            ActiveContext context,
            Throwable error
    ) {
        String rejectedToken;
        String stallId;
        synchronized (stateLock) {
            if (!PayNowRuntimeFailurePolicy.shouldInvalidateProvisionedDeviceSession(
                    isCurrentLocked(context),
                    requiresProvisionedDeviceToken,
                    PayNowRuntimeFailurePolicy.httpStatusCode(error))) return false;
            rejectedToken = deviceToken;
            stallId = activeStallId;
            deviceToken = "";
            provisionedReferenceScopeCode = "";
            transportConfigured = false;
            apiClient = null;
            apiClientSerial = "";
            generation++;
            payNowModeGeneration++;
            nextReferenceAtEpochMs = 0L;
            nextPollAtEpochMs = 0L;
            paymentPollingReady = false;
            resetPublishedPresentationLocked();
            lastAttemptedPaymentReference = "";
        }
        clearRuntimePresentationAndNotify();
        listener.onTransportUnavailable();
        listener.onProvisionedDeviceSessionUnauthorized(rejectedToken, stallId);
        return true;
    }

    private void pollPendingEvents(ActiveContext context, long now) {
        try {
            PayNowApiClient.PendingPayments pending =
                    context.apiClient.getPendingPaymentEvents(context.stallId);
            for (PayNowApiClient.PaymentEvent event : pending.events) {
                if (!isCurrent(context)) return;
                if (event == null || event.stallId == null
                        || !context.stallId.equals(event.stallId)) {
                    Log.e(TAG, "PAYNOW_FOREIGN_EVENT_SKIPPED activeStall="
                            + context.stallId + " eventStall="
                            + (event == null
                            ? "<null-event>"
                            : normalizeLogDetail(event.stallId)));
                    continue;
                }
                try {
                    PayNowPaymentStore.IngestResult result = paymentStore.ingest(
                            context.stallId, toJournalEvent(event));
                    if (result.inserted) {
                        Log.i(TAG, "PAYNOW_PAYMENT_RECEIVED event=" + event.id
                                + " txnRefId=" + event.txnRefId
                                + " amountMinor=" + event.amountMinor);
                    }
                } catch (RuntimeException invalidEvent) {
                    Log.e(TAG, "PAYNOW_INVALID_EVENT_SKIPPED event="
                            + normalizeLogDetail(event.id)
                            + " detail=" + normalizeLogDetail(
                            invalidEvent.getMessage()));
                }
            }
            if (!pending.providerReady) {
                Log.w(TAG, "PAYNOW_PROVIDER_UNAVAILABLE retryAfterMs="
                        + pending.retryAfterMs);
                handlePollingUnavailable(context, now);
                return;
            }
            synchronized (stateLock) {
                if (isCurrentLocked(context)) paymentPollingReady = true;
            }
        } catch (IOException | RuntimeException error) {
            Log.w(TAG, "PAYNOW_EVENT_POLL_FAILED: " + error.getMessage());
            if (!invalidateProvisionedDeviceSessionIfUnauthorized(context, error)) {
                handlePollingUnavailable(context, now);
            }
        }
    }

    private void handlePollingUnavailable(ActiveContext context, long now) {
        boolean withdrawPresentation = false;
        boolean notifyUnavailable = false;
        synchronized (stateLock) {
            if (!isCurrentLocked(context)) return;
            paymentPollingReady = false;
            nextPollAtEpochMs = Math.min(nextPollAtEpochMs,
                    now + FAILED_NETWORK_RETRY_MS);
            withdrawPresentation = !publishedPaymentReference.isEmpty();
            if (withdrawPresentation) {
                resetPublishedPresentationLocked();
                nextReferenceAtEpochMs = 0L;
            } else {
                notifyUnavailable = context.payNowModeActive;
            }
        }
        if (withdrawPresentation) {
            stateStore.clearRuntimePayNowProductionPresentation();
            listener.onPresentationChanged();
        } else if (notifyUnavailable) {
            listener.onTransportUnavailable();
        }
    }

    private PayNowPaymentStore.PaymentEvent toJournalEvent(PayNowApiClient.PaymentEvent source) {
        return new PayNowPaymentStore.PaymentEvent(
                source.id,
                source.txnRefId,
                source.amountMinor,
                source.currency,
                source.paymentReference,
                null,
                source.receivedAt,
                source.stallId
        );
    }

    private void queueDueVoices(ActiveContext context) {
        if (!isCurrent(context)) return;
        long now = System.currentTimeMillis();
        List<PayNowPaymentStore.Record> due;
        try {
            due = paymentStore.dueVoiceRecords(context.stallId, now);
        } catch (RuntimeException error) {
            Log.e(TAG, "PAYNOW_VOICE_JOURNAL_READ_FAILED", error);
            return;
        }
        for (PayNowPaymentStore.Record record : due) {
            if (!isCurrent(context)) return;
            String key = voiceKey(context.stallId, record.event.txnRefId);
            if (!voiceInFlight.add(key)) continue;
            try {
                if (!paymentStore.recordVoiceAttempt(
                        context.stallId, record.event.txnRefId)) {
                    voiceInFlight.remove(key);
                    continue;
                }
                if (!isCurrent(context)) {
                    voiceInFlight.remove(key);
                    markVoiceFailure(context.stallId, record.event.txnRefId,
                            "The PayNow voice context changed");
                    return;
                }
                voiceAnnouncer.announcePayment(
                        record.event,
                        context.language,
                        context.voiceSettings,
                        (success, detail) -> submitVoiceResult(
                                context.stallId,
                                record.event.txnRefId,
                                key,
                                success,
                                detail
                        )
                );
            } catch (RuntimeException error) {
                voiceInFlight.remove(key);
                markVoiceFailure(context.stallId, record.event.txnRefId, error.getMessage());
            }
        }
    }

    private void submitVoiceResult(
            String stallId,
            String txnRefId,
            String key,
            boolean success,
            String detail
    ) {
        try {
            executor.execute(() -> {
                voiceInFlight.remove(key);
                if (success) {
                    paymentStore.markVoiceSucceeded(stallId, txnRefId);
                    Log.i(TAG, "PAYNOW_VOICE_SUCCEEDED txnRefId=" + txnRefId);
                    requestTick();
                } else {
                    markVoiceFailure(stallId, txnRefId, detail);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void markVoiceFailure(String stallId, String txnRefId, String detail) {
        try {
            PayNowPaymentStore.Record current =
                    paymentStore.getByTxnRefId(stallId, txnRefId);
            int attempts = current == null ? 1 : Math.max(1, current.voiceAttempts);
            long nextAttemptAt = System.currentTimeMillis()
                    + PayNowPaymentStore.retryDelayMillis(attempts);
            paymentStore.markVoiceFailed(stallId, txnRefId, nextAttemptAt);
            Log.w(TAG, "PAYNOW_VOICE_RETRY txnRefId=" + txnRefId
                    + " detail=" + normalizeLogDetail(detail));
        } catch (RuntimeException error) {
            Log.e(TAG, "PAYNOW_VOICE_JOURNAL_WRITE_FAILED", error);
        }
    }

    private void acknowledgeDueDeliveries(ActiveContext context) {
        List<PayNowPaymentStore.PendingAcknowledgement> due;
        try {
            due = paymentStore.dueAcknowledgements(
                    context.stallId, System.currentTimeMillis());
        } catch (RuntimeException error) {
            Log.e(TAG, "PAYNOW_ACK_JOURNAL_READ_FAILED", error);
            return;
        }
        int limit = Math.min(MAX_ACKNOWLEDGEMENTS_PER_TICK, due.size());
        for (int index = 0; index < limit; index++) {
            if (!isCurrent(context)) return;
            PayNowPaymentStore.PendingAcknowledgement pending = due.get(index);
            String eventId = pending.eventId;
            try {
                if (!paymentStore.recordAcknowledgementAttempt(context.stallId, eventId)) continue;
                context.apiClient.acknowledgePaymentEvent(eventId);
                paymentStore.markAcknowledged(context.stallId, eventId);
                Log.i(TAG, "PAYNOW_ACK_SUCCEEDED event=" + eventId);
            } catch (IOException | RuntimeException error) {
                long retryAt = System.currentTimeMillis()
                        + PayNowPaymentStore.retryDelayMillis(
                        Math.max(1, pending.attempts + 1));
                try {
                    paymentStore.markAcknowledgementFailed(context.stallId, eventId, retryAt);
                } catch (RuntimeException journalError) {
                    Log.e(TAG, "PAYNOW_ACK_JOURNAL_WRITE_FAILED", journalError);
                }
                Log.w(TAG, "PAYNOW_ACK_RETRY event=" + eventId
                        + " detail=" + normalizeLogDetail(error.getMessage()));
                if (invalidateProvisionedDeviceSessionIfUnauthorized(context, error)) return;
            }
        }
    }

    private boolean isCurrent(ActiveContext context) {
        synchronized (stateLock) {
            return isCurrentLocked(context);
        }
    }

    private boolean isCurrentLocked(ActiveContext context) {
        return !closed
                && context.generation == generation
                && context.stallId.equals(activeStallId)
                && context.deviceSerial.equals(deviceSerial)
                && context.apiClient == apiClient;
    }

    private boolean isPresentationCurrent(ActiveContext context) {
        synchronized (stateLock) {
            return isPresentationCurrentLocked(context);
        }
    }

    private boolean isPresentationCurrentLocked(ActiveContext context) {
        return isCurrentLocked(context)
                && context.payNowModeActive
                && payNowModeActive
                && context.payNowModeGeneration == payNowModeGeneration;
    }

    private void expirePublishedPresentation(ActiveContext context, long now) {
        boolean expired;
        synchronized (stateLock) {
            expired = isCurrentLocked(context)
                    && publishedExpiresAtEpochMs > 0L
                    && now >= publishedExpiresAtEpochMs;
            if (expired) {
                resetPublishedPresentationLocked();
                nextReferenceAtEpochMs = 0L;
            }
        }
        if (expired) {
            stateStore.clearRuntimePayNowProductionPresentation();
            listener.onPresentationChanged();
            Log.w(TAG, "PAYNOW_PRESENTATION_EXPIRED");
        }
    }

    private void resetPublishedPresentationLocked() {
        publishedPaymentReference = "";
        publishedExpiresAtEpochMs = 0L;
    }

    private void clearRuntimePresentationAndNotify() {
        stateStore.clearRuntimePayNowProductionPresentation();
        stateStore.clearRuntimePayNowTestReference();
        listener.onPresentationChanged();
    }

    private void requestTick() {
        synchronized (stateLock) {
            requestTickLocked();
        }
    }

    private void requestTickLocked() {
        if (closed) return;
        try {
            executor.execute(this::tickSafely);
        } catch (RejectedExecutionException ignored) {
        }
    }

    // Formats with a "+08:00" style offset instead of SimpleDateFormat's "+0800".
    private static String rfc3339(long epochMs) {
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        formatter.setTimeZone(SINGAPORE_TIME_ZONE);
        String raw = formatter.format(new Date(epochMs));
        return raw.substring(0, raw.length() - 2) + ":"
                + raw.substring(raw.length() - 2);
    }

    private static String voiceKey(String stallId, String txnRefId) {
        return stallId + '\u0000' + txnRefId;
    }

    private static String normalizeLanguage(String value) {
        return "zh".equals(value) || "ms".equals(value) ? value : "en";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeLogDetail(String value) {
        String normalized = normalize(value).replace('\n', ' ').replace('\r', ' ');
        return normalized.length() <= 160 ? normalized : normalized.substring(0, 160);
    }

    private static final class ActiveContext {
        final long generation;
        final String stallId;
        final String language;
        final PayNowVoiceSettings voiceSettings;
        final String deviceSerial;
        final String referenceScopeCode;
        final PayNowApiClient apiClient;
        final boolean payNowModeActive;
        final long payNowModeGeneration;

        ActiveContext(
                long generation,
                String stallId,
                String language,
                PayNowVoiceSettings voiceSettings,
                String deviceSerial,
                String referenceScopeCode,
                PayNowApiClient apiClient,
                boolean payNowModeActive,
                long payNowModeGeneration
        ) {
            this.generation = generation;
            this.stallId = stallId;
            this.language = language;
            this.voiceSettings = voiceSettings;
            this.deviceSerial = deviceSerial;
            this.referenceScopeCode = referenceScopeCode;
            this.apiClient = apiClient;
            this.payNowModeActive = payNowModeActive;
            this.payNowModeGeneration = payNowModeGeneration;
        }
    }
}
