/*
 * Binds the whole app to the YSDK device service, hands the engine and a copy of its device info
 * to listeners, and keeps rebinding after failures. It also creates the Bluetooth printer and
 * requests the Firebase messaging token at startup. Binding state is changed on the main thread:
 * bindYsdk reposts itself there, and binder death is posted there. Each bind attempt gets a new
 * generation number and its own ServiceConnection, so callbacks, timeouts and death notices from
 * an older attempt are ignored. disconnectCurrent bumps the generation, unbinds, notifies
 * listeners and schedules a rebind one second later; a bind still pending after five seconds is
 * torn down the same way.
 */
package com.mivabex.z80hardwaretest;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dorvafen.yapi.engine.DeviceServiceEngine;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Z80TestApplication extends Application {
    private static final String TAG = "Z80TestApplication";
    private static final String YSDK_PACKAGE = "com.dorvafen.ysdk";
    private static final String YSDK_ACTION = "com.dorvafen.ysdk.service";
    private static final long BIND_TIMEOUT_MS = 5_000L;
    private static final long REBIND_DELAY_MS = 1_000L;

    public interface Listener {
        void onYsdkConnected(DeviceServiceEngine service, Bundle deviceInfo);

        void onYsdkDisconnected(String reason);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners while they are being notified without
     * a ConcurrentModificationException.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Reusing one Runnable lets removeCallbacks cancel a pending rebind before a new one is
     * posted, so at most one is queued.
     */
    private final Runnable rebindRunnable = this::bindYsdk;

    /**
     * Volatile so reads from other threads see the latest value written on the main thread.
     */
    private volatile DeviceServiceEngine deviceService;
    private volatile Bundle deviceInfo = Bundle.EMPTY;
    private Z80BluetoothPrinter bluetoothPrinter;
    private boolean binding;
    private boolean bound;
    /**
     * Incremented on each bind attempt and each disconnect. A callback whose captured generation
     * differs from this value is stale.
     */
    private long connectionGeneration;
    private ServiceConnection activeConnection;
    private IBinder currentBinder;
    private IBinder.DeathRecipient currentDeathRecipient;
    private Runnable bindTimeoutRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLanguageManager.applyStored(this);
        bluetoothPrinter = new Z80BluetoothPrinter(this);
        // The token request runs independently of the YSDK bind. Only a successful, non-null token
        // is stored and used to refresh the push registration.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                new HoppyFcmTokenStore(this).updateToken(task.getResult());
                MerchantRuntimeService.refreshPushRegistration(this);
            } else {
                Log.w(TAG, "FCM initial token request failed");
            }
        });
        bindYsdk();
    }

    public DeviceServiceEngine getDeviceService() {
        return deviceService;
    }

    public Bundle getDeviceInfo() {
        // Returns a copy, so changes a caller makes to the returned Bundle do not alter the stored
        // one.
        return new Bundle(deviceInfo);
    }

    public Z80BluetoothPrinter getBluetoothPrinter() {
        return bluetoothPrinter;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void bindYsdk() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::bindYsdk);
            return;
        }
        // Returns early while an attempt is pending or a service is connected, so repeated calls
        // such as the rebind runnable never start parallel binds.
        if (binding || deviceService != null) {
            return;
        }
        // The new generation is captured by the connection's callbacks and compared later to
        // detect stale ones.
        long generation = ++connectionGeneration;
        ServiceConnection connection = createConnection(generation);
        activeConnection = connection;
        binding = true;

        Intent intent = new Intent(YSDK_ACTION).setPackage(YSDK_PACKAGE);
        boolean accepted;
        try {
            accepted = bindService(intent, connection, BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            binding = false;
            bound = false;
            activeConnection = null;
            scheduleRebind("YSDK bind failed: " + e.getMessage());
            return;
        }

        bound = accepted;
        if (!accepted) {
            binding = false;
            activeConnection = null;
            // A refused bind still registers the connection, so it is released before the retry.
            safeUnbind(connection);
            scheduleRebind("YSDK service was not found");
            return;
        }
        scheduleBindTimeout(generation, connection);
    }

    private ServiceConnection createConnection(long generation) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A callback for an older or replaced connection unbinds that connection and
                // leaves the current state untouched.
                if (!isCurrentConnection(generation, this)) {
                    safeUnbind(this);
                    Log.i(TAG, "Ignoring stale YSDK connection callback");
                    return;
                }
                cancelBindTimeout();
                // Now connected, so any queued rebind is dropped.
                mainHandler.removeCallbacks(rebindRunnable);
                binding = false;
                bound = true;
                currentBinder = service;
                DeviceServiceEngine engine = DeviceServiceEngine.Stub.asInterface(service);
                deviceService = engine;
                // Death is posted to the main handler so state changes stay on the main thread.
                // The captured binder lets handleDisconnect ignore a death notice from an earlier
                // binder.
                IBinder.DeathRecipient deathRecipient = () -> mainHandler.post(() ->
                        handleDisconnect(generation, service, "YSDK binder died"));
                currentDeathRecipient = deathRecipient;
                try {
                    service.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    // If the service has already died, the connection is torn down at once and
                    // listeners are not told it connected.
                    handleDisconnect(generation, service, "YSDK died while linking: " + e.getMessage());
                    return;
                }
                // Failing to read device info does not fail the connection; listeners then get an
                // empty Bundle.
                Bundle info = Bundle.EMPTY;
                try {
                    Bundle query = engine.getDevInfo();
                    if (query != null) {
                        info = new Bundle(query);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Unable to read YSDK device info", e);
                }
                deviceInfo = info;
                Log.i(TAG, "YSDK_CONNECTED component=" + name.flattenToShortString());
                for (Listener listener : listeners) {
                    listener.onYsdkConnected(engine, info);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // All three failure callbacks go through handleDisconnect, which unbinds and
                // schedules a rebind.
                handleDisconnect(generation, null, "YSDK service disconnected");
            }

            @Override
            public void onBindingDied(ComponentName name) {
                handleDisconnect(generation, null, "YSDK binding died");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                handleDisconnect(generation, null, "YSDK returned a null binding");
            }
        };
    }

    private boolean isCurrentConnection(long generation, ServiceConnection connection) {
        return generation == connectionGeneration && activeConnection == connection;
    }

    private void handleDisconnect(long generation, IBinder sourceBinder, String reason) {
        // Example: a callback captured generation 3, but disconnectCurrent has since made it 4, so
        // it is ignored. A null sourceBinder skips the binder check.
        if (generation != connectionGeneration || (sourceBinder != null && sourceBinder != currentBinder)) {
            Log.i(TAG, "Ignoring stale YSDK disconnect: " + reason);
            return;
        }
        disconnectCurrent(reason);
    }

    private void disconnectCurrent(String reason) {
        Log.w(TAG, reason);
        cancelBindTimeout();
        // Bumped before unbinding and notifying, so callbacks from this connection that arrive
        // later are treated as stale.
        connectionGeneration++;
        IBinder disconnectedBinder = currentBinder;
        IBinder.DeathRecipient recipient = currentDeathRecipient;
        currentBinder = null;
        currentDeathRecipient = null;
        // Unlinking is skipped when nothing was linked. NoSuchElementException covers a recipient
        // that is not registered.
        if (disconnectedBinder != null && recipient != null) {
            try {
                disconnectedBinder.unlinkToDeath(recipient, 0);
            } catch (NoSuchElementException ignored) {
                // The recipient was not linked.
            }
        }

        ServiceConnection connection = activeConnection;
        activeConnection = null;
        deviceService = null;
        deviceInfo = Bundle.EMPTY;
        binding = false;
        // Unbinds only when bindService had accepted this connection.
        if (bound && connection != null) {
            safeUnbind(connection);
        }
        bound = false;

        for (Listener listener : listeners) {
            listener.onYsdkDisconnected(reason);
        }
        // Every disconnect, including a bind timeout, leads to a retry after REBIND_DELAY_MS.
        scheduleRebind(reason);
    }

    private void scheduleBindTimeout(long generation, ServiceConnection connection) {
        cancelBindTimeout();
        bindTimeoutRunnable = () -> {
            // Checked again when the timeout fires: only the same attempt, still pending with no
            // service, is torn down.
            if (isCurrentConnection(generation, connection) && binding && deviceService == null) {
                disconnectCurrent("YSDK bind timed out");
            }
        };
        mainHandler.postDelayed(bindTimeoutRunnable, BIND_TIMEOUT_MS);
    }

    private void cancelBindTimeout() {
        if (bindTimeoutRunnable != null) {
            mainHandler.removeCallbacks(bindTimeoutRunnable);
            bindTimeoutRunnable = null;
        }
    }

    private void safeUnbind(ServiceConnection connection) {
        try {
            unbindService(connection);
        } catch (IllegalArgumentException ignored) {
            // The connection is not registered.
        }
    }

    private void scheduleRebind(String reason) {
        Log.i(TAG, "Scheduling YSDK rebind after: " + reason);
        // Removing before posting means several failures within the delay collapse into one retry,
        // one second after the latest failure.
        mainHandler.removeCallbacks(rebindRunnable);
        mainHandler.postDelayed(rebindRunnable, REBIND_DELAY_MS);
    }
}
