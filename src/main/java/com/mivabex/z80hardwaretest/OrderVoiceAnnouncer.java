/*
 * Speaks order and payment announcements through one Android text-to-speech engine, one utterance
 * at a time. Public calls build an Announcement on the caller's thread, then post it to the main
 * looper, where all queue, engine and timeout state is read and changed. processQueue hands the
 * head of the queue to the engine, and finishUtterance, called from the progress listener, a
 * timeout or a failure path, reports the result and starts the next item. Engine startup tries the
 * Google package first and falls back to the system default, and a generation counter makes late
 * results from a replaced engine harmless. When the queue is empty, a pending pre-warm language is
 * synthesized to a cache file, and that file is deleted once the result is reported.
 */
package com.mivabex.z80hardwaretest;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Owns one Android TTS engine and queues order announcements so they cannot overlap. */
public final class OrderVoiceAnnouncer implements AutoCloseable {
    /**
     * Prefix shared by every log line below, including the uppercase event keys such as
     * VOICE_RESULT.
     */
    private static final String TAG = "Z80OrderVoice";
    /**
     * How long one engine start may stay uninitialized before handleInitializationTimeout falls
     * back to the system engine or fails every caller.
     */
    private static final long INITIALIZATION_TIMEOUT_MS = 15_000L;
    /**
     * Lower bound for the per-utterance timeout computed in processQueue as 300 ms per phrase
     * character; a 50-character phrase gives 15000 ms, which is raised to 25000 ms.
     */
    private static final long MIN_UTTERANCE_TIMEOUT_MS = 25_000L;
    /**
     * Upper bound for the same timeout; a 400-character phrase gives 120000 ms, which is cut to
     * 90000 ms, while 200 characters stay at 60000 ms.
     */
    private static final long MAX_UTTERANCE_TIMEOUT_MS = 90_000L;
    /**
     * Engine package requested on the first start attempt; if it throws, reports a failure status
     * or times out, startEngine is called again without a package.
     */
    private static final String GOOGLE_TTS_PACKAGE = "com.google.android.tts";

    /**
     * Invoked through deliver on the main thread, at most once per announcement; success is false
     * with a readable detail on rejection, timeout, cancellation or close.
     */
    public interface Callback { void onComplete(boolean success, String detail); }

    /**
     * Application context when one is returned, otherwise the given context; it is used for every
     * TextToSpeech constructor and for the cache directory that holds pre-warm files.
     */
    private final Context context;
    /**
     * Main-looper handler. Every *OnMain method, engine callback and timeout runs through it, so
     * the non-volatile fields below are only touched on that thread.
     */
    private final Handler mainHandler;
    /**
     * Announcements waiting for the engine. enqueueOnMain keeps real announcements ahead of
     * previews, and pre-warm requests never enter this queue.
     */
    private final ArrayDeque<Announcement> queue = new ArrayDeque<>();
    private TextToSpeech textToSpeech;
    /**
     * Volatile because isReady reads it from any thread; it is true only between a successful
     * initialization and the next release or failAll.
     */
    private volatile boolean ready;
    /**
     * True from startEngine until the init result or the init timeout; ensureEngine checks it so a
     * second start is not launched while one is pending.
     */
    private boolean initializing;
    /**
     * Volatile because shutdown sets it on the caller's thread and the public methods read it
     * before posting work.
     */
    private volatile boolean closeRequested;
    /**
     * Records which engine the current attempt uses, so a failure knows whether a system-default
     * retry is still possible.
     */
    private boolean usingGoogleEngine;
    /**
     * Bumped by every startEngine and by shutdownOnMain; init results and init timeouts carry the
     * value they were created with and are ignored once it has moved on.
     */
    private int engineGeneration;
    /**
     * The announcement currently handed to the engine, or null; processQueue starts nothing while
     * this is set.
     */
    private Announcement active;
    private Runnable initializationTimeout;
    private Runnable utteranceTimeout;
    /**
     * Captured into order and payment announcements when they are created; previews carry their
     * own requested volume instead.
     */
    private volatile int volumePercent = VoiceVolume.DEFAULT_PERCENT;
    /**
     * Last "language|gender" pair applied to the engine, for example "zh|female"; empty forces the
     * next utterance to set the language and voice again.
     */
    private String configuredVoiceKey = "";
    /**
     * Language waiting to be pre-warmed once the queue is idle; an empty string means none is
     * pending.
     */
    private String pendingPrewarmLanguage = "";

    /**
     * Throws on a null context; otherwise the engine is not built here but started by ensureEngine
     * on the main thread.
     */
    public OrderVoiceAnnouncer(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Starts the engine early, so the first announcement usually finds it ready instead of
        // waiting for initialization.
        mainHandler.post(this::ensureEngine);
    }

    /**
     * Affects only announcements created after this call; already queued ones keep the volume
     * captured when they were built.
     */
    public void setVolumePercent(int percent) {
        int normalized = VoiceVolume.normalize(percent);
        int previous = volumePercent;
        volumePercent = normalized;
        if (previous != normalized) Log.i(TAG, "VOICE_VOLUME_CHANGED percent=" + normalized);
    }

    public int getVolumePercent() { return volumePercent; }

    /** User-facing cash calls use the durable lane and outrank queued touch-volume previews. */
    public boolean announce(
            OrderModels.PaidOrder order,
            String language,
            Callback callback) {
        // Both arguments are checked on the caller's thread, so a bad call throws before anything
        // is posted.
        if (order == null) throw new IllegalArgumentException("order must not be null");
        if (callback == null) throw new IllegalArgumentException("callback must not be null");
        String normalizedLanguage = normalizeLanguage(language);
        // Uses the seven-argument constructor, so an order is spoken with the automatic voice
        // gender and the normal speech rate, as a durable item (neither preview nor pre-warm).
        Announcement announcement = new Announcement(
                "order",
                normalizedLanguage,
                buildPhrase(order, normalizedLanguage),
                volumePercent,
                false,
                false,
                callback);
        // Even when closed, the callback still runs, asynchronously on the main thread with a
        // failure, and false tells the caller nothing was queued.
        if (closeRequested) {
            mainHandler.post(() -> deliver(announcement, false, "Voice announcer is closed"));
            return false;
        }
        // True only means the request was posted; the outcome arrives through the callback, and
        // enqueueOnMain rechecks for a close that happens in between.
        mainHandler.post(() -> enqueueOnMain(announcement));
        return true;
    }

    /** Speaks a payment event with the default PayNow voice settings. */
    public boolean announcePayment(
            PayNowPaymentStore.PaymentEvent payment,
            String language,
            Callback callback) {
        return announcePayment(payment, language, PayNowVoiceSettings.defaults(), callback);
    }

    /** Speaks a PayNow payment event with the given voice settings. */
    public boolean announcePayment(
            PayNowPaymentStore.PaymentEvent payment,
            String language,
            PayNowVoiceSettings settings,
            Callback callback) {
        if (payment == null) throw new IllegalArgumentException("payment must not be null");
        if (settings == null) {
            throw new IllegalArgumentException("PayNow voice settings must not be null");
        }
        if (callback == null) throw new IllegalArgumentException("callback must not be null");
        final String normalizedLanguage = normalizeLanguage(language);
        // Carries the chosen gender and speech rate; the callback is wrapped so every payment
        // result is logged with its event id and amount before the caller's callback runs.
        Announcement announcement = new Announcement(
                "payment",
                normalizedLanguage,
                buildPaymentPhrase(payment, normalizedLanguage, settings),
                volumePercent,
                settings.gender,
                settings.speechRate(),
                false,
                false,
                (success, detail) -> {
                    Log.i(TAG,
                            "PAYMENT_VOICE_RESULT event=" + payment.id
                                    + " txnRefId=" + payment.txnRefId
                                    + " amountMinor=" + payment.amountMinor
                                    + " success=" + success
                                    + " detail=" + detail);
                    callback.onComplete(success, detail);
                });
        // A closed announcer reports failure through the wrapped callback, so the failure is
        // logged as a payment result too.
        if (closeRequested) {
            mainHandler.post(() -> deliver(announcement, false, "Voice announcer is closed"));
            return false;
        }
        Log.i(TAG, "PAYMENT_VOICE_QUEUED event=" + payment.id
                + " txnRefId=" + payment.txnRefId
                + " amountMinor=" + payment.amountMinor
                + " language=" + normalizedLanguage
                + " gender=" + settings.gender
                + " pace=" + settings.pace
                + " volumePercent=" + volumePercent);
        mainHandler.post(() -> enqueueOnMain(announcement));
        return true;
    }

    /** Speaks a sample at the given volume; a volume of zero completes at once as muted. */
    public boolean announceVolumePreview(int requestedVolumePercent, String language, Callback callback) {
        // The callback is checked first, then the volume is normalized once and used for both the
        // phrase text and the playback gain.
        if (callback == null) throw new IllegalArgumentException("callback must not be null");
        int normalizedVolume = VoiceVolume.normalize(requestedVolumePercent);
        String normalizedLanguage = normalizeLanguage(language);
        Announcement announcement = new Announcement(
                "volume-preview", normalizedLanguage,
                VolumePreviewPhrases.build(normalizedVolume, normalizedLanguage),
                normalizedVolume, true, false, callback);
        if (closeRequested) {
            mainHandler.post(() -> deliver(announcement, false, "Voice announcer is closed"));
            return false;
        }
        Log.i(TAG, "VOLUME_PREVIEW_QUEUED language=" + normalizedLanguage
                + " volumePercent=" + normalizedVolume);
        mainHandler.post(() -> {
            // A zero volume never reaches the engine: completeMutedPreviewOnMain reports success
            // with the detail "muted" and still replaces older previews.
            if (normalizedVolume == 0) completeMutedPreviewOnMain(announcement);
            else enqueuePreviewOnMain(announcement);
        });
        return true;
    }

    /** Produces the selected PayNow voice sample without borrowing order or volume text. */
    public boolean announcePayNowPreview(
            int requestedVolumePercent,
            String language,
            PayNowVoiceSettings settings,
            Callback callback) {
        // Unlike the other entry points, the two arguments are checked together and produce a
        // single message.
        if (settings == null || callback == null) {
            throw new IllegalArgumentException("PayNow preview settings and callback are required");
        }
        int normalizedVolume = VoiceVolume.normalize(requestedVolumePercent);
        String normalizedLanguage = normalizeLanguage(language);
        // The sample phrase uses a fixed amount of 1 in minor units with currency "SGD", and
        // preview is true, so newer previews replace it and real announcements outrank it.
        Announcement announcement = new Announcement(
                "payment-preview",
                normalizedLanguage,
                settings.buildPhrase(1L, "SGD", normalizedLanguage),
                normalizedVolume,
                settings.gender,
                settings.speechRate(),
                true,
                false,
                callback);
        if (closeRequested) {
            mainHandler.post(() -> deliver(announcement, false, "Voice announcer is closed"));
            return false;
        }
        Log.i(TAG, "PAYMENT_PREVIEW_QUEUED language=" + normalizedLanguage
                + " gender=" + settings.gender
                + " pace=" + settings.pace
                + " volumePercent=" + normalizedVolume);
        // The same mute shortcut as the volume preview applies here.
        mainHandler.post(() -> {
            if (normalizedVolume == 0) {
                completeMutedPreviewOnMain(announcement);
            } else {
                enqueuePreviewOnMain(announcement);
            }
        });
        return true;
    }

    /** Idempotently records a future language without interrupting a real announcement. */
    public boolean prewarmLanguage(String language) {
        // Normalized before the close check; a closed announcer returns false without posting, and
        // no callback exists for pre-warm.
        final String normalizedLanguage = normalizeLanguage(language);
        if (closeRequested) return false;
        Log.i(TAG, "TTS_PREWARM_QUEUED language=" + normalizedLanguage);
        mainHandler.post(() -> requestPrewarmOnMain(normalizedLanguage));
        return true;
    }

    /** Cancels active and queued previews and any pre-warm; real announcements are left alone. */
    public void cancelVolumePreview() {
        // Runs on the main thread later, so a preview that is already speaking may play briefly
        // before it is stopped.
        mainHandler.post(() -> cancelVolumePreviewsOnMain("Volume preview was cancelled"));
    }

    /** Builds the payment sentence with the default PayNow voice settings. */
    public static String buildPaymentPhrase(
            PayNowPaymentStore.PaymentEvent payment,
            String language) {
        return buildPaymentPhrase(payment, language, PayNowVoiceSettings.defaults());
    }

    /** Builds the payment sentence from the given PayNow voice settings. */
    public static String buildPaymentPhrase(
            PayNowPaymentStore.PaymentEvent payment,
            String language,
            PayNowVoiceSettings settings) {
        if (payment == null) throw new IllegalArgumentException("payment must not be null");
        if (settings == null) {
            throw new IllegalArgumentException("PayNow voice settings must not be null");
        }
        // Amount, currency and language come from the event and the settings, which build the
        // wording; only the null checks happen here.
        return settings.buildPhrase(payment.amountMinor, payment.currency, language);
    }

    /** Builds the spoken sentence without using device-locale resource selection. */
    public static String buildPhrase(OrderModels.PaidOrder order, String language) {
        // Example in English with items (2, Coffee) and (1, Tea): "Receive a new order for 2
        // Coffee and 1 Tea."; three items give "2 A, 1 B and 3 C.". With no items, only the
        // opening text and the final full stop are produced.
        if (order == null) throw new IllegalArgumentException("order must not be null");
        String normalizedLanguage = normalizeLanguage(language);
        StringBuilder phrase = new StringBuilder();
        // normalizeLanguage only returns "zh", "ms" or "en", so the default branch is only reached
        // by "en".
        switch (normalizedLanguage) {
            case "zh":
                phrase.append("\u6536\u5230\u65b0\u8ba2\u5355\uff1a"); // “收到新订单：”
                break;
            case "ms":
                phrase.append("Terima pesanan baharu untuk ");
                break;
            case "en":
            default:
                phrase.append("Receive a new order for ");
                break;
        }

        for (int index = 0; index < order.items.size(); index++) {
            OrderModels.OrderItem item = order.items.get(index);
            // Chinese joins every item with a full-width comma; the other languages use ", "
            // between items and " and " or " dan " before the last one.
            if (index > 0) {
                if ("zh".equals(normalizedLanguage)) phrase.append('\uff0c'); // ，
                else if (index == order.items.size() - 1) phrase.append(
                        "ms".equals(normalizedLanguage) ? " dan " : " and ");
                else phrase.append(", ");
            }
            phrase.append(item.quantity);
            // Chinese puts a measure character straight after the quantity, where the others
            // insert a space before the name.
            if ("zh".equals(normalizedLanguage)) phrase.append('\u4efd'); // 份
            else phrase.append(' ');
            phrase.append(item.name);
        }
        phrase.append("zh".equals(normalizedLanguage) ? '\u3002' : '.'); // 。
        return phrase.toString();
    }

    /**
     * False after shutdown even if the engine has not yet been released on the main thread.
     */
    public boolean isReady() { return ready && !closeRequested; }

    /** Stops current speech, clears the queue and fails every outstanding callback. */
    public void cancelOutstanding(String reason) {
        // Null or blank reasons are replaced with a default message so callbacks never receive an
        // empty detail.
        final String detail = reason == null ? "" : reason.trim();
        final String finalDetail = detail.isEmpty() ? "Voice announcements were cancelled" : detail;
        mainHandler.post(() -> cancelOutstandingOnMain(finalDetail));
    }

    /**
     * Only the first call posts shutdownOnMain; setting the flag first makes later public calls
     * fail fast on their own thread.
     */
    public void shutdown() {
        if (closeRequested) return;
        closeRequested = true;
        mainHandler.post(this::shutdownOnMain);
    }

    @Override public void close() { shutdown(); }

    /**
     * Rechecks the close flag because shutdown may have run between posting this task and running
     * it.
     */
    private void enqueueOnMain(Announcement announcement) {
        if (closeRequested) {
            deliver(announcement, false, "Voice announcer is closed");
            return;
        }
        // Real announcements take precedence over previews and pre-warm.
        cancelActivePreviewOnMain("Volume preview was interrupted by an announcement");
        cancelActivePrewarmOnMain("Voice pre-warm was interrupted by an announcement");
        // A pending pre-warm for the same language is dropped, because this announcement sets that
        // language on the engine itself.
        if (announcement.language.equals(pendingPrewarmLanguage)) pendingPrewarmLanguage = "";
        // Durable utterances keep their FIFO order, but cash callers are not left
        // parked behind touch previews.
        ArrayDeque<Announcement> durable = new ArrayDeque<>();
        ArrayDeque<Announcement> previews = new ArrayDeque<>();
        Announcement queued;
        while ((queued = queue.pollFirst()) != null) {
            if (queued.preview) previews.addLast(queued);
            else durable.addLast(queued);
        }
        queue.addAll(durable);
        queue.addLast(announcement);
        queue.addAll(previews);
        // If the engine is still starting, processQueue returns at once and the item waits for
        // handleInitialization to call processQueue.
        ensureEngine();
        processQueue();
    }

    /**
     * Same close recheck as enqueueOnMain, for a shutdown that lands after the preview was posted.
     */
    private void enqueuePreviewOnMain(Announcement announcement) {
        if (closeRequested) {
            deliver(announcement, false, "Voice announcer is closed");
            return;
        }
        // Only the newest volume sample survives an impatient series of touches.
        cancelActivePreviewOnMain("Volume preview was replaced by a newer selection");
        cancelActivePrewarmOnMain("Voice pre-warm was replaced by a volume preview");
        cancelQueuedPreviewsOnMain("Volume preview was replaced by a newer selection");
        pendingPrewarmLanguage = "";
        queue.addLast(announcement);
        ensureEngine();
        processQueue();
    }

    /**
     * Needs no engine, so a mute completes even while the engine is starting or has failed.
     */
    private void completeMutedPreviewOnMain(Announcement announcement) {
        if (closeRequested) {
            deliver(announcement, false, "Voice announcer is closed");
            return;
        }
        cancelActivePreviewOnMain("Volume preview was replaced by mute");
        cancelQueuedPreviewsOnMain("Volume preview was replaced by mute");
        Log.i(TAG, "VOLUME_PREVIEW_MUTED volumePercent=0");
        // Muting completes locally; no TTS engine is needed.
        deliver(announcement, true, "muted");
        // Stopping an active preview may have left the engine idle, so the next queued item is
        // started here.
        processQueue();
    }

    /**
     * The pending pre-warm is cleared first, so the processQueue at the end cannot start a new
     * pre-warm straight after cancelling one.
     */
    private void cancelVolumePreviewsOnMain(String detail) {
        pendingPrewarmLanguage = "";
        cancelActivePreviewOnMain(detail);
        cancelActivePrewarmOnMain(detail);
        cancelQueuedPreviewsOnMain(detail);
        processQueue();
    }

    /** Records the language to pre-warm once the queue is idle; real announcements go first. */
    private void requestPrewarmOnMain(String language) {
        if (closeRequested) return;
        if (active != null && active.prewarm) {
            if (active.language.equals(language)) {
                Log.i(TAG, "TTS_PREWARM_COALESCED language=" + language + " state=active");
                return;
            }
            cancelActivePrewarmOnMain("Voice pre-warm was replaced by another language");
        }
        if (language.equals(pendingPrewarmLanguage)) {
            Log.i(TAG, "TTS_PREWARM_COALESCED language=" + language + " state=pending");
        } else {
            pendingPrewarmLanguage = language;
        }
        // processQueue starts the pre-warm only when nothing is active and the queue is empty, so
        // real announcements and previews go first.
        ensureEngine();
        processQueue();
    }

    /**
     * Fails every queued preview with the given detail and puts the remaining items back in their
     * original order.
     */
    private void cancelQueuedPreviewsOnMain(String detail) {
        ArrayDeque<Announcement> retained = new ArrayDeque<>();
        Announcement queued;
        while ((queued = queue.pollFirst()) != null) {
            if (queued.preview) deliver(queued, false, detail);
            else retained.addLast(queued);
        }
        queue.addAll(retained);
    }

    /** Stops the engine so a pending production utterance cannot wait behind a preview. */
    private void cancelActivePreviewOnMain(String detail) {
        // active is cleared before stop(), so any stop or error event the engine sends for this
        // utterance finds no match in finishUtterance and cannot report it twice. Callers start
        // the next item themselves.
        if (active == null || !active.preview) return;
        Announcement cancelled = active;
        cancelUtteranceTimeout();
        active = null;
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "TTS_PREVIEW_STOP_FAILED", e);
            }
        }
        deliver(cancelled, false, detail);
    }

    /**
     * Same steps as cancelActivePreviewOnMain, applied to the pre-warm synthesis; its no-op
     * callback still runs, and deliver deletes any partial cache file.
     */
    private void cancelActivePrewarmOnMain(String detail) {
        if (active == null || !active.prewarm) return;
        Announcement cancelled = active;
        cancelUtteranceTimeout();
        active = null;
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "TTS_PREWARM_STOP_FAILED", e);
            }
        }
        deliver(cancelled, false, detail);
    }

    /**
     * No-op when closed, ready or already starting; after failAll both flags are false, so the
     * next request starts a fresh attempt.
     */
    private void ensureEngine() {
        if (closeRequested || ready || initializing) return;
        startEngine(true);
    }

    /**
     * Releases any previous engine before building a new one, and the new generation makes that
     * engine's late init result or timeout ignored.
     */
    private void startEngine(boolean preferGoogle) {
        if (closeRequested) return;
        cancelInitializationTimeout();
        releaseEngine();
        ready = false;
        initializing = true;
        usingGoogleEngine = preferGoogle;
        final int generation = ++engineGeneration;
        // The init result is re-posted to the main thread tagged with this attempt's generation,
        // so handleInitialization can drop results from a replaced engine.
        TextToSpeech.OnInitListener initListener = status ->
                mainHandler.post(() -> handleInitialization(generation, status));
        try {
            textToSpeech = preferGoogle
                    ? new TextToSpeech(context, initListener, GOOGLE_TTS_PACKAGE)
                    : new TextToSpeech(context, initListener);
            initializationTimeout = () -> handleInitializationTimeout(generation);
            // The timeout is armed only after the constructor returns; if the constructor throws,
            // the catch below decides instead.
            mainHandler.postDelayed(initializationTimeout, INITIALIZATION_TIMEOUT_MS);
            Log.i(TAG, "TTS_INIT_REQUEST engine="
                    + (preferGoogle ? GOOGLE_TTS_PACKAGE : "system_default"));
        } catch (RuntimeException e) {
            Log.e(TAG, "TTS_INIT_EXCEPTION", e);
            initializing = false;
            // A throwing Google attempt retries once without a package; a throwing default attempt
            // fails every outstanding caller, so the recursion goes at most one level deep.
            if (preferGoogle) startEngine(false);
            else failAll("Text-to-speech could not be initialized");
        }
    }

    private void handleInitialization(int generation, int status) {
        // Results from an older generation or after close are dropped, so a slow callback cannot
        // mark a newer or released engine ready.
        if (generation != engineGeneration || closeRequested) return;
        cancelInitializationTimeout();
        if (status == TextToSpeech.SUCCESS && textToSpeech != null) {
            TextToSpeech readyEngine = textToSpeech;
            // Sets a baseline rate; applySpeechRate overrides it for each utterance.
            readyEngine.setSpeechRate(PayNowVoiceSettings.NORMAL_SPEECH_RATE);
            // Marks the output as spoken guidance for the audio system rather than media playback.
            readyEngine.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Engine progress events are posted to the main thread, and finishUtterance matches
            // them by utterance id, so events for cancelled or stale utterances do nothing.
            readyEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String utteranceId) {
                    // Pre-warm ids start with "tts-prewarm-" because that kind string is passed to
                    // the Announcement constructor in processQueue.
                    if (utteranceId != null && utteranceId.startsWith("tts-prewarm-")) {
                        Log.i(TAG, "TTS_PREWARM_STARTED id=" + utteranceId);
                    } else {
                        Log.i(TAG, "VOICE_STARTED id=" + utteranceId);
                    }
                }
                @Override public void onDone(String utteranceId) {
                    mainHandler.post(() -> finishUtterance(utteranceId, true, "completed"));
                }
                @Override public void onError(String utteranceId) {
                    mainHandler.post(() -> finishUtterance(
                            utteranceId, false, "Text-to-speech playback failed"));
                }
                @Override public void onError(String utteranceId, int errorCode) {
                    mainHandler.post(() -> finishUtterance(
                            utteranceId, false, "Text-to-speech playback failed (" + errorCode + ")"));
                }
                // Stops from the cancel paths have already cleared active, so they finish nothing;
                // an interrupted stop while the utterance is still active fails it here, and after
                // close, shutdown has already reported everything.
                @Override public void onStop(String utteranceId, boolean interrupted) {
                    if (!interrupted || closeRequested) return;
                    mainHandler.post(() -> finishUtterance(
                            utteranceId, false, "Text-to-speech playback was interrupted"));
                }
            });
            // ready is set only after the listener is installed, then the queue is drained, so
            // items queued during startup are spoken in order.
            initializing = false;
            ready = true;
            Log.i(TAG, "TTS_READY engine=" + (usingGoogleEngine ? GOOGLE_TTS_PACKAGE : "system_default"));
            processQueue();
            return;
        }

        Log.w(TAG, "TTS_INIT_FAILED engine=" + (usingGoogleEngine ? GOOGLE_TTS_PACKAGE : "system_default")
                + " status=" + status);
        initializing = false;
        // A failed Google start retries the system default; a failed default releases the engine
        // and fails every queued and active caller.
        if (usingGoogleEngine) startEngine(false);
        else {
            releaseEngine();
            failAll("Text-to-speech initialization failed (" + status + ")");
        }
    }

    private void handleInitializationTimeout(int generation) {
        // The initializing check also drops a timeout that fires after a result was already
        // handled for this generation.
        if (generation != engineGeneration || !initializing || closeRequested) return;
        Log.w(TAG, "TTS_INIT_TIMEOUT engine=" + (usingGoogleEngine ? GOOGLE_TTS_PACKAGE : "system_default"));
        initializationTimeout = null;
        initializing = false;
        // Same fallback as a failed init status: the Google engine falls back once, and the
        // default engine fails everything.
        if (usingGoogleEngine) startEngine(false);
        else {
            releaseEngine();
            failAll("Text-to-speech initialization timed out");
        }
    }

    private void processQueue() {
        // Starts at most one utterance; callers may call it freely because it returns when closed,
        // not ready, without an engine or busy.
        if (closeRequested || !ready || textToSpeech == null || active != null) return;
        Announcement next = queue.pollFirst();
        if (next == null) {
            // A pre-warm is built only when the queue is empty; it uses volume 0, automatic
            // gender, normal rate and a callback that ignores its result.
            if (pendingPrewarmLanguage.isEmpty()) return;
            final String language = pendingPrewarmLanguage;
            pendingPrewarmLanguage = "";
            next = new Announcement("tts-prewarm", language,
                    VolumePreviewPhrases.build(VoiceVolume.NORMAL, language),
                    0, false, true, (success, detail) -> {});
        }
        // active is set before the voice is applied because a failure in applyVoiceIfNeeded
        // finishes this id through finishUtterance, which only acts on the active announcement and
        // then starts the next item.
        active = next;
        // On failure the result has already been reported and the queue moved on, so nothing more
        // is done here.
        if (!applyVoiceIfNeeded(next)) return;
        applySpeechRate(next);
        final int requestedVolumePercent = next.volumePercent;
        Bundle parameters = new Bundle();
        parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                VoiceVolume.gain(requestedVolumePercent));
        final int result;
        // A pre-warm synthesizes to a cache file named after its utterance id instead of playing
        // aloud, and deliver deletes that file when the result is reported.
        if (next.prewarm) {
            next.prewarmOutput = new File(context.getCacheDir(), next.utteranceId + ".wav");
            result = textToSpeech.synthesizeToFile(
                    next.phrase, parameters, next.prewarmOutput, next.utteranceId);
        } else {
            // QUEUE_FLUSH drops anything the engine still holds; since only one announcement is
            // active at a time, that discards no queued caller.
            result = textToSpeech.speak(
                    next.phrase, TextToSpeech.QUEUE_FLUSH, parameters, next.utteranceId);
        }
        // A rejected request clears the voice cache and finishes at once, which reports the
        // failure and starts the next item.
        if (result == TextToSpeech.ERROR) {
            configuredVoiceKey = "";
            finishUtterance(next.utteranceId, false, next.prewarm
                    ? "Text-to-speech rejected voice pre-warm"
                    : "Text-to-speech rejected the announcement");
            return;
        }

        // 300 ms per character, clamped to 25000–90000 ms; a 120-character phrase gets 36000 ms.
        long timeout = Math.max(MIN_UTTERANCE_TIMEOUT_MS,
                Math.min(MAX_UTTERANCE_TIMEOUT_MS, next.phrase.length() * 300L));
        // The timeout captures this announcement's id, so if it fires after a later utterance
        // began, finishUtterance ignores it.
        final Announcement requested = next;
        utteranceTimeout = () -> finishUtterance(requested.utteranceId, false,
                requested.prewarm
                        ? "Text-to-speech voice pre-warm timed out"
                        : "Text-to-speech announcement timed out");
        mainHandler.postDelayed(utteranceTimeout, timeout);
        if (next.prewarm) {
            Log.i(TAG, "TTS_PREWARM_REQUEST id=" + next.utteranceId
                    + " language=" + next.language + " result=" + result);
        } else {
            Log.i(TAG, "VOICE_REQUEST id=" + next.utteranceId
                    + " language=" + next.language
                    + " gender=" + next.voiceGender
                    + " speechRate=" + next.speechRate
                    + " volumePercent=" + requestedVolumePercent
                    + " result=" + result);
        }
    }

    /** Changes language only on a cache miss and validates the result. */
    private boolean applyVoiceIfNeeded(Announcement announcement) {
        // On a cache hit nothing on the engine is changed; on a miss the language is set, then a
        // gender-matched voice if one is found, and the pair is cached. The cache is stored even
        // when gender falls back, so the same pair is not retried until a failure clears it.
        final String language = announcement.language;
        final String voiceKey = language + "|" + announcement.voiceGender;
        if (voiceKey.equals(configuredVoiceKey)) {
            Log.i(TAG, "TTS_VOICE_REUSED language=" + language
                    + " gender=" + announcement.voiceGender);
            return true;
        }

        Locale locale = localeFor(language);
        long startedAt = SystemClock.elapsedRealtime();
        final int result;
        try {
            // On an exception or an unavailable language this announcement is finished as failed
            // and false is returned, so processQueue stops its own attempt.
            result = textToSpeech.setLanguage(locale);
        } catch (RuntimeException e) {
            configuredVoiceKey = "";
            Log.e(TAG, "TTS_LANGUAGE_EXCEPTION language=" + language, e);
            finishUtterance(announcement.utteranceId, false,
                    "Voice language could not be selected: " + locale.toLanguageTag());
            return false;
        }
        long durationMs = SystemClock.elapsedRealtime() - startedAt;
        // Only missing data and unsupported language fail; other results from setLanguage are
        // treated as usable.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            configuredVoiceKey = "";
            Log.w(TAG, "TTS_LANGUAGE_UNAVAILABLE language=" + language
                    + " result=" + result + " durationMs=" + durationMs);
            finishUtterance(announcement.utteranceId, false,
                    "Voice language is unavailable: " + locale.toLanguageTag());
            return false;
        }
        Voice selected = selectPreferredVoice(locale, announcement.voiceGender);
        if (selected != null) {
            try {
                if (textToSpeech.setVoice(selected) == TextToSpeech.ERROR) {
                    // A rejected voice may leave the engine on a partial voice, so the locale's
                    // default voice is reapplied and the announcement is still spoken.
                    restoreLocaleDefaultVoice(locale, language, announcement.voiceGender);
                    Log.w(TAG, "TTS_GENDER_FALLBACK language=" + language
                            + " gender=" + announcement.voiceGender
                            + " reason=setVoice_rejected");
                } else {
                    Log.i(TAG, "TTS_GENDER_APPLIED language=" + language
                            + " gender=" + announcement.voiceGender
                            + " voice=" + selected.getName());
                }
            } catch (RuntimeException e) {
                restoreLocaleDefaultVoice(locale, language, announcement.voiceGender);
                Log.w(TAG, "TTS_GENDER_FALLBACK language=" + language
                        + " gender=" + announcement.voiceGender
                        + " reason=setVoice_exception");
            }
        } else if (!"automatic".equals(announcement.voiceGender)) {
            Log.w(TAG, "TTS_GENDER_FALLBACK language=" + language
                    + " gender=" + announcement.voiceGender
                    + " reason=no_matching_installed_voice");
        }
        configuredVoiceKey = voiceKey;
        Log.i(TAG, "TTS_VOICE_APPLIED language=" + language
                + " gender=" + announcement.voiceGender
                + " result=" + result + " durationMs=" + durationMs);
        return true;
    }

    /** Applies the announcement's pace, falling back to the default rate if it is rejected. */
    private void applySpeechRate(Announcement announcement) {
        // Runs for every utterance because previews and payments may each use a different rate.
        try {
            if (textToSpeech.setSpeechRate(announcement.speechRate) == TextToSpeech.ERROR) {
                textToSpeech.setSpeechRate(PayNowVoiceSettings.NORMAL_SPEECH_RATE);
                Log.w(TAG, "TTS_PACE_FALLBACK requested=" + announcement.speechRate);
            }
        } catch (RuntimeException e) {
            // Falling back to the normal rate keeps the previous utterance's pace from carrying
            // over when possible.
            try {
                textToSpeech.setSpeechRate(PayNowVoiceSettings.NORMAL_SPEECH_RATE);
            } catch (RuntimeException ignored) {
                // The fallback is best effort; the failure is logged below.
            }
            Log.w(TAG, "TTS_PACE_FALLBACK requested=" + announcement.speechRate);
        }
    }

    /** Uses `getVoices()` only on an actual locale/gender cache miss. */
    private Voice selectPreferredVoice(Locale locale, String requestedGender) {
        // "automatic" means keep the locale default voice; null also tells the caller no voice
        // change is wanted.
        if ("automatic".equals(requestedGender)) return null;
        Set<Voice> voices;
        try {
            voices = textToSpeech.getVoices();
        } catch (RuntimeException e) {
            return null;
        }
        if (voices == null || voices.isEmpty()) return null;

        Voice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Voice voice : voices) {
            // Skips voices that need the network or are marked not installed, so selection only
            // uses voices present on the device.
            if (voice == null || voice.getLocale() == null || voice.isNetworkConnectionRequired()
                    || isVoiceNotInstalled(voice)) continue;
            if (!locale.getLanguage().equals(voice.getLocale().getLanguage())) continue;
            if (!requestedGender.equals(inferredGender(voice))) continue;
            // Score is quality minus latency plus a locale bonus: requesting zh_CN, a zh_CN voice
            // with quality 400 and latency 300 scores 1100, beating a zh_TW voice at 500 and 200,
            // which scores 300. Equal scores keep the alphabetically smaller name.
            int score = voice.getQuality() - voice.getLatency();
            if (locale.equals(voice.getLocale())) score += 1000;
            else if (locale.getCountry().equals(voice.getLocale().getCountry())) score += 500;
            if (best == null || score > bestScore
                    || (score == bestScore && voice.getName().compareTo(best.getName()) < 0)) {
                best = voice;
                bestScore = score;
            }
        }
        return best;
    }

    private boolean isVoiceNotInstalled(Voice voice) {
        // A voice without a feature set counts as installed.
        Set<String> features = voice.getFeatures();
        return features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    }

    private void restoreLocaleDefaultVoice(Locale locale, String language, String requestedGender) {
        try {
            // Setting the language again is used to return to the locale's default voice; its
            // result is only logged, because the caller continues speaking either way.
            int restoreResult = textToSpeech.setLanguage(locale);
            if (restoreResult == TextToSpeech.LANG_MISSING_DATA
                    || restoreResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.w(TAG, "TTS_DEFAULT_VOICE_RESTORE_UNAVAILABLE language=" + language
                        + " gender=" + requestedGender + " result=" + restoreResult);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "TTS_DEFAULT_VOICE_RESTORE_FAILED language=" + language
                    + " gender=" + requestedGender);
        }
    }

    private String inferredGender(Voice voice) {
        // Vendors expose gender only indirectly (voice names or feature strings).
        StringBuilder descriptor = new StringBuilder(voice.getName() == null ? "" : voice.getName());
        Set<String> features = voice.getFeatures();
        if (features != null) for (String feature : features) descriptor.append(' ').append(feature);
        // "female" is tested first because it contains "male"; a name such as "en-us-x-female"
        // gives female, and a name with neither word gives automatic and so never matches a
        // requested gender.
        String normalized = descriptor.toString().toLowerCase(Locale.ROOT);
        if (normalized.contains("female")) return "female";
        if (normalized.contains("male")) return "male";
        return "automatic";
    }

    private void finishUtterance(String utteranceId, boolean success, String detail) {
        // Ignores ids that are not active, so duplicate listener events, late timeouts and events
        // for cancelled utterances cannot finish the wrong announcement.
        if (active == null || !active.utteranceId.equals(utteranceId)) return;
        cancelUtteranceTimeout();
        Announcement finished = active;
        active = null;
        // A failed utterance may have partially mutated engine state; never assume it is still cached.
        if (!success) configuredVoiceKey = "";
        Log.i(TAG, (finished.prewarm ? "TTS_PREWARM_RESULT id=" : "VOICE_RESULT id=")
                + utteranceId + " success=" + success + " detail=" + detail);
        deliver(finished, success, detail);
        // Chains to the next queued item, or to a pending pre-warm when the queue is empty.
        processQueue();
    }

    /**
     * Resets readiness and caches so ensureEngine can start a fresh engine on the next request.
     */
    private void failAll(String detail) {
        ready = false;
        initializing = false;
        configuredVoiceKey = "";
        pendingPrewarmLanguage = "";
        failOutstanding(detail);
    }

    /**
     * Does not stop or release the engine; callers that need that call releaseEngine themselves.
     */
    private void failOutstanding(String detail) {
        if (active != null) {
            Announcement failed = active;
            active = null;
            cancelUtteranceTimeout();
            deliver(failed, false, detail);
        }
        Announcement queued;
        while ((queued = queue.pollFirst()) != null) deliver(queued, false, detail);
    }

    private void cancelOutstandingOnMain(String detail) {
        // After close, shutdownOnMain already fails every caller, so this does nothing.
        if (closeRequested) return;
        pendingPrewarmLanguage = "";
        cancelUtteranceTimeout();
        // Unlike failAll, the engine stays ready, so the next announcement can be spoken at once.
        Announcement cancelledActive = active;
        active = null;
        // Stopping the engine completes no remaining utterance, so we explicitly
        // notify the active caller and every queued caller afterwards.
        TextToSpeech current = textToSpeech;
        if (current != null) {
            try {
                current.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "TTS_CANCEL_STOP_FAILED", e);
            }
        }
        if (cancelledActive != null) deliver(cancelledActive, false, detail);
        Announcement queued;
        while ((queued = queue.pollFirst()) != null) deliver(queued, false, detail);
    }

    private void shutdownOnMain() {
        // Bumping the generation makes any init result or init timeout still in flight ignored.
        engineGeneration++;
        pendingPrewarmLanguage = "";
        cancelInitializationTimeout();
        cancelUtteranceTimeout();
        // The engine is released before the callbacks run, so a callback that queues new work
        // finds the announcer closed.
        releaseEngine();
        failAll("Voice announcer was shut down");
    }

    private void releaseEngine() {
        // The field is cleared before stop and shutdown, so processQueue and cancels never touch
        // this engine again even if those calls throw.
        TextToSpeech current = textToSpeech;
        textToSpeech = null;
        ready = false;
        configuredVoiceKey = "";
        if (current != null) {
            try {
                current.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "TTS_STOP_FAILED", e);
            }
            try {
                current.shutdown();
            } catch (RuntimeException e) {
                Log.w(TAG, "TTS_SHUTDOWN_FAILED", e);
            }
        }
    }

    private void cancelInitializationTimeout() {
        if (initializationTimeout != null) {
            mainHandler.removeCallbacks(initializationTimeout);
            initializationTimeout = null;
        }
    }

    private void cancelUtteranceTimeout() {
        // Cleared after removal, so a later cancel call does nothing and timeouts never pile up on
        // the handler.
        if (utteranceTimeout != null) {
            mainHandler.removeCallbacks(utteranceTimeout);
            utteranceTimeout = null;
        }
    }

    private void deliver(Announcement announcement, boolean success, String detail) {
        // Guards against a second report for the same announcement from overlapping cancel,
        // timeout and listener paths.
        if (announcement.completionDelivered) {
            Log.w(TAG, "Ignoring duplicate completion for " + announcement.utteranceId);
            return;
        }
        announcement.completionDelivered = true;
        File prewarmOutput = announcement.prewarmOutput;
        announcement.prewarmOutput = null;
        // The pre-warm file is removed on every outcome, success or failure, and a failed delete
        // is only logged.
        if (prewarmOutput != null && prewarmOutput.exists() && !prewarmOutput.delete()) {
            Log.w(TAG, "TTS_PREWARM_FILE_DELETE_FAILED path=" + prewarmOutput.getAbsolutePath());
        }
        try {
            // Any throwable from the callback is logged and swallowed, so a faulty caller cannot
            // break the main-thread queue handling.
            announcement.callback.onComplete(success, detail);
        } catch (Throwable error) {
            Log.e(TAG, "Voice completion callback failed", error);
        }
    }

    private static String normalizeLanguage(String value) {
        // Examples: "zh_TW" becomes "zh-tw" and maps to "zh", " MS-my " maps to "ms", and "fr", ""
        // or null map to "en".
        String language = value == null ? "en" : value.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (language.equals("zh") || language.startsWith("zh-")) return "zh";
        if (language.equals("ms") || language.startsWith("ms-")) return "ms";
        return "en";
    }

    private static Locale localeFor(String language) {
        // Normalizes again so any raw string still maps to one of the three supported locales.
        switch (normalizeLanguage(language)) {
            case "zh": return Locale.SIMPLIFIED_CHINESE;
            case "ms": return new Locale("ms", "MY");
            case "en":
            default: return Locale.US;
        }
    }

    /**
     * Immutable request data plus two fields that change only on the main thread: the delivery
     * flag and the pre-warm output file.
     */
    private static final class Announcement {
        final String utteranceId;
        final String language;
        final String phrase;
        final int volumePercent;
        final String voiceGender;
        final float speechRate;
        final boolean preview;
        final boolean prewarm;
        final Callback callback;
        /**
         * Set by deliver before the callback runs; later reports for the same announcement are
         * logged and dropped.
         */
        boolean completionDelivered;
        /**
         * Set by processQueue for pre-warm synthesis and cleared by deliver, which deletes the
         * file.
         */
        File prewarmOutput;

        Announcement(
                String kind,
                String language,
                String phrase,
                int volumePercent,
                boolean preview,
                boolean prewarm,
                Callback callback) {
            // Orders, volume previews and pre-warm requests use this form, which fixes the gender
            // to "automatic" and the rate to normal.
            this(kind, language, phrase, volumePercent, "automatic",
                    PayNowVoiceSettings.NORMAL_SPEECH_RATE, preview, prewarm, callback);
        }

        Announcement(
                String kind,
                String language,
                String phrase,
                int volumePercent,
                String voiceGender,
                float speechRate,
                boolean preview,
                boolean prewarm,
                Callback callback) {
            // The kind becomes the id prefix; onStart checks for the "tts-prewarm-" prefix, and
            // the random UUID keeps ids unique for matching in finishUtterance.
            this.utteranceId = kind + "-" + UUID.randomUUID();
            this.language = language;
            this.phrase = phrase;
            // Volume and gender are normalized again, so direct constructor callers such as the
            // pre-warm path get the same values as public entry points.
            this.volumePercent = VoiceVolume.normalize(volumePercent);
            this.voiceGender = PayNowVoiceSettings.normalizeGender(voiceGender);
            this.speechRate = speechRate;
            this.preview = preview;
            this.prewarm = prewarm;
            this.callback = callback;
        }
    }
}
