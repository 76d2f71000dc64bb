/*
 * Binds to an external Bluetooth print service over Android binder and exposes one printer
 * connection plus one print at a time to the app. Two service interface families are detected from
 * binder descriptors and wrapped behind PrinterTransport. The main-thread handler owns binding,
 * timers and listener delivery. A single-threaded executor owns the transport and runs a
 * connection state machine that connects a saved or bonded printer, runs vendor discovery, or
 * waits for a recheck. Remote callbacks and timer expiries are queued onto that executor and
 * dropped when their generation or attempt id is stale. An atomic operation slot keeps a print and
 * maintenance work from running at the same time.
 */
package com.mivabex.z80hardwaretest;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.dorvafen.btprint.device.DeviceServiceEngine;
import com.dorvafen.btprint.device.bluetoothprinter.IBluetoothPrinterCallback;
import com.dorvafen.btprint.device.bluetoothprinter.IBluetoothPrinterService;
import com.dorvafen.btprint.device.bluetoothprinter.OnPrintListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Create one instance and call close when done. After close, print reports a not-submitted result,
 * and reconnect and forgetConfiguredPrinter return false.
 */
public final class Z80BluetoothPrinter {
    private static final String TAG = "Z80BtPrinter";
    /**
     * Package and action are combined into one explicit bind intent, so only that package can
     * answer the bind.
     */
    private static final String SERVICE_PACKAGE = "com.dorvafen.bluetoothprinter.service";
    private static final String SERVICE_ACTION = "com.dorvafen.bluetoothprinter.service";
    /**
     * createPrinterTransport matches the engine binder's descriptor against the three engine
     * constants to decide how to obtain the printer binder.
     */
    private static final String LEGACY_ENGINE_DESCRIPTOR =
            "com.dorvafen.yapi.device.DeviceServiceEngine";
    private static final String MODERN_ENGINE_DESCRIPTOR =
            "com.dorvafen.btprint.device.DeviceServiceEngine";
    private static final String YSDK_ENGINE_DESCRIPTOR =
            "com.dorvafen.yapi.engine.DeviceServiceEngine";
    /**
     * The printer binder's descriptor is matched against the two printer constants to pick
     * ModernPrinterTransport or LegacyPrinterTransport.
     */
    private static final String LEGACY_PRINTER_DESCRIPTOR =
            "com.dorvafen.yapi.device.bluetoothprinter.IBluetoothPrinterService";
    private static final String MODERN_PRINTER_DESCRIPTOR =
            "com.dorvafen.btprint.device.bluetoothprinter.IBluetoothPrinterService";
    /**
     * Descriptor that the hand-built print listener binder reports and enforces in the standalone
     * legacy start-print path.
     */
    private static final String LEGACY_PRINT_LISTENER_DESCRIPTOR =
            "com.dorvafen.yapi.device.bluetoothprinter.OnPrintListener";

    /**
     * A device reported under this name is never connected, whatever address it has.
     */
    private static final String INNER_PRINTER_NAME = "InnerPrinter";
    /**
     * isSelectablePrinterAddress rejects this address whatever name comes with it, and
     * bondedV5Printers logs and skips it.
     */
    private static final String INNER_PRINTER_ADDRESS = "00:11:22:33:44:55";
    /**
     * The client-side codes lie outside the -1000..-1999 band that isPrinterHardwareResult tests,
     * so they are never treated as printer hardware results.
     */
    private static final int CLIENT_NOT_READY = -20_001;
    private static final int CLIENT_SERVICE_ERROR = -20_002;
    private static final int CLIENT_PRINT_TIMEOUT = -20_003;
    /**
     * Binder transaction code used when the standalone legacy start-print call is written by hand;
     * the remote side dispatches on this number, so it has to match the service's method table.
     */
    private static final int START_PRINT_TRANSACTION = 15;

    /**
     * Upper bound for one vendor discovery attempt before failDiscovery runs with code 1006.
     */
    private static final long DISCOVERY_TIMEOUT_MS = 45_000L;
    /**
     * Time allowed between a connectToDevice call and a matching connected callback.
     */
    private static final long CONNECTION_TIMEOUT_MS = 45_000L;
    /**
     * Hard deadline for a disconnect to be confirmed before the state becomes ERROR with code
     * 1003.
     */
    private static final long DISCONNECT_TIMEOUT_MS = 5_000L;
    /**
     * Quiet window with no connection callbacks that settleDisconnectedTransport needs before it
     * checks isConnected.
     */
    private static final long DISCONNECT_SETTLE_MS = 750L;
    /**
     * Time after an accepted startPrint before the job is closed as UNKNOWN with
     * CLIENT_PRINT_TIMEOUT.
     */
    private static final long PRINT_TIMEOUT_MS = 30_000L;
    /**
     * Delay before bindServiceOnMain is retried after a failed or lost bind.
     */
    private static final long SERVICE_REBIND_DELAY_MS = 2_000L;
    /**
     * Retry delay after connection failures, print failures and remote errors.
     */
    private static final long PRINTER_RECONNECT_DELAY_MS = 5_000L;
    /**
     * Longer retry delay used when Bluetooth is off or unavailable and when discovery finds
     * nothing or fails.
     */
    private static final long REDISCOVERY_DELAY_MS = 30_000L;

    /**
     * isConnectionAttemptActive treats DISCOVERING, DISCONNECTING and CONNECTING as in-flight work
     * that blocks reconnect and the automatic retry.
     */
    public enum Phase {
        PERMISSION_REQUIRED("permission_required"),
        SERVICE_CONNECTING("service_connecting"),
        SERVICE_UNAVAILABLE("service_unavailable"),
        BLUETOOTH_DISABLED("bluetooth_disabled"),
        DISCOVERING("discovering"),
        DISCONNECTING("disconnecting"),
        CONNECTING("connecting"),
        READY("ready"),
        DISCONNECTED("disconnected"),
        ERROR("error");

        /**
         * String form of the phase for callers that report state outside Java.
         */
        public final String apiValue;

        Phase(String apiValue) {
            this.apiValue = apiValue;
        }
    }

    /**
     * Immutable snapshot. publishState swaps the whole reference, so readers on any thread see one
     * consistent set of phase, name, detail and code.
     */
    public static final class State {
        public final Phase phase;
        public final String deviceName;
        public final String detail;
        public final int errorCode;

        /**
         * Null name or detail becomes an empty string, so consumers never have to check for null.
         */
        State(Phase phase, String deviceName, String detail, int errorCode) {
            this.phase = phase;
            this.deviceName = safeText(deviceName);
            this.detail = safeText(detail);
            this.errorCode = errorCode;
        }

        public boolean isReady() {
            return phase == Phase.READY;
        }
    }

    public interface Listener {
        void onBluetoothPrinterStateChanged(State state);
    }

    public interface PrintCallback {
        void onPrintResult(PrintResult result);
    }

    /**
     * Coarse view of a result: SUCCESS and UNKNOWN map one to one, and both NOT_SUBMITTED and
     * SUBMITTED map to FAILED.
     */
    public enum PrintOutcome {
        SUCCESS,
        FAILED,
        UNKNOWN
    }

    /**
     * NOT_SUBMITTED covers failures before startPrint or a nonzero immediate start code. SUBMITTED
     * is a nonzero code from the print callback. UNKNOWN means startPrint was attempted but
     * completion could not be confirmed.
     */
    public enum PrintDisposition {
        SUCCESS,
        NOT_SUBMITTED,
        SUBMITTED,
        UNKNOWN
    }

    /**
     * Built only through the factories and loadLastPrintResult, so outcome is always derived from
     * disposition and never stored on its own.
     */
    public static final class PrintResult {
        public final PrintDisposition disposition;
        public final PrintOutcome outcome;
        public final int code;
        public final String detail;

        private PrintResult(PrintDisposition disposition, int code, String detail) {
            this.disposition = disposition;
            // For example, submittedFailure(-1005, ...) gives disposition SUBMITTED and outcome
            // FAILED.
            this.outcome = disposition == PrintDisposition.SUCCESS
                    ? PrintOutcome.SUCCESS
                    : (disposition == PrintDisposition.UNKNOWN
                    ? PrintOutcome.UNKNOWN
                    : PrintOutcome.FAILED);
            this.code = code;
            this.detail = safeText(detail);
        }

        static PrintResult success(int code, String detail) {
            return new PrintResult(PrintDisposition.SUCCESS, code, detail);
        }

        static PrintResult notSubmitted(int code, String detail) {
            return new PrintResult(PrintDisposition.NOT_SUBMITTED, code, detail);
        }

        static PrintResult submittedFailure(int code, String detail) {
            return new PrintResult(PrintDisposition.SUBMITTED, code, detail);
        }

        static PrintResult unknown(int code, String detail) {
            return new PrintResult(PrintDisposition.UNKNOWN, code, detail);
        }

        public boolean isSuccess() {
            return disposition == PrintDisposition.SUCCESS;
        }

        /**
         * True only for NOT_SUBMITTED, meaning the job either never reached startPrint or
         * startPrint rejected it on the spot; UNKNOWN results return false because the paper may
         * already have printed.
         */
        public boolean isSafeToRetry() {
            return disposition == PrintDisposition.NOT_SUBMITTED;
        }

        /**
         * True once the printer has answered the print callback, whether with success or with an
         * error code.
         */
        public boolean isConfirmedSubmitted() {
            return disposition == PrintDisposition.SUBMITTED
                    || disposition == PrintDisposition.SUCCESS;
        }
    }

    private static final String PREFERENCES = "z80_bluetooth_printer";
    private static final String SAVED_DEVICE_ADDRESS = "saved_device_address";
    private static final String SAVED_DEVICE_NAME = "saved_device_name";
    /**
     * Set to true by forgetConfiguredPrinter. While set, connectOrDiscover stops before any
     * connect or discovery; reconnect and acceptConnectedPrinter clear it.
     */
    private static final String PROVISIONING_REQUIRED = "provisioning_required";
    /**
     * The four LAST_PRINT keys persist the most recent print result so getLastPrintResult survives
     * a process restart.
     */
    private static final String LAST_PRINT_DISPOSITION = "last_print_disposition";
    private static final String LAST_PRINT_OUTCOME = "last_print_outcome";
    private static final String LAST_PRINT_CODE = "last_print_code";
    private static final String LAST_PRINT_DETAIL = "last_print_detail";

    /**
     * Values of operationState. Work claims the slot by moving it from IDLE with compareAndSet, so
     * a print and a maintenance task never overlap.
     */
    private static final int OPERATION_IDLE = 0;
    private static final int OPERATION_PRINT = 1;
    private static final int OPERATION_MAINTENANCE = 2;

    /**
     * Transport-neutral print completion. Invoked on a binder thread; submitPrint re-queues it
     * onto the executor.
     */
    private interface PrintCompletion {
        void onPrintResult(int result);
    }

    /**
     * Transport-neutral event sink. createPrinterEvents implements it by tagging each event and
     * queueing it onto the printer executor.
     */
    private interface PrinterEvents {
        void onDeviceFound(String name, String address, boolean paired);
        void onDiscoveryFinished();
        void onConnectionStateChanged(boolean connected, String name, String address);
        void onDataReceived(String data);
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Operations the client needs from either service interface. Every call except the legacy
     * address getter is a remote call that can throw RemoteException.
     */
    private interface PrinterTransport {
        void registerCallback(PrinterEvents events) throws RemoteException;
        void unregisterCallback() throws RemoteException;
        boolean isBluetoothAvailable() throws RemoteException;
        boolean isBluetoothEnabled() throws RemoteException;
        boolean startDiscovery() throws RemoteException;
        void stopDiscovery() throws RemoteException;
        boolean connectToDevice(String address) throws RemoteException;
        void disconnect() throws RemoteException;
        boolean isConnected() throws RemoteException;
        String getConnectedDeviceName() throws RemoteException;
        String getConnectedDeviceAddress() throws RemoteException;
        boolean initializePrinter() throws RemoteException;
        void setConfig(Bundle config) throws RemoteException;
        int setPrinterDensity(int density) throws RemoteException;
        int appendText(String left, String center, String right, int textSize,
                int textStyle) throws RemoteException;
        int appendImage(Bitmap image, int alignment) throws RemoteException;
        int startPrint(PrintCompletion completion) throws RemoteException;
        boolean deInitialize() throws RemoteException;
    }

    /**
     * One print request. startAttempted becomes true just before startPrint, and from then on
     * failures are reported as UNKNOWN instead of NOT_SUBMITTED.
     */
    private static final class PendingPrint {
        final int id;
        final BluetoothPrintJob job;
        final PrintCallback callback;
        boolean startAttempted;
        /**
         * Snapshot of connectionIdentity taken when the job is started; isSameReadyConnection
         * compares it so a success callback from a different connection is not counted as a
         * success.
         */
        long connectionIdentity;

        PendingPrint(int id, BluetoothPrintJob job, PrintCallback callback) {
            this.id = id;
            this.job = job;
            this.callback = callback;
        }
    }

    private static final class Candidate {
        final String name;
        final String address;

        Candidate(String name, String address) {
            this.name = safeText(name);
            this.address = safeText(address);
        }
    }

    /**
     * Pass-through adapter for the current interface family. Each method forwards directly to the
     * generated proxy.
     */
    private static final class ModernPrinterTransport implements PrinterTransport {
        private final IBluetoothPrinterService service;
        /**
         * Kept so unregisterCallback can hand the service the same stub instance that was
         * registered.
         */
        private IBluetoothPrinterCallback callback;

        ModernPrinterTransport(IBluetoothPrinterService service) {
            this.service = service;
        }

        @Override
        public void registerCallback(PrinterEvents events) throws RemoteException {
            // The stub methods run on binder threads and only forward to events; the queueing onto
            // the executor happens in createPrinterEvents.
            callback = new IBluetoothPrinterCallback.Stub() {
                @Override
                public void onDeviceFound(String name, String address,
                        boolean paired) {
                    events.onDeviceFound(name, address, paired);
                }

                @Override
                public void onDiscoveryFinished() {
                    events.onDiscoveryFinished();
                }

                @Override
                public void onConnectionStateChanged(boolean connected,
                        String name, String address) {
                    events.onConnectionStateChanged(connected, name, address);
                }

                @Override
                public void onDataReceived(String data) {
                    events.onDataReceived(data);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    events.onError(errorCode, errorMessage);
                }
            };
            service.registerCallback(callback);
        }

        @Override
        public void unregisterCallback() throws RemoteException {
            // Unregistering is a no-op when nothing was registered. Clearing the field makes a
            // second call a no-op too.
            if (callback != null) {
                service.unregisterCallback(callback);
                callback = null;
            }
        }

        @Override
        public boolean isBluetoothAvailable() throws RemoteException {
            return service.isBluetoothAvailable();
        }

        @Override
        public boolean isBluetoothEnabled() throws RemoteException {
            return service.isBluetoothEnabled();
        }

        @Override
        public boolean startDiscovery() throws RemoteException {
            return service.startDiscovery();
        }

        @Override
        public void stopDiscovery() throws RemoteException {
            service.stopDiscovery();
        }

        @Override
        public boolean connectToDevice(String address) throws RemoteException {
            return service.connectToDevice(address);
        }

        @Override
        public void disconnect() throws RemoteException {
            service.disconnect();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return service.isConnected();
        }

        @Override
        public String getConnectedDeviceName() throws RemoteException {
            return service.getConnectedDeviceName();
        }

        @Override
        public String getConnectedDeviceAddress() throws RemoteException {
            return service.getConnectedDeviceAddress();
        }

        @Override
        public boolean initializePrinter() throws RemoteException {
            return service.initializePrinter();
        }

        @Override
        public void setConfig(Bundle config) throws RemoteException {
            service.setConfig(config);
        }

        @Override
        public int setPrinterDensity(int density) throws RemoteException {
            return service.setPrinterDensity(density);
        }

        @Override
        public int appendText(String left, String center, String right,
                int textSize, int textStyle) throws RemoteException {
            return service.appendText(left, center, right, textSize, textStyle);
        }

        @Override
        public int appendImage(Bitmap image,
                int alignment) throws RemoteException {
            return service.appendImage(image, alignment);
        }

        @Override
        public int startPrint(
                PrintCompletion completion) throws RemoteException {
            // A new listener stub is made for each print, so a callback always belongs to the
            // completion given for that call.
            return service.startPrint(new OnPrintListener.Stub() {
                @Override
                public void onPrintResult(int result) {
                    completion.onPrintResult(result);
                }
            });
        }

        @Override
        public boolean deInitialize() throws RemoteException {
            return service.deInitialize();
        }
    }

    /**
     * Adapter for the older interface family. In standalone mode startPrint bypasses the generated
     * proxy and writes the transaction by hand.
     */
    private static final class LegacyPrinterTransport
            implements PrinterTransport {
        private final com.dorvafen.yapi.device.bluetoothprinter
                .IBluetoothPrinterService service;
        /**
         * True only when the engine binder carried LEGACY_ENGINE_DESCRIPTOR; set by
         * createPrinterTransport.
         */
        private final boolean standaloneServiceAbi;
        private com.dorvafen.yapi.device.bluetoothprinter
                .IBluetoothPrinterCallback callback;
        /**
         * Strong reference to the hand-built print listener binder, held from the start
         * transaction until the result arrives, the start fails, or deInitialize clears it.
         */
        private Binder activePrintCallback;

        LegacyPrinterTransport(
                com.dorvafen.yapi.device.bluetoothprinter
                        .IBluetoothPrinterService service,
                boolean standaloneServiceAbi) {
            this.service = service;
            this.standaloneServiceAbi = standaloneServiceAbi;
        }

        @Override
        public void registerCallback(PrinterEvents events)
                throws RemoteException {
            callback = new com.dorvafen.yapi.device.bluetoothprinter
                    .IBluetoothPrinterCallback.Stub() {
                @Override
                public void onDeviceFound(String name, String address,
                        boolean paired) {
                    events.onDeviceFound(name, address, paired);
                }

                @Override
                public void onDiscoveryFinished() {
                    events.onDiscoveryFinished();
                }

                @Override
                public void onConnectionStateChanged(boolean connected,
                        String name) {
                    // This callback variant has no address, so an empty string is passed on.
                    // Downstream matching then falls back to the device name, and a connected
                    // callback while READY is treated as an unverified replacement.
                    events.onConnectionStateChanged(connected, name, "");
                }

                @Override
                public void onDataReceived(String data) {
                    events.onDataReceived(data);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    events.onError(errorCode, errorMessage);
                }
            };
            service.registerCallback(callback);
        }

        @Override
        public void unregisterCallback() throws RemoteException {
            if (callback != null) {
                service.unregisterCallback(callback);
                callback = null;
            }
        }

        @Override
        public boolean isBluetoothAvailable() throws RemoteException {
            return service.isBluetoothAvailable();
        }

        @Override
        public boolean isBluetoothEnabled() throws RemoteException {
            return service.isBluetoothEnabled();
        }

        @Override
        public boolean startDiscovery() throws RemoteException {
            return service.startDiscovery();
        }

        @Override
        public void stopDiscovery() throws RemoteException {
            service.stopDiscovery();
        }

        @Override
        public boolean connectToDevice(String address) throws RemoteException {
            return service.connectToDevice(address);
        }

        @Override
        public void disconnect() throws RemoteException {
            service.disconnect();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return service.isConnected();
        }

        @Override
        public String getConnectedDeviceName() throws RemoteException {
            return service.getConnectedDeviceName();
        }

        /**
         * Always empty, so connectOrDiscover treats any existing connection through this transport
         * as unverified and disconnects it before reconnecting the saved printer.
         */
        @Override
        public String getConnectedDeviceAddress() {
            // The legacy interface does not expose the connected printer MAC.
            return "";
        }

        @Override
        public boolean initializePrinter() throws RemoteException {
            return service.initializePrinter();
        }

        @Override
        public void setConfig(Bundle config) throws RemoteException {
            service.setConfig(config);
        }

        @Override
        public int setPrinterDensity(int density) throws RemoteException {
            return service.setPrinterDensity(density);
        }

        @Override
        public int appendText(String left, String center, String right,
                int textSize, int textStyle) throws RemoteException {
            return service.appendText(left, center, right, textSize, textStyle);
        }

        @Override
        public int appendImage(Bitmap image,
                int alignment) throws RemoteException {
            return service.appendImage(image, alignment);
        }

        @Override
        public int startPrint(
                PrintCompletion completion) throws RemoteException {
            // Non-standalone services accept the generated printer.OnPrintListener stub, so the
            // ordinary proxy call is used.
            if (!standaloneServiceAbi) {
                return service.startPrint(
                        new com.dorvafen.yapi.device.printer.OnPrintListener.Stub() {
                            @Override
                            public void onPrintResult(int result) {
                                completion.onPrintResult(result);
                            }
                        });
            }
            // The standalone service expects a bluetoothprinter.OnPrintListener,
            // so the listener binder and the startPrint transaction are
            // written by hand.
            Binder printCallback = new Binder() {
                {
                    // Registers the descriptor so getInterfaceDescriptor reports it. The null
                    // owner means queryLocalInterface returns null, so the remote side always
                    // talks to this object through binder.
                    attachInterface(null, LEGACY_PRINT_LISTENER_DESCRIPTOR);
                }

                @Override
                protected boolean onTransact(int code, Parcel data,
                        Parcel reply, int flags) throws RemoteException {
                    // Answers the descriptor query a binder client makes when it checks the
                    // listener's interface.
                    if (code == INTERFACE_TRANSACTION) {
                        if (reply != null) {
                            reply.writeString(LEGACY_PRINT_LISTENER_DESCRIPTOR);
                        }
                        return true;
                    }
                    // The first call transaction is handled as onPrintResult(int): the interface
                    // token is enforced, one int is read, and the reference is dropped before
                    // completion runs.
                    if (code == FIRST_CALL_TRANSACTION) {
                        data.enforceInterface(LEGACY_PRINT_LISTENER_DESCRIPTOR);
                        int result = data.readInt();
                        activePrintCallback = null;
                        completion.onPrintResult(result);
                        if (reply != null) {
                            reply.writeNoException();
                        }
                        return true;
                    }
                    // Other codes, such as ping or dump, get the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
                }
            };
            // Stored before the transaction, so a result that arrives on a binder thread during
            // transact still finds the reference to clear.
            activePrintCallback = printCallback;

            // Parcels come from the pool and are recycled in the finally block on every path,
            // including thrown exceptions.
            Parcel request = Parcel.obtain();
            Parcel response = Parcel.obtain();
            try {
                // Request layout is the interface token followed by one strong binder, the same
                // layout a generated proxy writes for a single binder argument.
                request.writeInterfaceToken(LEGACY_PRINTER_DESCRIPTOR);
                request.writeStrongBinder(printCallback);
                // Flags 0 make this a synchronous two-way call, so the start code can be read from
                // response.
                boolean completed = service.asBinder().transact(
                        START_PRINT_TRANSACTION, request, response, 0);
                // A false return means the remote side did not handle the code, so no callback can
                // follow and the reference is dropped before throwing.
                if (!completed) {
                    activePrintCallback = null;
                    throw new RemoteException("Legacy printer rejected startPrint");
                }
                // readException rethrows any exception the service wrote, before the int result is
                // read.
                response.readException();
                int result = response.readInt();
                // A nonzero start code drops the listener reference right away. Zero keeps it
                // until the callback transaction clears it.
                if (result != 0) {
                    activePrintCallback = null;
                }
                return result;
            } finally {
                response.recycle();
                request.recycle();
            }
        }

        @Override
        public boolean deInitialize() throws RemoteException {
            // Dropping the listener here keeps a stale print listener from outliving a printer
            // reset.
            activePrintCallback = null;
            return service.deInitialize();
        }
    }

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Main-looper handler. Binding callbacks, all timers, listener notifications and print-result
     * delivery run on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-threaded executor, so every PrinterTransport call and every field under the
     * service-printer-thread heading is touched by one thread in order. The daemon thread does not
     * keep the process alive.
     */
    private final ExecutorService printerExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "z80-bluetooth-printer");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Copy-on-write, so publishState can iterate on the main thread while listeners are added or
     * removed from other threads.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Job ids start at 1. Print callbacks and timeouts carry the id and are ignored if it no
     * longer matches activePrint.
     */
    private final AtomicInteger printSequence = new AtomicInteger();
    /**
     * Shared slot holding one of the OPERATION_ constants; claimed by print, reconnect,
     * forgetConfiguredPrinter and the automatic reconnect.
     */
    private final AtomicInteger operationState =
            new AtomicInteger(OPERATION_IDLE);
    /**
     * Volatile so getLastPrintResult on any thread sees the value written by saveLastPrintResult
     * on the executor.
     */
    private volatile PrintResult lastPrintResult;

    // Main-thread binding state.
    private volatile ServiceConnection activeConnection;
    /**
     * True only while bindService has reported success for activeConnection; guards the unbind
     * calls.
     */
    private boolean bound;
    /**
     * Raised on every new bind, every lost binding and close. isCurrentBinding compares it so
     * callbacks from an older ServiceConnection are ignored.
     */
    private volatile long bindingGeneration;

    // Service-printer-thread state.
    private volatile long serviceGeneration;
    /**
     * Current transport, or null while no service is attached; read by many methods as a gate
     * before any remote call.
     */
    private PrinterTransport printer;
    private IBinder serviceBinder;
    private IBinder.DeathRecipient serviceDeathRecipient;
    /**
     * Raised whenever a connect or disconnect attempt starts or is abandoned. Connection timeouts
     * and disconnect-settle checks carry the id they were created with and stop when it no longer
     * matches.
     */
    private long connectionAttemptId;
    /**
     * Raised on each accepted connection and each teardown; prints compare their snapshot against
     * it.
     */
    private long connectionIdentity;
    /**
     * The pending settle check, its continuation and its deadline together describe one
     * beginDisconnect in progress.
     */
    private Runnable disconnectSettleRunnable;
    private Runnable afterDisconnect;
    private long disconnectDeadlineMs;
    /**
     * Written on a binder thread as soon as a connection callback arrives, before the event is
     * queued, so a settle check sees recent activity.
     */
    private volatile long lastConnectionEventMs;
    /**
     * Non-null from the moment startPrint is about to be called until completeActivePrint runs; at
     * most one job at a time.
     */
    private PendingPrint activePrint;
    private Runnable printTimeoutRunnable;
    private Runnable discoveryTimeoutRunnable;
    /**
     * Zero means no discovery. Binder-thread callbacks read it to tag events with the attempt that
     * was live when they arrived.
     */
    private volatile long activeDiscoveryAttemptId;
    private long discoveryAttemptSequence;
    /**
     * Keyed by normalized address in arrival order; the first report for an address is kept.
     */
    private final Map<String, Candidate> discoveryCandidates = new LinkedHashMap<>();
    /**
     * Empty target address means open discovery that accepts a single candidate; a non-empty one
     * means only that saved address is accepted.
     */
    private String discoveryTargetAddress = "";
    private String discoveryTargetName = "";
    /**
     * The printer expected from the current connect attempt, used to check the connected callback
     * and to fill in fields the callback omits.
     */
    private String connectingAddress = "";
    private String connectingName = "";
    /**
     * True when the attempt targets the saved printer; only changes the wording of failure
     * details.
     */
    private boolean connectingSavedDevice;
    private Runnable connectionTimeoutRunnable;
    /**
     * Set when the vendor buffer may hold partial content; the next submitPrint calls deInitialize
     * before initializePrinter.
     */
    private boolean bufferNeedsReset;

    /**
     * Set once by close. Every queued task checks it before running.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Starts as SERVICE_CONNECTING because the constructor immediately posts the first bind.
     */
    private volatile State state = new State(Phase.SERVICE_CONNECTING,
            "", "Connecting to Bluetooth printer service", 0);

    /**
     * Held in a field so scheduleServiceRebind and close can remove the pending instance.
     */
    private final Runnable serviceRebindRunnable = new Runnable() {
        @Override
        public void run() {
            bindServiceOnMain();
        }
    };

    /**
     * Automatic retry. It takes the maintenance slot and does nothing if a print or other
     * maintenance holds it, so retries never interrupt a print.
     */
    private final Runnable printerReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (!operationState.compareAndSet(
                    OPERATION_IDLE, OPERATION_MAINTENANCE)) {
                return;
            }
            if (!enqueuePrinterTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again on the executor because state may have changed between
                        // scheduling and running.
                        if (printer != null && !state.isReady()
                                && !isConnectionAttemptActive()) {
                            connectOrDiscover();
                        }
                    } finally {
                        operationState.compareAndSet(
                                OPERATION_MAINTENANCE, OPERATION_IDLE);
                    }
                }
            })) {
                // If the task cannot be queued, the slot is released here, since the finally above
                // will never run.
                operationState.compareAndSet(
                        OPERATION_MAINTENANCE, OPERATION_IDLE);
            }
        }
    };

    /**
     * Keeps the application context, loads the persisted last result, and posts the first bind so
     * bindServiceOnMain runs on the main looper even when the constructor runs on another thread.
     */
    public Z80BluetoothPrinter(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        this.lastPrintResult = loadLastPrintResult();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bindServiceOnMain();
            }
        });
    }

    /**
     * Returns the latest state, which can be newer than the last state delivered to listeners.
     */
    public State getState() {
        return state;
    }

    /**
     * Reads the installed service package: "unknown" when it has no versionName, "not installed"
     * when the package is missing.
     */
    public String getServiceVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    SERVICE_PACKAGE, 0);
            return info.versionName == null ? "unknown" : info.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "not installed";
        }
    }

    public PrintResult getLastPrintResult() {
        return lastPrintResult;
    }

    /**
     * Null listeners are ignored. The current state is replayed asynchronously on the main thread,
     * and skipped if the listener is removed before the replay runs.
     */
    public void addListener(final Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onBluetoothPrinterStateChanged(state);
                }
            }
        });
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * User-triggered recheck. Returns true only if the work was queued; false means closed, an
     * attempt already in flight, or the slot is busy.
     */
    public boolean reconnect() {
        // A pending automatic retry is removed first, so it cannot run right after the explicit
        // recheck.
        mainHandler.removeCallbacks(printerReconnectRunnable);
        if (closed.get() || isConnectionAttemptActive()
                || !operationState.compareAndSet(
                OPERATION_IDLE, OPERATION_MAINTENANCE)) {
            Log.i(TAG, "Ignoring printer refresh while print/maintenance work is active");
            return false;
        }
        // The slot is already held at this point, so the permission failure path has to release
        // it.
        if (!hasBluetoothPermissions()) {
            publishState(new State(Phase.PERMISSION_REQUIRED, "",
                    "Bluetooth permission is required", 0));
            operationState.compareAndSet(OPERATION_MAINTENANCE,
                    OPERATION_IDLE);
            return false;
        }
        boolean queued = enqueuePrinterTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // A discovery, connect or disconnect may have started between queueing and
                    // running; the recheck then does nothing.
                    if (isConnectionAttemptActive()) {
                        Log.i(TAG,
                                "Ignoring refresh while printer connection attempt is active");
                        return;
                    }
                    // Without a transport the recheck triggers a fresh bind on the main thread;
                    // with one it clears the provisioning block and runs the normal decision path.
                    if (printer == null) {
                        preferences.edit()
                                .putBoolean(PROVISIONING_REQUIRED, false)
                                .apply();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                bindServiceOnMain();
                            }
                        });
                    } else {
                        preferences.edit()
                                .putBoolean(PROVISIONING_REQUIRED, false)
                                .apply();
                        connectOrDiscover();
                    }
                } finally {
                    operationState.compareAndSet(
                            OPERATION_MAINTENANCE, OPERATION_IDLE);
                }
            }
        });
        if (!queued) {
            operationState.compareAndSet(
                    OPERATION_MAINTENANCE, OPERATION_IDLE);
        }
        return queued;
    }

    /**
     * Forgets the saved printer and blocks automatic selection until reconnect is called. Returns
     * false when closed or when the slot is busy.
     */
    public boolean forgetConfiguredPrinter() {
        if (closed.get()
                || !operationState.compareAndSet(
                OPERATION_IDLE, OPERATION_MAINTENANCE)) {
            return false;
        }
        mainHandler.removeCallbacks(printerReconnectRunnable);
        boolean queued = enqueuePrinterTask(new Runnable() {
            @Override
            public void run() {
                try {
                    preferences.edit()
                            .remove(SAVED_DEVICE_ADDRESS)
                            .remove(SAVED_DEVICE_NAME)
                            .putBoolean(PROVISIONING_REQUIRED, true)
                            .apply();
                    // Raising both counters makes pending connection timeouts and settle checks
                    // stale, and marks any connection as a different identity.
                    connectionAttemptId++;
                    connectionIdentity++;
                    cancelConnectionTimeout();
                    cancelDisconnectSettle();
                    // The continuation is dropped so a pending disconnect cannot reconnect the
                    // forgotten printer.
                    afterDisconnect = null;
                    clearDiscoverySession();
                    stopDiscoveryQuietly();
                    disconnectQuietly();
                    connectingAddress = "";
                    connectingName = "";
                    connectingSavedDevice = false;
                    publishState(new State(Phase.DISCONNECTED, "",
                            "Printer selection reset; power the intended V5 and tap Recheck",
                            1008));
                } finally {
                    operationState.compareAndSet(
                            OPERATION_MAINTENANCE, OPERATION_IDLE);
                }
            }
        });
        if (!queued) {
            operationState.compareAndSet(
                    OPERATION_MAINTENANCE, OPERATION_IDLE);
        }
        return queued;
    }

    /**
     * True from the moment print claims the slot until the job's result has been reported.
     */
    public boolean isPrintInProgress() {
        return operationState.get() == OPERATION_PRINT;
    }

    /**
     * Every outcome is delivered through callback on the main thread. Closed, a null job and a
     * busy slot are reported as NOT_SUBMITTED right away.
     */
    public void print(BluetoothPrintJob job, PrintCallback callback) {
        if (closed.get()) {
            dispatchPrintResult(callback, PrintResult.notSubmitted(
                    CLIENT_SERVICE_ERROR, "Printer client is closed"));
            return;
        }
        if (job == null) {
            dispatchPrintResult(callback, PrintResult.notSubmitted(-2,
                    "Print job is missing"));
            return;
        }
        // A busy slot, whether from maintenance or another print, returns code -1004 without
        // queueing.
        if (!operationState.compareAndSet(
                OPERATION_IDLE, OPERATION_PRINT)) {
            dispatchPrintResult(callback, PrintResult.notSubmitted(
                    -1004, "Printer setup or another print is already in progress"));
            return;
        }

        final PendingPrint pending = new PendingPrint(
                printSequence.incrementAndGet(), job, callback);
        // If the executor refuses the job, finishPendingPrint releases the slot and reports the
        // failure.
        if (!enqueuePendingPrint(pending)) {
            finishPendingPrint(pending, PrintResult.notSubmitted(
                    CLIENT_SERVICE_ERROR, "Printer client is closed"));
        }
    }

    /**
     * Idempotent: only the first call does anything. The teardown itself is posted to the main
     * thread, where binding state lives.
     */
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacks(serviceRebindRunnable);
                mainHandler.removeCallbacks(printerReconnectRunnable);
                ServiceConnection connection = activeConnection;
                activeConnection = null;
                // Raising the generation makes every callback from the old ServiceConnection fail
                // isCurrentBinding.
                bindingGeneration++;
                if (bound && connection != null) {
                    safeUnbind(connection);
                }
                bound = false;
                // Listeners are cleared before release, so state changes published during teardown
                // reach no one; print callbacks are still delivered through dispatchPrintResult.
                listeners.clear();
                try {
                    // Submitted directly instead of through enqueuePrinterTask, because that
                    // helper drops tasks once closed is set. Tasks queued earlier skip their
                    // bodies, so this one runs on a quiet executor.
                    printerExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                releaseRemoteService();
                            } finally {
                                // Shutdown comes after the release so earlier queued tasks drain
                                // before the thread ends.
                                printerExecutor.shutdown();
                            }
                        }
                    });
                } catch (RejectedExecutionException ignored) {
                    // If the executor already refuses work, it is shut down without the remote
                    // release.
                    printerExecutor.shutdown();
                }
            }
        });
    }

    /**
     * Runs on the main thread. It does nothing when closed or when a connection is already active,
     * so repeated triggers cannot create two bindings.
     */
    private void bindServiceOnMain() {
        if (closed.get() || activeConnection != null) {
            return;
        }
        // A missing permission publishes PERMISSION_REQUIRED and schedules no rebind; reconnect or
        // a later trigger has to retry.
        if (!hasBluetoothPermissions()) {
            publishState(new State(Phase.PERMISSION_REQUIRED, "",
                    "Bluetooth permission is required", 0));
            return;
        }

        mainHandler.removeCallbacks(serviceRebindRunnable);
        // The generation is captured by this connection's callbacks and by the attach task that
        // follows.
        final long generation = ++bindingGeneration;
        publishState(new State(Phase.SERVICE_CONNECTING, "",
                "Connecting to Bluetooth printer service", 0));

        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                // A connected callback from a superseded binding unbinds itself, so the stale
                // binding is released.
                if (!isCurrentBinding(generation, this)) {
                    safeUnbind(this);
                    return;
                }
                final ServiceConnection currentConnection = this;
                // The binder is handed to the executor, since all transport setup and remote calls
                // run there.
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        attachRemoteService(generation, currentConnection, binder);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                loseBinding(generation, this,
                        "Bluetooth printer service disconnected");
            }

            @Override
            public void onBindingDied(ComponentName name) {
                loseBinding(generation, this,
                        "Bluetooth printer service binding died");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                loseBinding(generation, this,
                        "Bluetooth printer service returned no binder");
            }
        };

        // Set before bindService so isCurrentBinding accepts this connection's callbacks.
        activeConnection = connection;
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        try {
            // A false return means the service was not found or refused; the state shows it and a
            // retry is scheduled in 2 seconds.
            bound = context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE);
            if (!bound) {
                activeConnection = null;
                publishState(new State(Phase.SERVICE_UNAVAILABLE, "",
                        "Bluetooth printer service is not installed",
                        CLIENT_SERVICE_ERROR));
                scheduleServiceRebind();
            }
        } catch (RuntimeException exception) {
            // Bind exceptions are handled like a refused bind, with the message added to the
            // detail.
            bound = false;
            activeConnection = null;
            publishState(new State(Phase.SERVICE_UNAVAILABLE, "",
                    "Bluetooth printer service bind failed: "
                            + safeMessage(exception),
                    CLIENT_SERVICE_ERROR));
            scheduleServiceRebind();
        }
    }

    /**
     * Runs on the executor. Builds the transport, links the death recipient, registers events,
     * publishes the fields and initializes the printer. Any failure posts loseBinding, which
     * unbinds and later clears these fields on the executor.
     */
    private void attachRemoteService(long generation,
            ServiceConnection connection, IBinder binder) {
        // The binding may have been lost or replaced while this task waited in the queue.
        if (closed.get() || !isCurrentBinding(generation, connection)) {
            return;
        }
        try {
            final PrinterTransport connectedPrinter = createPrinterTransport(binder);
            final IBinder.DeathRecipient deathRecipient;
            // Death is reported on a binder thread; it is posted to the main thread because
            // loseBinding changes binding state.
            deathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loseBinding(generation, connection,
                                    "Bluetooth printer service stopped");
                        }
                    });
                }
            };
            binder.linkToDeath(deathRecipient, 0);

            // Event tasks queued during registration run after this method on the single executor
            // thread, and by then serviceGeneration already equals generation, so they are not
            // dropped.
            connectedPrinter.registerCallback(createPrinterEvents(generation));
            // Fields are assigned before initializePrinter so a failure after this point still
            // lets clearRemoteService detach and unlink them.
            serviceBinder = binder;
            serviceDeathRecipient = deathRecipient;
            printer = connectedPrinter;
            serviceGeneration = generation;
            if (!connectedPrinter.initializePrinter()) {
                throw new RemoteException("Bluetooth printer initialization failed");
            }
            // A fresh initialize leaves nothing left over from earlier jobs in the buffer.
            bufferNeedsReset = false;
            Log.i(TAG, "BT_SERVICE_CONNECTED version=" + getServiceVersion());
            connectOrDiscover();
        } catch (Throwable throwable) {
            Log.e(TAG, "Unable to initialize Bluetooth printer service", throwable);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loseBinding(generation, connection,
                            "Bluetooth printer initialization failed: "
                                    + safeMessage(throwable));
                }
            });
        }
    }

    /**
     * Two steps: the engine descriptor chooses how to get the printer binder, then the printer
     * binder's own descriptor chooses the transport. For example, an engine with
     * YSDK_ENGINE_DESCRIPTOR that returns a legacy printer gives LegacyPrinterTransport with the
     * standalone flag false.
     */
    private PrinterTransport createPrinterTransport(IBinder binder)
            throws RemoteException {
        // Unknown descriptors throw, and attachRemoteService turns that into a lost binding and a
        // retry.
        String engineDescriptor = binder.getInterfaceDescriptor();
        Log.i(TAG, "BT_SERVICE_BINDER descriptor=" + engineDescriptor);
        IBinder printerBinder;
        if (MODERN_ENGINE_DESCRIPTOR.equals(engineDescriptor)) {
            DeviceServiceEngine engine = DeviceServiceEngine.Stub.asInterface(binder);
            IBluetoothPrinterService bluetoothPrinter = engine.getBluetoothPrinter();
            printerBinder = bluetoothPrinter == null ? null : bluetoothPrinter.asBinder();
        } else if (LEGACY_ENGINE_DESCRIPTOR.equals(engineDescriptor)) {
            // The legacy engine's printer getter is called through a hand-written transaction
            // instead of a generated proxy.
            printerBinder = getLegacyPrinterBinder(binder, engineDescriptor);
        } else if (YSDK_ENGINE_DESCRIPTOR.equals(engineDescriptor)) {
            com.dorvafen.yapi.engine.DeviceServiceEngine engine =
                    com.dorvafen.yapi.engine.DeviceServiceEngine.Stub
                            .asInterface(binder);
            com.dorvafen.yapi.device.bluetoothprinter
                    .IBluetoothPrinterService bluetoothPrinter =
                    engine.getBluetoothPrinter();
            printerBinder = bluetoothPrinter == null
                    ? null : bluetoothPrinter.asBinder();
        } else {
            throw new RemoteException("Unsupported printer service interface: "
                    + engineDescriptor);
        }
        // Covers both a null printer from the engine and a null binder read from the legacy reply.
        if (printerBinder == null) {
            throw new RemoteException("Bluetooth printer interface is unavailable");
        }
        String printerDescriptor = printerBinder.getInterfaceDescriptor();
        Log.i(TAG, "BT_PRINTER_BINDER descriptor=" + printerDescriptor);
        if (MODERN_PRINTER_DESCRIPTOR.equals(printerDescriptor)) {
            return new ModernPrinterTransport(
                    IBluetoothPrinterService.Stub.asInterface(printerBinder));
        }
        if (LEGACY_PRINTER_DESCRIPTOR.equals(printerDescriptor)) {
            // The standalone flag is true only for the legacy engine, which switches startPrint to
            // the hand-written transaction.
            return new LegacyPrinterTransport(
                    com.dorvafen.yapi.device.bluetoothprinter
                            .IBluetoothPrinterService.Stub.asInterface(printerBinder),
                    LEGACY_ENGINE_DESCRIPTOR.equals(engineDescriptor));
        }
        throw new RemoteException("Unsupported Bluetooth printer interface: "
                + printerDescriptor);
    }

    /**
     * Sends the first call transaction with only the interface token and reads back one strong
     * binder. The result can be null, which the caller checks.
     */
    private IBinder getLegacyPrinterBinder(IBinder binder, String descriptor)
            throws RemoteException {
        Parcel request = Parcel.obtain();
        Parcel response = Parcel.obtain();
        try {
            request.writeInterfaceToken(descriptor);
            boolean completed = binder.transact(
                    IBinder.FIRST_CALL_TRANSACTION, request, response, 0);
            if (!completed) {
                throw new RemoteException(
                        "Legacy printer service rejected getBluetoothPrinter");
            }
            // readException rethrows a remote exception before the binder is read.
            response.readException();
            return response.readStrongBinder();
        } finally {
            response.recycle();
            request.recycle();
        }
    }

    /**
     * Each event, arriving on a binder thread, is queued onto the executor and dropped there if
     * this service generation has since been replaced.
     */
    private PrinterEvents createPrinterEvents(final long generation) {
        return new PrinterEvents() {
            @Override
            public void onDeviceFound(final String name, final String address,
                    final boolean paired) {
                // The discovery attempt is captured when the event arrives, so a late event from
                // an older attempt fails the id check after queueing.
                final long discoveryAttemptId = activeDiscoveryAttemptId;
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == serviceGeneration) {
                            handleDiscoveredDevice(discoveryAttemptId, name, address, paired);
                        }
                    }
                });
            }

            @Override
            public void onDiscoveryFinished() {
                final long discoveryAttemptId = activeDiscoveryAttemptId;
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == serviceGeneration) {
                            handleDiscoveryFinished(discoveryAttemptId);
                        }
                    }
                });
            }

            @Override
            public void onConnectionStateChanged(final boolean connected,
                    final String name, final String address) {
                // Stamped before queueing, so a settle check already in the queue sees that the
                // link is still active.
                lastConnectionEventMs = SystemClock.elapsedRealtime();
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == serviceGeneration) {
                            handleConnectionState(connected, name, address);
                        }
                    }
                });
            }

            @Override
            public void onDataReceived(String data) {
                // Printer data strings are not used.
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                // A non-zero captured id makes handlePrinterError treat the error as a discovery
                // error.
                final long discoveryAttemptId = activeDiscoveryAttemptId;
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == serviceGeneration) {
                            handlePrinterError(
                                    errorCode, errorMessage, discoveryAttemptId);
                        }
                    }
                });
            }
        };
    }

    /**
     * Main decision path. Checks Bluetooth, the provisioning block and the saved address, then
     * verifies or replaces any existing connection, and finally connects the saved printer, a
     * single bonded one, or starts discovery. Does nothing while another attempt is in flight.
     */
    private void connectOrDiscover() {
        final PrinterTransport current = printer;
        if (closed.get() || current == null || isConnectionAttemptActive()) {
            return;
        }
        // Any pending connect timeout and automatic retry are cancelled first, because this run
        // decides the next step itself.
        cancelConnectionTimeout();
        mainHandler.removeCallbacks(printerReconnectRunnable);
        try {
            // Both the unavailable and the disabled case retry after 30 seconds without any user
            // action.
            if (!current.isBluetoothAvailable()) {
                publishState(new State(Phase.ERROR, "",
                        "Bluetooth is unavailable on this device",
                        1001));
                schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
                return;
            }
            if (!current.isBluetoothEnabled()) {
                publishState(new State(Phase.BLUETOOTH_DISABLED, "",
                        "Turn on Bluetooth to connect the receipt printer",
                        1002));
                schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
                return;
            }

            // The provisioning block publishes a waiting state and schedules no retry.
            if (preferences.getBoolean(PROVISIONING_REQUIRED, false)) {
                publishState(new State(Phase.DISCONNECTED, "",
                        "Power the intended V5 cradle, then tap Recheck",
                        1008));
                return;
            }

            String address = preferences.getString(SAVED_DEVICE_ADDRESS, "");
            String name = preferences.getString(SAVED_DEVICE_NAME, "");
            String addressText = safeText(address).trim();
            String nameText = safeText(name).trim();
            // A saved address that fails validation, such as the integrated printer's address, is
            // erased together with its name and then treated as no saved printer.
            if (!addressText.isEmpty() && !isSelectablePrinterAddress(addressText)) {
                Log.w(TAG, "Discarding prohibited or invalid configured printer address");
                preferences.edit()
                        .remove(SAVED_DEVICE_ADDRESS)
                        .remove(SAVED_DEVICE_NAME)
                        .apply();
                addressText = "";
                nameText = "";
            }
            // A bonded saved address is connected directly; an unbonded one is found through
            // vendor discovery first.
            boolean savedDeviceBonded = addressText.isEmpty()
                    ? false
                    : isBondedAddress(addressText);

            // An existing service-global connection is only accepted once it
            // matches the configured printer.
            if (current.isConnected()) {
                // Both getters turn failures into empty strings, which send the flow into the
                // reconnect branches below.
                String connectedName = safeConnectedDeviceName(current);
                String connectedAddress = safeConnectedDeviceAddress(current);
                // With nothing saved, any existing connection is dropped and the single-bonded or
                // discovery path follows.
                if (addressText.isEmpty()) {
                    Log.i(TAG,
                            "Disconnecting unprovisioned service-global printer connection");
                    beginDisconnect(new Runnable() {
                        @Override
                        public void run() {
                            connectSingleBondedV5OrWait();
                        }
                    }, "Disconnecting unprovisioned printer");
                } else if (connectedAddress.isEmpty()) {
                    // An empty connected address happens with the legacy transport, so its
                    // identity cannot be proven and the saved printer is reconnected after a
                    // disconnect.
                    Log.i(TAG,
                            "Reconnecting configured printer because legacy ABI hides its MAC");
                    // Captured into finals because the continuation runs later, after the
                    // disconnect has settled.
                    final String savedName = nameText;
                    final String savedAddress = addressText;
                    final boolean savedBonded = savedDeviceBonded;
                    beginDisconnect(new Runnable() {
                        @Override
                        public void run() {
                            connectConfiguredPrinter(
                                    savedName, savedAddress, savedBonded);
                        }
                    }, "Verifying configured printer identity");
                } else if (!matchesExpectedConnectedPrinter(
                        connectedName, connectedAddress,
                        nameText, addressText)) {
                    // Example: saved address A and connected address B both valid but different,
                    // so the connection is dropped and A is connected.
                    Log.w(TAG,
                            "Replacing service-global connection with configured printer");
                    final String savedName = nameText;
                    final String savedAddress = addressText;
                    final boolean savedBonded = savedDeviceBonded;
                    beginDisconnect(new Runnable() {
                        @Override
                        public void run() {
                            connectConfiguredPrinter(savedName, savedAddress, savedBonded);
                        }
                    }, "Replacing an unverified printer connection");
                } else {
                    // Connecting fields are set so acceptConnectedPrinter can fill in a missing
                    // name or address.
                    connectingName = nameText;
                    connectingAddress = addressText;
                    acceptConnectedPrinter(connectedName, connectedAddress);
                }
                return;
            }

            if (!addressText.isEmpty()) {
                connectConfiguredPrinter(nameText, addressText, savedDeviceBonded);
            } else {
                connectSingleBondedV5OrWait();
            }
        } catch (SecurityException exception) {
            // A permission loss publishes PERMISSION_REQUIRED and schedules no retry.
            publishState(new State(Phase.PERMISSION_REQUIRED, "",
                    "Bluetooth permission is required", 0));
        } catch (RemoteException exception) {
            // Remote failures reset the attempt state and retry after 5 seconds.
            handleRemoteFailure("Bluetooth printer check failed", exception);
        }
    }

    /**
     * Bonded saved printers are connected directly and marked as the saved device; unbonded ones
     * go through a discovery that targets their address.
     */
    private void connectConfiguredPrinter(String name, String address,
            boolean pairedDevice) {
        if (pairedDevice) {
            Log.i(TAG, "BT_CONNECT_SAVED transport=paired");
            startConnection(name, address, true);
        } else {
            Log.i(TAG, "BT_CONNECT_SAVED transport=vendor_discovery");
            startV5Discovery(name, address);
        }
    }

    /**
     * Uses the system's bonded list. Exactly one selectable bonded printer is connected, none
     * starts open discovery, and two or more publish code 1008 and wait for a recheck without
     * automatic retry.
     */
    private void connectSingleBondedV5OrWait() {
        Map<String, Candidate> pairedCandidates = bondedV5Printers();
        if (pairedCandidates.size() == 1) {
            Candidate candidate = pairedCandidates.values().iterator().next();
            Log.i(TAG, "BT_CONNECT_SINGLE_PAIRED candidate=1");
            // savedDevice is false here, so the printer is only saved after acceptConnectedPrinter
            // confirms it.
            startConnection(candidate.name, candidate.address, false);
        } else if (pairedCandidates.isEmpty()) {
            startV5Discovery("", "");
        } else {
            publishState(new State(Phase.DISCONNECTED, "",
                    "Multiple paired V5 printers found; remove extra pairings and tap Recheck",
                    1008));
        }
    }

    /**
     * Starts a new discovery attempt whose id tags events, the timeout and failures. Empty target
     * values mean open discovery.
     */
    private void startV5Discovery(String targetName, String targetAddress) {
        final PrinterTransport current = printer;
        if (closed.get() || current == null) {
            return;
        }
        String normalizedTarget = normalizeAddress(targetAddress);
        // An invalid saved target publishes ERROR 1009 and schedules no retry.
        if (!normalizedTarget.isEmpty() && !isSelectablePrinterAddress(normalizedTarget)) {
            publishState(new State(Phase.ERROR, safeText(targetName),
                    "Configured printer address is invalid",
                    1009));
            return;
        }
        // Clearing the previous session first zeroes its attempt id and cancels its timeout, so
        // its late events are ignored.
        clearDiscoverySession();
        // The sequence only grows, so ids are never reused and never zero once incremented.
        long attemptId = ++discoveryAttemptSequence;
        activeDiscoveryAttemptId = attemptId;
        discoveryTargetAddress = normalizedTarget;
        discoveryTargetName = safeText(targetName).trim();
        publishState(new State(Phase.DISCOVERING, discoveryTargetName,
                normalizedTarget.isEmpty()
                        ? "Searching for a V5 receipt printer"
                        : "Searching for the configured V5 receipt printer",
                0));
        Log.i(TAG, "BT_DISCOVERY_START attempt=" + attemptId
                + " mode=" + (normalizedTarget.isEmpty() ? "single" : "saved"));
        try {
            // A start refused by the service fails the attempt with code 1006; stopRemoteDiscovery
            // is false since nothing was started.
            if (!current.startDiscovery()) {
                failDiscovery(attemptId,
                        "Bluetooth printer discovery could not start",
                        1006, false);
            } else {
                // The timeout is armed only after the start succeeds.
                scheduleDiscoveryTimeout(attemptId);
            }
        } catch (SecurityException exception) {
            // The session is cleared only while this attempt is still the active one.
            if (attemptId == activeDiscoveryAttemptId) {
                clearDiscoverySession();
                publishState(new State(Phase.PERMISSION_REQUIRED, "",
                        "Bluetooth permission is required to find the receipt printer", 0));
            }
        } catch (RemoteException exception) {
            // Remote failures use CLIENT_SERVICE_ERROR, while other runtime failures below use
            // 1006.
            failDiscovery(attemptId,
                    "Bluetooth printer discovery failed: " + safeMessage(exception),
                    CLIENT_SERVICE_ERROR, false);
        } catch (RuntimeException exception) {
            failDiscovery(attemptId,
                    "Bluetooth printer discovery failed: " + safeMessage(exception),
                    1006, false);
        }
    }

    /**
     * Drops events from old attempts, events after discovery has left DISCOVERING, and devices
     * that fail the name or address rule; the rest are collected by address.
     */
    private void handleDiscoveredDevice(long attemptId, String name,
            String address, boolean paired) {
        if (attemptId == 0L || attemptId != activeDiscoveryAttemptId
                || state.phase != Phase.DISCOVERING) {
            return;
        }
        String deviceName = safeText(name).trim();
        String deviceAddress = normalizeAddress(address);
        if (!isSelectableV5Printer(deviceName, deviceAddress)) {
            Log.i(TAG, "BT_DISCOVERY_SKIP name="
                    + (deviceName.isEmpty() ? "unknown" : deviceName)
                    + " address="
                    + (deviceAddress.isEmpty() ? "unknown" : deviceAddress));
            return;
        }
        // A repeat report for an address keeps the first name seen.
        if (!discoveryCandidates.containsKey(deviceAddress)) {
            discoveryCandidates.put(deviceAddress,
                    new Candidate(deviceName, deviceAddress));
            Log.i(TAG, "BT_DISCOVERY_CANDIDATE attempt=" + attemptId
                    + " name=" + deviceName
                    + " address=" + deviceAddress
                    + " paired=" + paired
                    + " count=" + discoveryCandidates.size());
        }
    }

    /**
     * Decides from the collected candidates once the vendor reports the end of discovery.
     */
    private void handleDiscoveryFinished(long attemptId) {
        if (attemptId == 0L || attemptId != activeDiscoveryAttemptId
                || state.phase != Phase.DISCOVERING) {
            return;
        }
        // Target and candidates are copied before the session is cleared, so startConnection sees
        // no active discovery and does not call stopDiscovery again.
        String targetAddress = discoveryTargetAddress;
        String targetName = discoveryTargetName;
        Map<String, Candidate> candidates = new LinkedHashMap<>(discoveryCandidates);
        clearDiscoverySession();
        Log.i(TAG, "BT_DISCOVERY_FINISH attempt=" + attemptId
                + " mode=" + (targetAddress.isEmpty() ? "single" : "saved")
                + " candidates=" + candidates.size());

        // Targeted mode only accepts the saved address. Example: candidates A and B with target B
        // connects B as the saved device; without B it waits and retries in 30 seconds.
        if (!targetAddress.isEmpty()) {
            Candidate candidate = candidates.get(targetAddress);
            if (candidate != null) {
                Log.i(TAG, "BT_DISCOVERY_SELECT mode=saved address="
                        + candidate.address);
                startConnection(candidate.name, candidate.address, true);
            } else {
                publishState(new State(Phase.DISCONNECTED, targetName,
                        "Configured V5 printer was not found; check cradle power and tap Recheck",
                        1008));
                schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
            }
        } else if (candidates.size() == 1) {
            // Open mode with one candidate connects it as not yet saved.
            Candidate candidate = candidates.values().iterator().next();
            Log.i(TAG, "BT_DISCOVERY_SELECT mode=single address="
                    + candidate.address);
            startConnection(candidate.name, candidate.address, false);
        } else if (candidates.size() > 1) {
            // More than one candidate publishes code 1008 and schedules no retry, so the user has
            // to narrow it down and recheck.
            publishState(new State(Phase.DISCONNECTED, "",
                    "Multiple V5 printers found; power off other cradles and tap Recheck",
                    1008));
        } else {
            // No candidates publishes code 1008 and retries in 30 seconds.
            publishState(new State(Phase.DISCONNECTED, "",
                    "No V5 printer found; check cradle power and tap Recheck",
                    1008));
            schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
        }
    }

    /**
     * The timer fires on the main thread and queues the real check onto the executor, where
     * discovery state is owned.
     */
    private void scheduleDiscoveryTimeout(final long attemptId) {
        cancelDiscoveryTimeout();
        discoveryTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        // The attempt may have finished or been replaced while the timer waited.
                        if (attemptId != activeDiscoveryAttemptId
                                || state.phase != Phase.DISCOVERING) {
                            return;
                        }
                        failDiscovery(attemptId,
                                "Bluetooth printer discovery timed out",
                                1006, true);
                    }
                });
            }
        };
        // Stored in a field so cancelDiscoveryTimeout can remove exactly this runnable.
        mainHandler.postDelayed(discoveryTimeoutRunnable, DISCOVERY_TIMEOUT_MS);
    }

    /**
     * Ignores ids that are zero or no longer active, so a failure is reported once per attempt.
     */
    private void failDiscovery(long attemptId, String detail,
            int errorCode, boolean stopRemoteDiscovery) {
        if (attemptId == 0L || attemptId != activeDiscoveryAttemptId) {
            return;
        }
        String targetName = discoveryTargetName;
        clearDiscoverySession();
        // The target name is read before clearDiscoverySession empties it, so the error state
        // still names the printer being searched for.
        publishState(new State(Phase.ERROR, targetName, detail, errorCode));
        Log.w(TAG, "BT_DISCOVERY_ERROR attempt=" + attemptId
                + " code=" + errorCode + " detail=" + detail);
        // Only a timeout or a vendor error asks the service to stop; start failures have nothing
        // to stop.
        if (stopRemoteDiscovery) {
            stopDiscoveryQuietly();
        }
        schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
    }

    /**
     * Zeroing the id turns every queued event and timer of the old attempt into a no-op.
     */
    private void clearDiscoverySession() {
        activeDiscoveryAttemptId = 0L;
        cancelDiscoveryTimeout();
        discoveryCandidates.clear();
        discoveryTargetAddress = "";
        discoveryTargetName = "";
    }

    /**
     * Reads and clears the field before removing, so a second call finds nothing to cancel.
     */
    private void cancelDiscoveryTimeout() {
        Runnable runnable = discoveryTimeoutRunnable;
        discoveryTimeoutRunnable = null;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Starts a verified disconnect, then runs continuation once the link is down and quiet.
     * Without a transport the continuation runs at once.
     */
    private void beginDisconnect(Runnable continuation, String detail) {
        PrinterTransport current = printer;
        if (current == null) {
            if (continuation != null) {
                continuation.run();
            }
            return;
        }
        cancelConnectionTimeout();
        cancelDisconnectSettle();
        // Recorded before clearing, since clearDiscoverySession zeroes the id.
        boolean discoveryWasActive = activeDiscoveryAttemptId != 0L;
        clearDiscoverySession();
        // A new attempt id makes earlier connect timeouts and settle checks stale.
        long attemptId = ++connectionAttemptId;
        connectionIdentity++;
        // Replaces any previous continuation; only the latest disconnect request is continued.
        afterDisconnect = continuation;
        disconnectDeadlineMs = SystemClock.elapsedRealtime()
                + DISCONNECT_TIMEOUT_MS;
        // Stamping now makes the quiet window start at the disconnect request.
        lastConnectionEventMs = SystemClock.elapsedRealtime();
        // The current device name is kept, so the DISCONNECTING state still shows which printer is
        // being dropped.
        publishState(new State(Phase.DISCONNECTING, state.deviceName, detail, 0));

        // Require a quiet interval without connection callbacks before the
        // continuation runs.
        if (discoveryWasActive) {
            stopDiscoveryQuietly();
        }
        disconnectQuietly();
        scheduleDisconnectSettle(attemptId, DISCONNECT_SETTLE_MS);
    }

    /**
     * Cancels any earlier settle check first, so at most one is pending.
     */
    private void scheduleDisconnectSettle(final long attemptId, long delayMs) {
        cancelDisconnectSettle();
        disconnectSettleRunnable = new Runnable() {
            @Override
            public void run() {
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        settleDisconnectedTransport(attemptId);
                    }
                });
            }
        };
        mainHandler.postDelayed(disconnectSettleRunnable, delayMs);
    }

    /**
     * Example: disconnect at T gives a deadline of T+5000 and a first check at T+750. A callback
     * at T+600 leaves 150 ms of quiet, so the next check is 600 ms later. Past the deadline it
     * gives ERROR 1003 and retries in 5 seconds.
     */
    private void settleDisconnectedTransport(long attemptId) {
        // Stale checks from a superseded attempt, or after the phase has left DISCONNECTING, do
        // nothing.
        if (attemptId != connectionAttemptId
                || state.phase != Phase.DISCONNECTING) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now >= disconnectDeadlineMs) {
            cancelDisconnectSettle();
            afterDisconnect = null;
            publishState(new State(Phase.ERROR, state.deviceName,
                    "Previous printer connection did not close safely",
                    1003));
            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
            return;
        }
        // The wait is shortened by the quiet time already passed, so the check fires exactly when
        // the window ends.
        long quietElapsed = now - lastConnectionEventMs;
        if (quietElapsed < DISCONNECT_SETTLE_MS) {
            scheduleDisconnectSettle(attemptId, DISCONNECT_SETTLE_MS - quietElapsed);
            return;
        }

        PrinterTransport current = printer;
        try {
            // A missing transport counts as disconnected.
            if (current == null || !current.isConnected()) {
                // The continuation is taken and cleared before it runs, because it may start a new
                // disconnect that stores its own.
                Runnable continuation = afterDisconnect;
                afterDisconnect = null;
                cancelDisconnectSettle();
                if (continuation != null) {
                    continuation.run();
                } else {
                    publishState(new State(Phase.DISCONNECTED, "",
                            "Receipt printer disconnected", 1003));
                }
                return;
            }
        } catch (RemoteException exception) {
            // The continuation is dropped because the link state is unknown; handleRemoteFailure
            // takes over the retry.
            afterDisconnect = null;
            handleRemoteFailure(
                    "Unable to verify printer disconnection", exception);
            return;
        }
        // Still connected after a quiet window, so the check repeats until the link drops or the
        // deadline passes.
        scheduleDisconnectSettle(attemptId, DISCONNECT_SETTLE_MS);
    }

    private void cancelDisconnectSettle() {
        Runnable runnable = disconnectSettleRunnable;
        disconnectSettleRunnable = null;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Validates the address and rejects the integrated printer's name, then calls connectToDevice
     * and arms a 45-second timeout. The connection is accepted only when a matching connected
     * callback arrives.
     */
    private void startConnection(String name, String address,
            boolean savedDevice) {
        PrinterTransport current = printer;
        String deviceAddress = normalizeAddress(address);
        if (current == null) {
            return;
        }
        // An empty name passes this check; the V5 name rule is applied later when the connection
        // is accepted.
        if (!isSelectablePrinterAddress(deviceAddress)
                || INNER_PRINTER_NAME.equalsIgnoreCase(safeText(name).trim())) {
            clearDiscoverySession();
            publishState(new State(Phase.ERROR, safeText(name),
                    "Receipt printer address is invalid or prohibited",
                    1009));
            Log.w(TAG, "BT_CONNECT_REJECT address="
                    + (deviceAddress.isEmpty() ? "unknown" : deviceAddress));
            return;
        }
        // Any pending disconnect continuation is dropped, since this connect replaces it.
        cancelDisconnectSettle();
        afterDisconnect = null;
        boolean discoveryWasActive = activeDiscoveryAttemptId != 0L;
        clearDiscoverySession();
        // Only the attempt id changes here; connectionIdentity changes when the connection is
        // accepted.
        long attemptId = ++connectionAttemptId;
        connectingName = safeText(name).trim();
        connectingAddress = deviceAddress;
        connectingSavedDevice = savedDevice;
        publishState(new State(Phase.CONNECTING, connectingName,
                "Connecting to receipt printer", 0));

        if (discoveryWasActive) {
            stopDiscoveryQuietly();
        }
        Log.i(TAG, "BT_CONNECT_START attempt=" + attemptId
                + " name=" + (connectingName.isEmpty() ? "unknown" : connectingName)
                + " address=" + connectingAddress
                + " saved=" + savedDevice);
        try {
            // A false return means the service refused the request before any link attempt.
            if (!current.connectToDevice(connectingAddress)) {
                handleConnectionAttemptFailed(
                        "Printer rejected the connection request");
                return;
            }
            // The timeout carries this attempt id and is ignored once a newer attempt exists.
            scheduleConnectionTimeout(attemptId);
        } catch (SecurityException exception) {
            publishState(new State(Phase.PERMISSION_REQUIRED, "",
                    "Bluetooth connect permission is required", 0));
        } catch (RemoteException exception) {
            handleRemoteFailure("Bluetooth printer connection failed", exception);
        }
    }

    /**
     * Both branches publish DISCONNECTED 1004 and retry in 5 seconds; for the saved printer the
     * detail also says a retry follows.
     */
    private void handleConnectionAttemptFailed(String detail) {
        cancelConnectionTimeout();
        if (connectingSavedDevice) {
            publishState(new State(Phase.DISCONNECTED, connectingName,
                    detail + "; the configured printer will be retried",
                    1004));
            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
        } else {
            publishState(new State(Phase.DISCONNECTED, connectingName,
                    detail, 1004));
            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
        }
    }

    /**
     * Reacts by phase. A connected callback during DISCONNECTING restarts the quiet window. During
     * READY it is checked against the saved printer. During CONNECTING it is checked against the
     * attempt. A disconnect only matters while READY.
     */
    private void handleConnectionState(boolean connected, String name, String address) {
        if (connected) {
            if (state.phase == Phase.DISCONNECTING) {
                Log.i(TAG, "Ignoring connected callback while old connection is settling");
                // A connect arriving while the old link settles counts as activity, so the settle
                // check is rescheduled.
                scheduleDisconnectSettle(connectionAttemptId, DISCONNECT_SETTLE_MS);
                return;
            }
            if (state.isReady()) {
                String actualAddress = safeText(address).trim();
                // A non-empty address is required, so a legacy callback without an address never
                // counts as the same printer.
                boolean sameReadyPrinter = !actualAddress.isEmpty()
                        && matchesExpectedConnectedPrinter(name, actualAddress,
                        preferences.getString(SAVED_DEVICE_NAME, ""),
                        preferences.getString(SAVED_DEVICE_ADDRESS, ""));
                if (sameReadyPrinter) {
                    // Still the configured printer.
                    return;
                }
                Log.w(TAG,
                        "Failing closed on an unverified replacement connection callback");
                // A print already handed to startPrint may have been sent to the other device, so
                // it ends as UNKNOWN.
                if (activePrint != null && activePrint.startAttempted) {
                    completeActivePrint(PrintResult.unknown(
                            CLIENT_SERVICE_ERROR,
                            "Printer identity changed after the print request"));
                }
                final String savedName = preferences.getString(SAVED_DEVICE_NAME, "");
                final String savedAddress = preferences.getString(SAVED_DEVICE_ADDRESS, "");
                // With no saved address there is nothing to reconnect, so the link is dropped and
                // ERROR 1003 is published without a retry.
                if (safeText(savedAddress).trim().isEmpty()) {
                    connectionIdentity++;
                    disconnectQuietly();
                    publishState(new State(Phase.ERROR, safeText(name),
                            "Printer connection identity changed and could not be verified",
                            1003));
                } else {
                    beginDisconnect(new Runnable() {
                        @Override
                        public void run() {
                            startConnection(savedName, savedAddress, true);
                        }
                    }, "Printer identity changed; reconnecting the configured printer");
                }
                return;
            }
            // Any other phase means the connect was not requested by the current attempt.
            if (state.phase != Phase.CONNECTING) {
                Log.i(TAG, "Ignoring a stale Bluetooth printer connected callback");
                return;
            }
            // A connection that does not match the attempt is dropped, and the same target is then
            // tried again after the disconnect settles.
            if (!matchesActiveConnection(name, address)) {
                cancelConnectionTimeout();
                final String expectedName = connectingName;
                final String expectedAddress = connectingAddress;
                final boolean expectedSaved = connectingSavedDevice;
                beginDisconnect(new Runnable() {
                    @Override
                    public void run() {
                        startConnection(
                                expectedName, expectedAddress, expectedSaved);
                    }
                }, "Discarding an unverified printer connection");
                return;
            }
            cancelConnectionTimeout();
            acceptConnectedPrinter(name, address);
        } else {
            // During a disconnect, a disconnected callback is what the settle check waits for, so
            // it is rechecked.
            if (state.phase == Phase.DISCONNECTING) {
                scheduleDisconnectSettle(connectionAttemptId, DISCONNECT_SETTLE_MS);
                return;
            }
            // A disconnect before the connect completes is left to the 45-second connection
            // timeout.
            if (state.phase == Phase.CONNECTING) {
                Log.i(TAG, "Ignoring disconnect callback while explicit connection is pending");
                return;
            }
            if (!state.isReady()) {
                Log.i(TAG, "Ignoring a stale Bluetooth printer disconnect callback");
                return;
            }
            // Losing a READY link invalidates the attempt and the identity, so a later print
            // callback cannot be counted as success.
            cancelConnectionTimeout();
            connectionAttemptId++;
            connectionIdentity++;
            if (activePrint != null && activePrint.startAttempted) {
                completeActivePrint(PrintResult.unknown(
                        CLIENT_SERVICE_ERROR,
                        "Printer disconnected after the print request"));
            }
            publishState(new State(Phase.DISCONNECTED, safeText(name),
                    "Receipt printer disconnected",
                    1003));
            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
        }
    }

    /**
     * Final identity check before READY. Fills in a missing name or address from the attempt,
     * rejects non-V5 or integrated printers, persists the printer and clears the provisioning
     * block.
     */
    private void acceptConnectedPrinter(String name, String address) {
        cancelConnectionTimeout();
        cancelDisconnectSettle();
        afterDisconnect = null;
        mainHandler.removeCallbacks(printerReconnectRunnable);
        String confirmedName = safeText(name);
        String confirmedAddress = safeText(address);
        // Example: a legacy callback with a name but an empty address is completed with
        // connectingAddress, and that address is what gets saved.
        if (confirmedName.isEmpty()) {
            confirmedName = connectingName;
        }
        if (confirmedAddress.isEmpty()) {
            confirmedAddress = connectingAddress;
        }
        // A rejected device is disconnected with ERROR 1009 and no automatic retry.
        if (!isSelectableV5Printer(confirmedName, confirmedAddress)) {
            connectionAttemptId++;
            connectionIdentity++;
            connectingAddress = "";
            connectingName = "";
            connectingSavedDevice = false;
            disconnectQuietly();
            publishState(new State(Phase.ERROR, confirmedName,
                    "Connected device is not an allowed V5 receipt printer",
                    1009));
            Log.w(TAG, "BT_CONNECT_IDENTITY_REJECT name="
                    + (confirmedName.isEmpty() ? "unknown" : confirmedName)
                    + " address="
                    + (confirmedAddress.isEmpty() ? "unknown" : confirmedAddress));
            return;
        }
        // The name and address are saved together with the provisioning block cleared, so the next
        // connectOrDiscover connects this printer directly.
        if (!confirmedAddress.isEmpty()) {
            preferences.edit()
                    .putString(SAVED_DEVICE_ADDRESS, confirmedAddress)
                    .putString(SAVED_DEVICE_NAME, confirmedName)
                    .putBoolean(PROVISIONING_REQUIRED, false)
                    .apply();
        }
        connectingAddress = "";
        connectingName = "";
        connectingSavedDevice = false;
        // A new identity marks this as a new connection for print checks.
        connectionIdentity++;
        publishState(new State(Phase.READY, confirmedName, "Bluetooth receipt printer connected", 0));
        Log.i(TAG, "BT_PRINTER_READY name="
                + (confirmedName.isEmpty() ? "unknown" : confirmedName));
    }

    /**
     * Checks a connection against a saved printer. Addresses are compared when both are known;
     * otherwise the names have to match, or the saved name is empty, in which case any V5 name
     * passes.
     */
    private boolean matchesExpectedConnectedPrinter(String actualName,
            String actualAddress, String expectedName, String expectedAddress) {
        if (!looksLikeV5Printer(actualName) || INNER_PRINTER_NAME.equalsIgnoreCase(
                safeText(actualName).trim())) {
            return false;
        }
        String savedAddress = safeText(expectedAddress).trim();
        String callbackAddress = safeText(actualAddress).trim();
        // An address that is present but invalid, on either side, rejects the match outright.
        if ((!savedAddress.isEmpty() && !isSelectablePrinterAddress(savedAddress))
                || (!callbackAddress.isEmpty()
                && !isSelectablePrinterAddress(callbackAddress))) {
            return false;
        }
        // Comparison ignores case, so lower-case and upper-case forms of the same address match.
        if (!savedAddress.isEmpty() && !callbackAddress.isEmpty()) {
            return savedAddress.equalsIgnoreCase(callbackAddress);
        }
        String savedName = safeText(expectedName).trim();
        return savedName.isEmpty()
                || savedName.equalsIgnoreCase(safeText(actualName).trim());
    }

    /**
     * Checks a connected callback against the current attempt. An address in the callback has to
     * equal connectingAddress; without one the names are compared through matchesV5ConnectionName.
     */
    private boolean matchesActiveConnection(String actualName, String actualAddress) {
        if (!looksLikeV5Printer(actualName) || INNER_PRINTER_NAME.equalsIgnoreCase(
                safeText(actualName).trim())
                || !isSelectablePrinterAddress(connectingAddress)) {
            return false;
        }
        String callbackAddress = safeText(actualAddress).trim();
        if (!callbackAddress.isEmpty() && !isSelectablePrinterAddress(callbackAddress)) {
            return false;
        }
        if (!callbackAddress.isEmpty()) {
            return connectingAddress.equalsIgnoreCase(callbackAddress);
        }
        String expectedName = safeText(connectingName).trim();
        return matchesV5ConnectionName(expectedName, actualName);
    }

    /**
     * Routes a vendor error either to the discovery it belongs to or to the connection and print
     * state. Print errors end any started job as UNKNOWN.
     */
    private void handlePrinterError(int errorCode, String errorMessage,
            long eventDiscoveryAttemptId) {
        // An empty message is replaced, so every error detail names its code.
        String detail = safeText(errorMessage);
        if (detail.isEmpty()) {
            detail = "Bluetooth printer error " + errorCode;
        }
        Log.w(TAG, "BT_PRINTER_ERROR code=" + errorCode + " detail=" + detail);

        // A non-zero captured id marks a discovery-time error. It only acts on the live attempt;
        // stale ones are logged and dropped.
        if (eventDiscoveryAttemptId != 0L) {
            if (state.phase == Phase.DISCOVERING
                    && eventDiscoveryAttemptId == activeDiscoveryAttemptId) {
                // Code 1002 moves to BLUETOOTH_DISABLED with a 30-second retry; other discovery
                // errors fail the attempt and stop remote discovery.
                if (errorCode == 1002) {
                    clearDiscoverySession();
                    publishState(new State(Phase.BLUETOOTH_DISABLED, "",
                            detail, errorCode));
                    stopDiscoveryQuietly();
                    schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
                } else {
                    failDiscovery(eventDiscoveryAttemptId, detail, errorCode, true);
                }
            } else {
                Log.i(TAG, "Ignoring stale discovery error attempt="
                        + eventDiscoveryAttemptId);
            }
            return;
        }

        // After startPrint the printer may have taken the data, so the job ends as UNKNOWN and no
        // automatic retry is scheduled below.
        boolean maySpool = activePrint != null && activePrint.startAttempted;
        if (maySpool) {
            completeActivePrint(PrintResult.unknown(errorCode, detail));
        }
        // An error during a disconnect abandons that disconnect and its continuation.
        if (state.phase == Phase.DISCONNECTING) {
            connectionAttemptId++;
            cancelDisconnectSettle();
            afterDisconnect = null;
        }
        if (errorCode == 1002) {
            cancelConnectionTimeout();
            publishState(new State(Phase.BLUETOOTH_DISABLED, "", detail, errorCode));
            schedulePrinterReconnect(REDISCOVERY_DELAY_MS);
            return;
        }
        // An error during a connect aborts it: the timeout is cancelled, the attempt becomes
        // stale, and the link is dropped.
        if (state.phase == Phase.CONNECTING) {
            cancelConnectionTimeout();
            connectionAttemptId++;
            disconnectQuietly();
        }
        if (state.phase == Phase.CONNECTING && connectingSavedDevice) {
            publishState(new State(Phase.ERROR, state.deviceName, detail, errorCode));
            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
            return;
        }
        publishState(new State(Phase.ERROR, state.deviceName, detail, errorCode));
        // Example: code -1005 is inside -1000..-1999, so it is treated as a hardware condition and
        // no reconnect is scheduled; a code such as 5 schedules one in 5 seconds.
        if (!maySpool && !isPrinterHardwareResult(errorCode)) {
            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
        }
    }

    /**
     * Runs on the executor. Checks readiness, resets and initializes the vendor buffer, applies
     * config and density, buffers every operation, then calls startPrint and arms the timeout.
     * Failures before startPrint are NOT_SUBMITTED; failures after it are UNKNOWN.
     */
    private void submitPrint(final PendingPrint pending) {
        if (closed.get()) {
            finishPendingPrint(pending, PrintResult.notSubmitted(
                    CLIENT_SERVICE_ERROR, "Printer client is closed"));
            return;
        }
        // Only possible if a job reached the executor while another was still active.
        if (activePrint != null) {
            finishPendingPrint(pending, PrintResult.notSubmitted(
                    -1004, "Another receipt is still printing"));
            return;
        }
        PrinterTransport current = printer;
        if (current == null || !state.isReady()) {
            finishPendingPrint(pending, PrintResult.notSubmitted(
                    CLIENT_NOT_READY, "Bluetooth receipt printer is not ready"));
            return;
        }

        try {
            // A dropped link found here publishes DISCONNECTED and returns NOT_SUBMITTED with code
            // 1003, since nothing was sent.
            if (!current.isConnected()) {
                publishState(new State(Phase.DISCONNECTED, state.deviceName,
                        "Receipt printer disconnected",
                        1003));
                schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
                finishPendingPrint(pending, PrintResult.notSubmitted(
                        1003,
                        "Bluetooth receipt printer is disconnected"));
                return;
            }
            // A failed deInitialize is ignored here because initializePrinter below still has to
            // succeed before anything is buffered.
            if (bufferNeedsReset) {
                try {
                    // Clear partial vendor-buffered content.
                    current.deInitialize();
                } catch (RemoteException ignored) {
                    // Fail closed below when a fresh buffer cannot be
                    // established.
                }
            }
            if (!current.initializePrinter()) {
                throw new IllegalStateException("Printer initialization was rejected");
            }
            bufferNeedsReset = false;

            // Job options are passed to the vendor under its own config keys.
            Bundle config = new Bundle();
            config.putBoolean("COMPRESS_DATA_FLAG",
                    pending.job.compressed());
            config.putBoolean("is_cutpaper",
                    pending.job.cutPaper());
            current.setConfig(config);
            // A nonzero density result stops the job before any content is buffered.
            int densityResult = current.setPrinterDensity(
                    pending.job.density());
            if (densityResult != 0) {
                failBeforePrint(pending, densityResult,
                        "Unable to set printer density");
                return;
            }

            // Operations are appended in job order; any nonzero result stops the loop and marks
            // the buffer for reset.
            for (BluetoothPrintJob.Operation operation :
                    pending.job.operations()) {
                int buffered;
                if (operation instanceof BluetoothPrintJob.TextOperation) {
                    BluetoothPrintJob.TextOperation text =
                            (BluetoothPrintJob.TextOperation) operation;
                    buffered = current.appendText(
                            text.left, text.center, text.right,
                            text.size.vendorValue,
                            text.style.vendorValue);
                } else if (operation instanceof BluetoothPrintJob.ImageOperation) {
                    BluetoothPrintJob.ImageOperation image =
                            (BluetoothPrintJob.ImageOperation) operation;
                    buffered = current.appendImage(image.bitmap,
                            image.alignment.vendorValue);
                } else {
                    // Operation types other than text and image fail with -2, reported as an
                    // invalid parameter.
                    buffered = -2;
                }
                if (buffered != 0) {
                    bufferNeedsReset = true;
                    failBeforePrint(pending, buffered,
                            "Unable to buffer receipt content");
                    return;
                }
            }

            // The identity snapshot and activePrint are set before startPrint, so a failure during
            // the call is handled as an ambiguous active job.
            pending.connectionIdentity = connectionIdentity;
            activePrint = pending;
            // Set before the remote call; from here on, exceptions are reported as UNKNOWN.
            pending.startAttempted = true;
            int immediateResult;
            try {
                immediateResult = current.startPrint(new PrintCompletion() {
                    @Override
                    public void onPrintResult(final int result) {
                        // The completion arrives on a binder thread and is queued with the job id,
                        // so it is matched against activePrint on the executor.
                        enqueuePrinterTask(new Runnable() {
                            @Override
                            public void run() {
                                handlePrintCallback(pending.id, result);
                            }
                        });
                    }
                });
            } catch (Throwable throwable) {
                // A failure after the request was sent cannot prove whether
                // the printer queued the data.
                completeActivePrint(PrintResult.unknown(CLIENT_SERVICE_ERROR,
                        "Print request outcome is unknown: "
                                + safeMessage(throwable)));
                return;
            }
            Log.i(TAG, "BT_PRINT_ACCEPTED job=" + pending.id
                    + " code=" + immediateResult);

            // A nonzero immediate code undoes the active state and reports NOT_SUBMITTED, with the
            // buffer marked for reset.
            if (immediateResult != 0) {
                activePrint = null;
                pending.startAttempted = false;
                bufferNeedsReset = true;
                PrintResult result = PrintResult.notSubmitted(
                        immediateResult, printerResultText(immediateResult));
                publishPrintFailure(result);
                finishPendingPrint(pending, result);
            } else {
                // Zero means accepted; the result now comes from the callback or from the
                // 30-second timeout.
                schedulePrintTimeout(pending.id);
            }
        } catch (SecurityException exception) {
            // Losing permission forces a buffer reset and PERMISSION_REQUIRED; the job's
            // disposition depends on whether startPrint was reached.
            bufferNeedsReset = true;
            publishState(new State(Phase.PERMISSION_REQUIRED, "",
                    "Bluetooth permission is required", 0));
            if (pending.startAttempted) {
                completeActivePrint(PrintResult.unknown(
                        CLIENT_NOT_READY,
                        "Bluetooth permission was lost after the print request"));
            } else {
                finishPendingPrint(pending, PrintResult.notSubmitted(
                        CLIENT_NOT_READY, "Bluetooth permission is required"));
            }
        } catch (Throwable throwable) {
            bufferNeedsReset = true;
            // startPrint failures are caught above, so this is true only when a later step such as
            // logging or arming the timeout throws.
            boolean ambiguous = pending.startAttempted;
            PrintResult result = ambiguous
                    ? PrintResult.unknown(CLIENT_SERVICE_ERROR,
                    "Print request outcome is unknown: "
                            + safeMessage(throwable))
                    : PrintResult.notSubmitted(CLIENT_SERVICE_ERROR,
                    "Print setup failed: " + safeMessage(throwable));
            if (ambiguous) {
                completeActivePrint(result);
            } else {
                publishPrintFailure(result);
                finishPendingPrint(pending, result);
            }
        }
    }

    /**
     * Pre-start failure: the buffer is marked for reset and the code's text is added to the
     * detail. Example: -1002 gives "Unable to buffer receipt content: text buffering failed".
     */
    private void failBeforePrint(PendingPrint pending, int code, String detail) {
        bufferNeedsReset = true;
        PrintResult result = PrintResult.notSubmitted(code,
                detail + ": " + printerResultText(code));
        publishPrintFailure(result);
        finishPendingPrint(pending, result);
    }

    /**
     * Matches a print callback to the active job by id. Callbacks for a job that already timed out
     * or finished find no match and are ignored.
     */
    private void handlePrintCallback(int jobId, int result) {
        PendingPrint pending = activePrint;
        if (pending == null || pending.id != jobId) {
            Log.w(TAG, "Ignoring stale Bluetooth print callback job=" + jobId);
            return;
        }
        // A success code only counts if the same READY connection is still up; otherwise it ends
        // as UNKNOWN.
        if (result == 0 && !isSameReadyConnection(pending)) {
            completeActivePrint(PrintResult.unknown(CLIENT_SERVICE_ERROR,
                    "Print completed after printer connection identity changed"));
            return;
        }
        // Nonzero codes become SUBMITTED failures, since the printer itself answered.
        completeActivePrint(result == 0
                ? PrintResult.success(result, printerResultText(result))
                : PrintResult.submittedFailure(
                        result, printerResultText(result)));
    }

    /**
     * Single exit for an active job. Clearing activePrint first makes any later call return early,
     * so each job is reported once.
     */
    private void completeActivePrint(PrintResult result) {
        final PendingPrint pending = activePrint;
        if (pending == null) {
            return;
        }
        activePrint = null;
        // The slot is released only if a print holds it; releaseRemoteService resets it
        // separately.
        operationState.compareAndSet(OPERATION_PRINT, OPERATION_IDLE);
        cancelPrintTimeout();
        // Any non-success result may leave content behind, so the next print resets the buffer.
        bufferNeedsReset = result.outcome != PrintOutcome.SUCCESS;
        // Success is saved and moves the state back to READY; failures go through
        // publishPrintFailure.
        if (result.outcome == PrintOutcome.SUCCESS) {
            saveLastPrintResult(result);
            publishState(new State(Phase.READY, state.deviceName,
                    "Last receipt printed successfully", 0));
        }
        Log.i(TAG, "BT_PRINT_RESULT job=" + pending.id
                + " outcome=" + result.outcome
                + " disposition=" + result.disposition
                + " code=" + result.code);
        if (result.outcome != PrintOutcome.SUCCESS) {
            publishPrintFailure(result);
        }
        dispatchPrintResult(pending.callback, result);
    }

    /**
     * Reports a job that never became activePrint and releases the print slot if a print holds it.
     */
    private void finishPendingPrint(PendingPrint pending, PrintResult result) {
        operationState.compareAndSet(OPERATION_PRINT, OPERATION_IDLE);
        dispatchPrintResult(pending.callback, result);
    }

    /**
     * True only if state is READY, no teardown or new connection changed connectionIdentity since
     * the job started, and the transport still reports a connection; a remote failure counts as
     * false.
     */
    private boolean isSameReadyConnection(PendingPrint pending) {
        if (!state.isReady() || pending.connectionIdentity != connectionIdentity
                || printer == null) {
            return false;
        }
        try {
            return printer.isConnected();
        } catch (RemoteException exception) {
            return false;
        }
    }

    /**
     * Saves the failure so getLastPrintResult reports it, and moves the state to ERROR with the
     * print's code and detail.
     */
    private void publishPrintFailure(PrintResult result) {
        saveLastPrintResult(result);
        publishState(new State(Phase.ERROR, state.deviceName,
                result.detail, result.code));
        // A link that is still up is checked again and accepted back to READY; the job itself is
        // not retried.
        schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
    }

    /**
     * Armed once startPrint returns zero; the job id ties it to that job.
     */
    private void schedulePrintTimeout(final int jobId) {
        cancelPrintTimeout();
        printTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        PendingPrint pending = activePrint;
                        if (pending == null || pending.id != jobId) {
                            return;
                        }
                        // The timeout cannot prove the paper did not print, so the result is
                        // UNKNOWN.
                        completeActivePrint(PrintResult.unknown(
                                CLIENT_PRINT_TIMEOUT,
                                "Print callback timed out; do not automatically retry"));
                    }
                });
            }
        };
        mainHandler.postDelayed(printTimeoutRunnable, PRINT_TIMEOUT_MS);
    }

    private void cancelPrintTimeout() {
        Runnable runnable = printTimeoutRunnable;
        printTimeoutRunnable = null;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Armed after connectToDevice succeeds; ignored if the phase left CONNECTING or a newer
     * attempt exists.
     */
    private void scheduleConnectionTimeout(final long attemptId) {
        cancelConnectionTimeout();
        connectionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                enqueuePrinterTask(new Runnable() {
                    @Override
                    public void run() {
                        if (state.phase != Phase.CONNECTING
                                || attemptId != connectionAttemptId) {
                            return;
                        }
                        // The attempt is made stale before disconnecting, so callbacks for it are
                        // dropped.
                        connectionAttemptId++;
                        disconnectQuietly();
                        if (connectingSavedDevice) {
                            publishState(new State(Phase.DISCONNECTED, connectingName,
                                    "Configured printer connection timed out; it will be retried",
                                    1004));
                            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
                        } else {
                            publishState(new State(Phase.DISCONNECTED, connectingName,
                                    "Receipt printer connection timed out",
                                    1004));
                            schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
                        }
                    }
                });
            }
        };
        mainHandler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT_MS);
    }

    private void cancelConnectionTimeout() {
        Runnable runnable = connectionTimeoutRunnable;
        connectionTimeoutRunnable = null;
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Main-thread handler for a lost, dead or null binding. Stale reports are ignored; otherwise
     * the binding is released, the transport is cleared on the executor, and a rebind follows in 2
     * seconds.
     */
    private void loseBinding(long generation, ServiceConnection connection, String reason) {
        if (!isCurrentBinding(generation, connection)) {
            return;
        }
        // Invalidate notifications and death recipients immediately. Remote
        // transport ownership remains on the printer executor.
        bindingGeneration++;
        // Cleared before unbinding, so bindServiceOnMain can create a new connection at the next
        // rebind.
        activeConnection = null;
        if (bound) {
            safeUnbind(connection);
        }
        bound = false;
        enqueuePrinterTask(new Runnable() {
            @Override
            public void run() {
                clearRemoteService(reason);
            }
        });
        scheduleServiceRebind();
    }

    /**
     * Executor-side teardown after a binding loss. Invalidates attempts, ends a started print as
     * UNKNOWN, detaches the transport, and publishes SERVICE_CONNECTING with the reason.
     */
    private void clearRemoteService(String reason) {
        connectionAttemptId++;
        connectionIdentity++;
        cancelDisconnectSettle();
        afterDisconnect = null;
        clearDiscoverySession();
        // The print is completed while the transport still exists, before detachPrinterTransport
        // nulls it.
        if (activePrint != null && activePrint.startAttempted) {
            completeActivePrint(PrintResult.unknown(
                    CLIENT_SERVICE_ERROR,
                    "Printer service disconnected after the print request"));
        }
        detachPrinterTransport();
        unlinkDeathRecipient();
        // Zero never equals a binding generation, since bindingGeneration is incremented before
        // use, so every queued event from the old service is dropped.
        serviceGeneration = 0L;
        cancelConnectionTimeout();
        publishState(new State(Phase.SERVICE_CONNECTING, "", reason,
                CLIENT_SERVICE_ERROR));
    }

    /**
     * Final teardown for close. Unlike clearRemoteService it publishes no state, ends any active
     * print as UNKNOWN, and forces the operation slot back to IDLE.
     */
    private void releaseRemoteService() {
        connectionAttemptId++;
        connectionIdentity++;
        cancelDisconnectSettle();
        afterDisconnect = null;
        // Recorded before clearing, so remote discovery is stopped only if it was running.
        boolean discoveryWasActive = activeDiscoveryAttemptId != 0L;
        clearDiscoverySession();
        cancelConnectionTimeout();
        cancelPrintTimeout();
        if (discoveryWasActive) {
            stopDiscoveryQuietly();
        }
        detachPrinterTransport();
        unlinkDeathRecipient();
        serviceGeneration = 0L;
        if (activePrint != null) {
            completeActivePrint(PrintResult.unknown(
                    CLIENT_SERVICE_ERROR,
                    "Printer client closed after the print request"));
        }
        // Forced with set, not compareAndSet, so a slot held by print or maintenance is also
        // released.
        operationState.set(OPERATION_IDLE);
    }

    /**
     * Nulls printer first so nothing else uses the transport. Unregistering and deInitialize are
     * each tried even if the other fails.
     */
    private void detachPrinterTransport() {
        PrinterTransport current = printer;
        printer = null;
        if (current == null) {
            return;
        }
        try {
            current.unregisterCallback();
        } catch (RemoteException ignored) {
            // The final cleanup is still attempted below.
        }
        try {
            current.deInitialize();
        } catch (RemoteException ignored) {
            // Local teardown remains authoritative.
        }
    }

    /**
     * Clears the fields first, then unlinks; an already unlinked recipient is ignored.
     */
    private void unlinkDeathRecipient() {
        IBinder binder = serviceBinder;
        IBinder.DeathRecipient recipient = serviceDeathRecipient;
        serviceBinder = null;
        serviceDeathRecipient = null;
        if (binder != null && recipient != null) {
            try {
                binder.unlinkToDeath(recipient, 0);
            } catch (NoSuchElementException ignored) {
                // The recipient is no longer linked.
            }
        }
    }

    /**
     * Generic recovery after a remote call fails. The transport is kept, attempts and discovery
     * are reset, ERROR is published with CLIENT_SERVICE_ERROR, and a retry follows in 5 seconds.
     */
    private void handleRemoteFailure(String prefix, Throwable throwable) {
        Log.e(TAG, prefix, throwable);
        connectionAttemptId++;
        connectionIdentity++;
        cancelDisconnectSettle();
        afterDisconnect = null;
        clearDiscoverySession();
        cancelConnectionTimeout();
        publishState(new State(Phase.ERROR, state.deviceName,
                prefix + ": " + safeMessage(throwable), CLIENT_SERVICE_ERROR));
        schedulePrinterReconnect(PRINTER_RECONNECT_DELAY_MS);
    }

    /**
     * Best-effort stop. Remote and runtime exceptions are swallowed, because callers are already
     * moving to another state.
     */
    private void stopDiscoveryQuietly() {
        PrinterTransport current = printer;
        if (current == null) {
            return;
        }
        try {
            current.stopDiscovery();
        } catch (RemoteException | RuntimeException ignored) {
            // Best effort.
        }
    }

    /**
     * Best-effort disconnect; only RemoteException is swallowed here.
     */
    private void disconnectQuietly() {
        PrinterTransport current = printer;
        if (current == null) {
            return;
        }
        try {
            current.disconnect();
        } catch (RemoteException ignored) {
            // Best effort.
        }
    }

    /**
     * Scans the system's bonded devices for the address, ignoring case. An empty input or a
     * missing adapter returns false.
     */
    private boolean isBondedAddress(String expectedAddress) {
        String expected = safeText(expectedAddress).trim();
        if (expected.isEmpty()) {
            return false;
        }
        Set<BluetoothDevice> devices = bondedDevices();
        for (BluetoothDevice device : devices) {
            String actual = normalizeAddress(device.getAddress());
            if (expected.equalsIgnoreCase(actual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects bonded devices that pass isSelectableV5Printer, keyed by normalized address.
     * Devices whose name or address throws SecurityException are skipped one by one.
     */
    private Map<String, Candidate> bondedV5Printers() {
        Map<String, Candidate> candidates = new LinkedHashMap<>();
        Set<BluetoothDevice> devices = bondedDevices();
        for (BluetoothDevice device : devices) {
            String name;
            String address;
            try {
                name = safeText(device.getName()).trim();
                address = normalizeAddress(device.getAddress());
            } catch (SecurityException exception) {
                continue;
            }
            // A bonded device that fails the rule but carries the integrated printer's address or
            // name is logged and left out.
            if (isSelectableV5Printer(name, address)) {
                candidates.put(address, new Candidate(name, address));
            } else if (INNER_PRINTER_ADDRESS.equalsIgnoreCase(address)
                    || INNER_PRINTER_NAME.equalsIgnoreCase(name)) {
                Log.i(TAG, "BT_PAIRED_SKIP internal printer");
            }
        }
        return candidates;
    }

    /**
     * Returns an empty set when the system Bluetooth manager or adapter is missing or the
     * permission check throws, so callers just see no bonded devices.
     */
    private Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = null;
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            adapter = manager.getAdapter();
        }
        if (adapter == null) {
            return Collections.emptySet();
        }
        try {
            return adapter.getBondedDevices();
        } catch (SecurityException exception) {
            return Collections.emptySet();
        }
    }

    /**
     * Any failure, including a RemoteException, becomes an empty string, which callers treat as an
     * unknown identity.
     */
    private String safeConnectedDeviceName(PrinterTransport current) {
        try {
            return safeText(current.getConnectedDeviceName());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private String safeConnectedDeviceAddress(PrinterTransport current) {
        try {
            return safeText(current.getConnectedDeviceAddress());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Removes any pending rebind first, so there is at most one; nothing is scheduled after close.
     */
    private void scheduleServiceRebind() {
        mainHandler.removeCallbacks(serviceRebindRunnable);
        if (!closed.get()) {
            mainHandler.postDelayed(serviceRebindRunnable, SERVICE_REBIND_DELAY_MS);
        }
    }

    /**
     * Replaces any pending retry, so the most recent delay wins. Example: a 30-second retry
     * followed by a 5-second one runs after 5 seconds.
     */
    private void schedulePrinterReconnect(long delayMs) {
        mainHandler.removeCallbacks(printerReconnectRunnable);
        if (!closed.get()) {
            mainHandler.postDelayed(printerReconnectRunnable, delayMs);
        }
    }

    /**
     * A callback counts only if the client is open and both its generation and its connection
     * object are the current ones.
     */
    private boolean isCurrentBinding(long generation, ServiceConnection connection) {
        return !closed.get()
                && generation == bindingGeneration
                && connection == activeConnection;
    }

    private boolean isConnectionAttemptActive() {
        return state.phase == Phase.DISCOVERING
                || state.phase == Phase.DISCONNECTING
                || state.phase == Phase.CONNECTING;
    }

    /**
     * Checks closed twice: before submitting and again when the task runs, so tasks queued before
     * close skip their bodies. Returns false when closed or rejected.
     */
    private boolean enqueuePrinterTask(final Runnable task) {
        if (closed.get()) {
            return false;
        }
        try {
            printerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!closed.get()) {
                        task.run();
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Unlike enqueuePrinterTask, a job that reaches the executor after close still reports
     * NOT_SUBMITTED, so its callback is never lost.
     */
    private boolean enqueuePendingPrint(final PendingPrint pending) {
        if (closed.get()) {
            return false;
        }
        try {
            printerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (closed.get()) {
                        finishPendingPrint(pending, PrintResult.notSubmitted(
                                CLIENT_SERVICE_ERROR,
                                "Printer client is closed"));
                    } else {
                        submitPrint(pending);
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Unbinding an already released connection throws IllegalArgumentException, which is ignored.
     */
    private void safeUnbind(ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            // The binding is already gone.
        }
    }

    /**
     * Only Android 12 and later have the BLUETOOTH_CONNECT runtime permission; earlier versions
     * always return true here.
     */
    private boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void publishState(final State next) {
        // The field is set at once on the calling thread, so getState and the phase checks on the
        // executor see it before listeners do.
        state = next;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A state replaced before delivery is skipped. Example: READY published right
                // before ERROR means listeners may only see ERROR.
                if (state != next) {
                    return;
                }
                for (Listener listener : listeners) {
                    listener.onBluetoothPrinterStateChanged(next);
                }
            }
        });
    }

    /**
     * A null callback drops the result; otherwise it is delivered on the main thread.
     */
    private void dispatchPrintResult(final PrintCallback callback,
            final PrintResult result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPrintResult(result);
            }
        });
    }

    /**
     * Prefix test after trim, ignoring case; for example " v5-b-12" passes and "AV5" does not.
     */
    private static boolean looksLikeV5Printer(String name) {
        return name != null
                && name.trim().toUpperCase(Locale.ROOT).startsWith("V5");
    }

    /**
     * Equal names match. Otherwise the parts after the V5 prefixes are compared: "V5-B-1234" and
     * "V5-1234" both give "1234" and match, while names without a recognized prefix match only
     * when equal.
     */
    private static boolean matchesV5ConnectionName(String expected,
            String actual) {
        String expectedName = safeText(expected).trim()
                .toUpperCase(Locale.ROOT);
        String actualName = safeText(actual).trim().toUpperCase(Locale.ROOT);
        // An empty name on either side never matches, so an unnamed callback cannot pass on the
        // name check.
        if (expectedName.isEmpty() || actualName.isEmpty()) {
            return false;
        }
        if (expectedName.equals(actualName)) {
            return true;
        }
        String expectedIdentity = v5IdentitySuffix(expectedName);
        String actualIdentity = v5IdentitySuffix(actualName);
        return !expectedIdentity.isEmpty()
                && expectedIdentity.equals(actualIdentity);
    }

    /**
     * The longer "V5-B-" prefix is checked first, since "V5-" would also match it and leave "B-"
     * in the suffix.
     */
    private static String v5IdentitySuffix(String normalizedName) {
        if (normalizedName.startsWith("V5-B-")) {
            return normalizedName.substring("V5-B-".length());
        }
        if (normalizedName.startsWith("V5-")) {
            return normalizedName.substring("V5-".length());
        }
        return "";
    }

    /**
     * A device is selectable only if its name starts with V5, it is not the integrated printer's
     * name, and its address passes isSelectablePrinterAddress.
     */
    private static boolean isSelectableV5Printer(String name, String address) {
        return looksLikeV5Printer(name)
                && !INNER_PRINTER_NAME.equalsIgnoreCase(safeText(name).trim())
                && isSelectablePrinterAddress(address);
    }

    // Never select the device's integrated printer address, whatever name
    // is reported for it.
    private static boolean isSelectablePrinterAddress(String address) {
        // Normalization upper-cases the address before checkBluetoothAddress, which accepts only
        // the upper-case colon-separated form.
        String normalized = normalizeAddress(address);
        return !normalized.isEmpty()
                && !INNER_PRINTER_ADDRESS.equalsIgnoreCase(normalized)
                && BluetoothAdapter.checkBluetoothAddress(normalized);
    }

    /**
     * Trims and upper-cases. Null becomes an empty string, which every address check treats as
     * missing.
     */
    private static String normalizeAddress(String address) {
        return safeText(address).trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Inclusive band -1999..-1000; -2 and the client's -20001..-20003 fall outside it.
     */
    private static boolean isPrinterHardwareResult(int result) {
        return result <= -1000
                && result >= -1999;
    }

    /**
     * Rebuilds the saved result. A missing outcome or an unknown enum name gives null; a missing
     * disposition is derived, SUCCESS for success and UNKNOWN otherwise.
     */
    private PrintResult loadLastPrintResult() {
        String outcomeText = preferences.getString(LAST_PRINT_OUTCOME, "");
        if (outcomeText == null || outcomeText.isEmpty()) {
            return null;
        }
        try {
            PrintOutcome outcome = PrintOutcome.valueOf(outcomeText);
            String dispositionText = preferences.getString(
                    LAST_PRINT_DISPOSITION, "");
            PrintDisposition disposition;
            if (dispositionText == null || dispositionText.isEmpty()) {
                // Entries without a stored disposition derive it from the outcome.
                disposition = outcome == PrintOutcome.SUCCESS
                        ? PrintDisposition.SUCCESS
                        : PrintDisposition.UNKNOWN;
            } else {
                disposition = PrintDisposition.valueOf(dispositionText);
            }
            // A missing code defaults to CLIENT_SERVICE_ERROR.
            return new PrintResult(disposition,
                    preferences.getInt(LAST_PRINT_CODE, CLIENT_SERVICE_ERROR),
                    preferences.getString(LAST_PRINT_DETAIL, ""));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The in-memory value is updated first; apply writes the preferences asynchronously.
     */
    private void saveLastPrintResult(PrintResult result) {
        lastPrintResult = result;
        preferences.edit()
                .putString(LAST_PRINT_OUTCOME, result.outcome.name())
                .putString(LAST_PRINT_DISPOSITION, result.disposition.name())
                .putInt(LAST_PRINT_CODE, result.code)
                .putString(LAST_PRINT_DETAIL, result.detail)
                .apply();
    }

    /**
     * Text for vendor result codes; unlisted codes become "printer error" followed by the number.
     */
    private static String printerResultText(int result) {
        switch (result) {
            case 0:
                return "success";
            case -1001:
                return "print failed";
            case -1002:
                return "text buffering failed";
            case -1003:
                return "image buffering failed";
            case -1004:
                return "printer busy";
            case -1005:
                return "paper out";
            case -1009:
                return "previous print unfinished";
            case -1013:
                return "printer power too low";
            case -1007:
                return "printer fault";
            case -1008:
                return "printer too hot";
            case -1010:
                return "printer font unavailable";
            case -1011:
                return "printer out of memory";
            case -1012:
                return "printer unavailable";
            case -1014:
                return "printer image processing failed";
            case -2:
                return "invalid print parameter";
            default:
                return "printer error " + result;
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so a
     * detail is never empty.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty()
                ? throwable.getClass().getSimpleName()
                : message;
    }

    /**
     * Turns null into an empty string; every name, address and detail passes through it before
     * use.
     */
    private static String safeText(String value) {
        return value == null ? "" : value;
    }
}
