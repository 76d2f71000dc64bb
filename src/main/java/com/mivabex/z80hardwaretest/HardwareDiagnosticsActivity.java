/*
 * Drives an on-device check screen that exercises the device service engine's QR generator, a
 * Bluetooth receipt printer and a text-to-speech voice. The application object supplies the shared
 * printer and the bound service. onStart registers this activity as a listener on both, and each
 * onYsdkConnected call queues a QR generation on a single background executor whose result is
 * posted back to the UI thread. A connection generation counter, bumped on every connect,
 * disconnect and destroy, lets late background results see that the service they used is no longer
 * current. Printing is gated by printerReady and an atomic in-flight flag, which the print
 * callback clears in finishBluetoothPrint.
 */
package com.mivabex.z80hardwaretest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvafen.yapi.device.printer.MultipleAppPrinter;
import com.dorvafen.yapi.engine.DeviceServiceEngine;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class HardwareDiagnosticsActivity extends Activity
        implements Z80TestApplication.Listener, Z80BluetoothPrinter.Listener {
    private static final String TAG = "Z80HardwareTest";
    private static final String TEST_QR_PAYLOAD = "Z80-QR-TEST-001";
    private static final String TEST_UTTERANCE_ID = "z80-payment-test";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so QR requests run one at a time in submission order; shutdownNow in
     * onDestroy interrupts the running task and drops queued ones.
     */
    private final ExecutorService hardwareExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when a print job is accepted and cleared by finishBluetoothPrint or by the setup failure
     * path; while it is set, both the print and refresh buttons stay disabled.
     */
    private final AtomicBoolean printInFlight = new AtomicBoolean(false);
    /**
     * Incremented for each accepted print, so finishBluetoothPrint can ignore a result whose job
     * id is no longer the latest.
     */
    private final AtomicInteger printSequence = new AtomicInteger(0);
    /**
     * A background QR result is applied only if the value it captured still matches (see
     * isCurrentService); for example, a connect sets it to 1, a disconnect moves it to 2, and a
     * result tagged 1 is then dropped.
     */
    private final AtomicInteger connectionGeneration = new AtomicInteger(0);

    private Z80TestApplication application;
    private TextView statusText;
    private TextView detailText;
    private ImageView qrImage;
    private ProgressBar qrProgress;
    private Button voiceButton;
    private Button printButton;
    private Button refreshButton;

    private TextToSpeech textToSpeech;
    /**
     * Volatile because the executor task, the TTS callback and the printer callback read these
     * alongside the UI thread.
     */
    private volatile DeviceServiceEngine deviceService;
    private volatile Bitmap qrBitmap;
    /**
     * Set first in onDestroy so callbacks arriving afterwards skip view updates.
     */
    private volatile boolean destroyed;

    private Z80BluetoothPrinter bluetoothPrinter;
    /**
     * Last printer state seen, written by the listener, the QR result and print completion, and
     * read by updatePrinterUi.
     */
    private volatile Z80BluetoothPrinter.State bluetoothPrinterState;
    /**
     * Only a phase change appends a detail line, so repeated states in the same phase do not flood
     * the detail text.
     */
    private Z80BluetoothPrinter.Phase lastPrinterPhase;
    private boolean printerReady;
    private boolean ttsReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterImmersiveMode(getWindow());
        setContentView(R.layout.activity_diagnostics);

        application = (Z80TestApplication) getApplication();
        bluetoothPrinter = application.getBluetoothPrinter();
        bluetoothPrinterState = bluetoothPrinter.getState();
        statusText = findViewById(R.id.statusText);
        detailText = findViewById(R.id.detailText);
        qrImage = findViewById(R.id.qrImage);
        qrProgress = findViewById(R.id.qrProgress);
        voiceButton = findViewById(R.id.voiceButton);
        printButton = findViewById(R.id.printButton);
        refreshButton = findViewById(R.id.refreshButton);

        // SUPPORTED_ABIS[0] is the device's most preferred ABI.
        detailText.setText(
                "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Model: " + Build.MODEL + "\n"
                + "ABI: " + Build.SUPPORTED_ABIS[0] + "\n"
                + "YSDK client JAR: 6.05\n"
                + "Bluetooth printer service: " + bluetoothPrinter.getServiceVersion());

        voiceButton.setOnClickListener(view -> speakTestAnnouncement());
        printButton.setOnClickListener(view -> printCompositeTest());
        refreshButton.setOnClickListener(view -> refreshPrinter());
        // Returning true from a long click consumes it, so no regular click (recheck) follows;
        // forgetConfiguredPrinter returns false while a printer operation is running, and then
        // nothing is reset.
        refreshButton.setOnLongClickListener(view -> {
            if (!bluetoothPrinter.forgetConfiguredPrinter()) {
                Toast.makeText(this, "Wait for the current printer operation to finish",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            Toast.makeText(this, "Printer selection reset. Tap Recheck to scan for the nearby V5.",
                    Toast.LENGTH_LONG).show();
            return true;
        });
        appendDetail("Tap RECHECK to scan/connect; long-press it to reset printer selection");
        // Initialization is asynchronous; voiceButton is enabled only from the init callback once
        // a usable language is set.
        initTextToSpeech();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the display mode each time the window regains focus.
        if (hasFocus) {
            enterImmersiveMode(getWindow());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both listeners are removed in onStop, so callbacks reach this activity only between
        // onStart and onStop.
        application.addListener(this);
        bluetoothPrinter.addListener(this);
        // If the service is already bound, the connect callback is replayed directly; otherwise
        // the application is asked to bind and onYsdkConnected arrives later.
        DeviceServiceEngine existing = application.getDeviceService();
        if (existing != null) {
            onYsdkConnected(existing, application.getDeviceInfo());
        } else {
            application.bindYsdk();
        }
    }

    @Override
    protected void onStop() {
        application.removeListener(this);
        bluetoothPrinter.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The flag and the generation bump come before tearing anything down, so a QR result or
        // callback already queued sees itself as stale and returns.
        destroyed = true;
        connectionGeneration.incrementAndGet();
        mainHandler.removeCallbacksAndMessages(null);
        hardwareExecutor.shutdownNow();
        ttsReady = false;
        // Nulling the field before shutdown makes the TTS init callback's null check stop any late
        // setup.
        TextToSpeech engine = textToSpeech;
        textToSpeech = null;
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
        super.onDestroy();
    }

    private void enterImmersiveMode(Window window) {
        AppDisplayMode.apply(window);
    }

    @Override
    public void onYsdkConnected(DeviceServiceEngine service, Bundle deviceInfo) {
        deviceService = service;
        // The new generation tags this connection's QR check; any earlier check still running
        // becomes stale.
        int generation = connectionGeneration.incrementAndGet();
        // Keys missing from the device info bundle show as "unknown".
        String serviceVersion = deviceInfo.getString("service_ver_name", "unknown");
        String serial = deviceInfo.getString("sn", "unknown");
        appendDetail("YSDK service: " + serviceVersion + "\nDevice SN: " + serial);
        statusText.setText("YSDK connected - checking printer…");
        Log.i(TAG, "YSDK_CONNECTED serviceVersion=" + serviceVersion + " serial=" + serial);
        checkPrinterAndGenerateQr(service, generation);
    }

    @Override
    public void onYsdkDisconnected(String reason) {
        // The bump makes any QR check still in flight for the lost service discard its result.
        connectionGeneration.incrementAndGet();
        deviceService = null;
        // The spinner stays visible only when no QR has been produced yet.
        qrProgress.setVisibility(qrBitmap == null ? View.VISIBLE : View.GONE);
        refreshButton.setEnabled(!printInFlight.get());
        updatePrinterUi();
        Log.w(TAG, "YSDK_DISCONNECTED reason=" + reason);
    }

    @Override
    public void onBluetoothPrinterStateChanged(Z80BluetoothPrinter.State state) {
        bluetoothPrinterState = state;
        printerReady = state.isReady();
        if (lastPrinterPhase != state.phase) {
            lastPrinterPhase = state.phase;
            appendDetail("Bluetooth printer: " + state.phase.apiValue
                    + (state.deviceName.isEmpty() ? "" : " (" + state.deviceName + ")"));
        }
        updatePrinterUi();
    }

    private void refreshPrinter() {
        if (destroyed) {
            return;
        }
        // Printing stays disabled until a fresh state reports ready.
        printerReady = false;
        printButton.setEnabled(false);
        refreshButton.setEnabled(!printInFlight.get());
        statusText.setText("Reconnecting Bluetooth receipt printer…");
        // reconnect returns false while another printer operation is running; then only the status
        // text changes and no QR check is queued.
        if (!bluetoothPrinter.reconnect()) {
            statusText.setText("Wait for the current printer operation to finish");
            return;
        }
        DeviceServiceEngine service = deviceService;
        if (service != null) {
            qrProgress.setVisibility(View.VISIBLE);
            // Reuses the current generation rather than bumping it, so a check already queued for
            // the same connection is still accepted as well.
            checkPrinterAndGenerateQr(service, connectionGeneration.get());
        }
    }

    /**
     * Runs on the hardware executor: it asks the service's printer for a 260-pixel QR of the test
     * payload, then applies the result on the UI thread only if isCurrentService still holds for
     * the captured service and generation.
     */
    private void checkPrinterAndGenerateQr(DeviceServiceEngine service, int generation) {
        hardwareExecutor.execute(() -> {
            try {
                MultipleAppPrinter printer = service.getMultipleAppPrinter();
                Bitmap generatedQr = printer.generateQrBitmap(TEST_QR_PAYLOAD, 260, new Bundle());
                // A null bitmap is turned into an exception so that it takes the error path below.
                if (generatedQr == null) {
                    throw new IllegalStateException("YSDK returned a null QR bitmap");
                }
                runOnUiThread(() -> {
                    if (!isCurrentService(service, generation)) {
                        Log.i(TAG, "Ignoring stale printer check result");
                        return;
                    }
                    qrBitmap = generatedQr;
                    // Printer state is re-read here because it may have changed while the QR was
                    // being built.
                    Z80BluetoothPrinter.State current = bluetoothPrinter.getState();
                    bluetoothPrinterState = current;
                    printerReady = current.isReady();
                    qrImage.setImageBitmap(generatedQr);
                    qrProgress.setVisibility(View.GONE);
                    refreshButton.setEnabled(!printInFlight.get());
                    printButton.setEnabled(printerReady && !printInFlight.get());
                    updatePrinterUi();
                    Log.i(TAG, "BT_PRINTER_STATUS phase=" + current.phase.apiValue
                            + " qr=" + generatedQr.getWidth() + "x" + generatedQr.getHeight());
                });
            } catch (Throwable error) {
                // Catching Throwable also routes errors thrown by the service call here; the log
                // runs on the worker thread, and the UI update is again guarded by the generation
                // check.
                Log.e(TAG, "PRINTER_CHECK_FAILED", error);
                runOnUiThread(() -> {
                    if (!isCurrentService(service, generation)) {
                        return;
                    }
                    qrProgress.setVisibility(View.GONE);
                    refreshButton.setEnabled(!printInFlight.get());
                    updatePrinterUi();
                    appendDetail("QR generator error: " + error.getClass().getSimpleName());
                });
            }
        });
    }

    /**
     * Recomputes printerReady and both buttons from the cached state, so it can be called after
     * any state change without extra bookkeeping.
     */
    private void updatePrinterUi() {
        // The null check covers calls that arrive before onCreate assigned the views.
        if (destroyed || statusText == null) {
            return;
        }
        Z80BluetoothPrinter.State current = bluetoothPrinterState;
        printerReady = current != null && current.isReady();
        printButton.setEnabled(printerReady && !printInFlight.get());
        refreshButton.setEnabled(!printInFlight.get());
        if (current == null) {
            statusText.setText("Connecting to Bluetooth receipt printer…");
        } else if (current.isReady()) {
            statusText.setText("Bluetooth printer ready - QR and voice tests available");
        } else {
            // Shows the state's detail text when present, or else the phase's apiValue.
            statusText.setText(current.detail.isEmpty()
                    ? "Bluetooth printer: " + current.phase.apiValue
                    : current.detail);
        }
    }

    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(this, status -> {
            // Reads the field, not the constructor's result, so that a shutdown in onDestroy,
            // which nulls it, stops setup here.
            TextToSpeech engine = textToSpeech;
            if (destroyed || engine == null) {
                return;
            }
            if (status != TextToSpeech.SUCCESS) {
                ttsReady = false;
                Log.e(TAG, "TTS_INIT_FAILED status=" + status);
                appendDetail("TTS: initialization failed (" + status + ")");
                return;
            }
            int languageResult = engine.setLanguage(Locale.US);
            // 1.0 is the normal rate, so 0.92 speaks slightly slower.
            engine.setSpeechRate(0.92f);
            engine.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // Each callback posts its status change with runOnUiThread and skips it once the
            // activity is destroyed.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.i(TAG, "VOICE_STARTED id=" + utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.i(TAG, "VOICE_COMPLETED id=" + utteranceId);
                    runOnUiThread(() -> {
                        if (!destroyed) {
                            statusText.setText("Voice test completed");
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e(TAG, "VOICE_FAILED id=" + utteranceId);
                    runOnUiThread(() -> {
                        if (!destroyed) {
                            statusText.setText("Voice test failed");
                        }
                    });
                }

                // This overload also carries the engine's error code for the failed utterance.
                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.e(TAG, "VOICE_FAILED id=" + utteranceId + " code=" + errorCode);
                    runOnUiThread(() -> {
                        if (!destroyed) {
                            statusText.setText("Voice test failed: " + errorCode);
                        }
                    });
                }
            });
            // Any other result, such as a language available only without the requested country,
            // counts as ready.
            ttsReady = languageResult != TextToSpeech.LANG_MISSING_DATA
                    && languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
            voiceButton.setEnabled(ttsReady);
            appendDetail("TTS: " + (ttsReady ? "ready" : "English voice unavailable"));
            Log.i(TAG, "TTS_READY result=" + languageResult);
        }, "com.google.android.tts");
    }

    private void speakTestAnnouncement() {
        // ttsReady is set only by a successful init with a usable language, and is cleared again
        // in onDestroy.
        if (!ttsReady || textToSpeech == null) {
            statusText.setText("Voice engine is not ready");
            return;
        }
        String phrase = "Payment received, twelve dollars and thirty cents.";
        statusText.setText("Playing test announcement…");
        // QUEUE_FLUSH drops any queued speech so repeated taps restart the phrase; the utterance
        // id is what the progress listener logs.
        int result = textToSpeech.speak(
                phrase,
                TextToSpeech.QUEUE_FLUSH,
                null,
                TEST_UTTERANCE_ID);
        Log.i(TAG, "VOICE_REQUEST result=" + result);
        if (result == TextToSpeech.ERROR) {
            statusText.setText("Voice request was rejected");
        }
    }

    private void printCompositeTest() {
        // Readiness is checked before claiming the in-flight flag, so a refused tap never sets it.
        if (!printerReady) {
            statusText.setText("Bluetooth receipt printer is not ready");
            return;
        }
        // compareAndSet lets only one of two rapid taps start a job.
        if (!printInFlight.compareAndSet(false, true)) {
            statusText.setText("A print test is already running");
            return;
        }
        int jobId = printSequence.incrementAndGet();
        // The current time makes each slip's reference differ.
        String testReference = "BT-TEST-" + System.currentTimeMillis();
        printButton.setEnabled(false);
        refreshButton.setEnabled(false);
        statusText.setText("Printing synthetic test job " + jobId + "…");
        Log.i(TAG, "BT_PRINT_REQUEST job=" + jobId);

        try {
            BluetoothPrintJob.Builder builder = BluetoothPrintJob.builder()
                    .compressed(false)
                    .cutPaper(false)
                    .density(25)
                    .center("Z80 BLUETOOTH PRINTER TEST",
                            BluetoothPrintJob.FontSize.MEDIUM,
                            BluetoothPrintJob.TextStyle.BOLD)
                    .center("Synthetic - not an order or payment",
                            BluetoothPrintJob.FontSize.SMALL,
                            BluetoothPrintJob.TextStyle.NORMAL)
                    .left("--------------------------------",
                            BluetoothPrintJob.FontSize.SMALL,
                            BluetoothPrintJob.TextStyle.NORMAL)
                    .columns("Test reference", testReference,
                            BluetoothPrintJob.FontSize.EXTRA_SMALL,
                            BluetoothPrintJob.TextStyle.NORMAL)
                    .columns("Device", Build.MODEL,
                            BluetoothPrintJob.FontSize.SMALL,
                            BluetoothPrintJob.TextStyle.NORMAL)
                    .columns("Driver service", bluetoothPrinter.getServiceVersion(),
                            BluetoothPrintJob.FontSize.SMALL,
                            BluetoothPrintJob.TextStyle.NORMAL);

            // Snapshot of the volatile field; the QR section is left out when no QR exists yet or
            // the bitmap is recycled.
            Bitmap qr = qrBitmap;
            if (qr != null && !qr.isRecycled()) {
                builder.image(centerQrForPrinter(qr), BluetoothPrintJob.Alignment.CENTER)
                        .center(TEST_QR_PAYLOAD,
                                BluetoothPrintJob.FontSize.EXTRA_SMALL,
                                BluetoothPrintJob.TextStyle.NORMAL);
            }

            // Three blank centered lines add trailing space after the last content line.
            builder.center("", BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.NORMAL)
                   .center("", BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.NORMAL)
                   .center("", BluetoothPrintJob.FontSize.SMALL,
                    BluetoothPrintJob.TextStyle.NORMAL);
            // The callback passes this job's id so finishBluetoothPrint can match the result to
            // the latest job.
            bluetoothPrinter.print(builder.build(),
                    result -> finishBluetoothPrint(jobId, result));
        } catch (Throwable error) {
            // Clears the flag as finishBluetoothPrint would, so that a setup error does not leave
            // printing locked.
            printInFlight.set(false);
            Log.e(TAG, "BT_PRINT_SETUP_FAILED job=" + jobId, error);
            updatePrinterUi();
            statusText.setText("Print setup failed: " + safeMessage(error));
        }
    }

    /**
     * Pads the QR onto a 384-pixel-wide white canvas with 10 pixels above and below; for a
     * 260-pixel QR, left = (384 - 260) / 2 = 62 and the output is 384 x 280.
     */
    private Bitmap centerQrForPrinter(Bitmap qr) {
        int paperWidth = 384;
        int verticalPadding = 10;
        Bitmap output = Bitmap.createBitmap(
                paperWidth,
                qr.getHeight() + verticalPadding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        float left = (paperWidth - qr.getWidth()) / 2.0f;
        canvas.drawBitmap(qr, left, verticalPadding, null);
        return output;
    }

    private void finishBluetoothPrint(
            int jobId,
            Z80BluetoothPrinter.PrintResult result) {
        // Handles only the latest job, and only while the flag is set; compareAndSet clears the
        // flag, so a second callback for the same job returns here. For example, with sequence 3
        // the first result for job 3 is processed and a repeat is ignored.
        if (printSequence.get() != jobId || !printInFlight.compareAndSet(true, false)) {
            return;
        }
        Log.i(TAG, "BT_PRINT_RESULT job=" + jobId
                + " outcome=" + result.outcome + " code=" + result.code);
        // The flag is already cleared at this point even after destroy, but no views are touched.
        if (destroyed) {
            return;
        }
        if (result.outcome == Z80BluetoothPrinter.PrintOutcome.SUCCESS) {
            statusText.setText("Bluetooth print test completed successfully");
        } else if (result.outcome == Z80BluetoothPrinter.PrintOutcome.UNKNOWN) {
            statusText.setText("Print outcome unknown - do not automatically retry");
        } else {
            statusText.setText("Bluetooth print failed: " + result.detail
                    + " (" + result.code + ")");
        }
        appendDetail("Last Bluetooth print: " + result.outcome + " (" + result.code + ") "
                + result.detail);
        // Readiness comes from a fresh printer state, since the printer may have changed during
        // the job.
        bluetoothPrinterState = bluetoothPrinter.getState();
        printerReady = bluetoothPrinterState.isReady();
        printButton.setEnabled(printerReady);
        refreshButton.setEnabled(true);
    }

    private boolean isCurrentService(DeviceServiceEngine service, int generation) {
        // All three conditions must hold: the activity is alive, the same service object is bound,
        // and no connect, disconnect or destroy happened since the generation was captured.
        return !destroyed && deviceService == service && connectionGeneration.get() == generation;
    }

    private void appendDetail(String line) {
        // Posted with runOnUiThread so it can be called from any thread; on the UI thread it runs
        // at once.
        runOnUiThread(() -> {
            CharSequence existing = detailText.getText();
            detailText.setText(existing.length() == 0 ? line : existing + "\n" + line);
        });
    }

    private String safeMessage(Throwable error) {
        String message = error.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank.
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName()
                : message;
    }
}
