/*
 * An upgrade moves through a fixed order of steps: the release JSON is fetched, its versionCode is
 * compared with the installed one, the APK is downloaded and checked against its SHA-256, the
 * running APK is copied for rollback, and a PackageInstaller session is written and committed. A
 * rollback skips straight to the session step with the kept copy. Two kinds of state are shared
 * through preferences: the pending record written just before a commit and the kept-previous
 * record written by keepInstalledApk. The busy flag stays set from the start of a job until an
 * early exit, a failure or the session's onFinished.
 */
package com.mivabex.z80hardwaretest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Upgrades Hoppy to the newest release the admin backend offers and rolls back to the build that
 * was installed before. Releases are handed to Android's PackageInstaller. Before an upgrade the
 * installed APK is copied to app storage, so it can be reinstalled by a rollback. Which install is
 * pending is recorded before the commit, because a successful install restarts the app;
 * reconcileInstalledVersion then reports the outcome. Messages reach the callback on the main
 * thread.
 */
public final class HoppyAppUpdateManager {
    /**
     * Each message is posted to the main looper by message(); with a null callback, messages are
     * silently dropped.
     */
    public interface Callback {
        void onMessage(String message);
    }

    private static final String TAG = "HoppyAppUpdate";
    private static final String LATEST_RELEASE_PATH = "/api/hoppy/releases/latest";
    private static final String PREFERENCES = "hoppy_app_update";
    private static final String KEY_PENDING_ACTION = "pending_action";
    private static final String KEY_PENDING_VERSION_CODE = "pending_version_code";
    private static final String KEY_PENDING_VERSION_NAME = "pending_version_name";
    private static final String KEY_PREVIOUS_VERSION_CODE = "previous_version_code";
    private static final String KEY_PREVIOUS_VERSION_NAME = "previous_version_name";
    private static final String ACTION_UPGRADE = "upgrade";
    private static final String ACTION_ROLLBACK = "rollback";
    private static final String RELEASE_DIRECTORY = "hoppy-releases";
    private static final String PREVIOUS_APK = "previous.apk";
    private static final String DOWNLOAD_APK = "download.apk";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /** One worker for the app: downloads and installs run one at a time. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * Used only to start the installer's confirmation screen; everything else goes through
     * appContext.
     */
    private final Activity activity;
    private final Context appContext;
    private final Callback callback;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by compareAndSet when a job starts and cleared on each early return, each failure and in
     * FinishCallback.onFinished, so it stays true while a committed session is still open.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public HoppyAppUpdateManager(Activity activity, Callback callback) {
        if (activity == null) throw new IllegalArgumentException("activity must not be null");
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.callback = callback;
        this.preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Compares the installed version with the install recorded before the last commit, reports
     * whether it took effect, and drops a kept APK that is now the installed version.
     */
    public void reconcileInstalledVersion() {
        long installed = installedVersionCode();
        // A kept APK whose version is now installed (for example after a rollback to 41 succeeded)
        // is no longer a rollback target, so the file and its record are removed.
        if (preferences.getLong(KEY_PREVIOUS_VERSION_CODE, -1L) == installed) {
            dropPrevious();
        }
        String action = preferences.getString(KEY_PENDING_ACTION, null);
        if (action == null) return;
        long target = preferences.getLong(KEY_PENDING_VERSION_CODE, -1L);
        String name = preferences.getString(KEY_PENDING_VERSION_NAME, "");
        // Cleared before the message is posted, so the outcome is reported once and not again on
        // the next start.
        clearPending();
        boolean upgrade = ACTION_UPGRADE.equals(action);
        // For example, a pending upgrade to 42 reports success when 42 is installed, and "did not
        // complete" when 41 is still installed.
        if (installed == target) {
            message(upgrade ? "Hoppy updated to version " + name
                    : "Hoppy rolled back to version " + name);
        } else {
            message(upgrade ? "Hoppy update to version " + name + " did not complete"
                    : "Hoppy rollback to version " + name + " did not complete");
        }
    }

    /** Fetches the newest release from the admin backend and installs it if it is newer. */
    public void upgradeToLatest() {
        // Refuses a second job while one is running, instead of queueing it behind the first.
        if (!busy.compareAndSet(false, true)) {
            message("A Hoppy update is already in progress");
            return;
        }
        // Read on the calling thread before the worker starts, so the job uses the URL configured
        // at the time of the request.
        String baseUrl = new HawkerEnvironmentStore(appContext).getConfiguration().adminBaseUrl;
        message("Checking for a Hoppy update…");
        WORKER.execute(() -> {
            try {
                JSONObject release = new JSONObject(new String(
                        readBytes(new URL(baseUrl + LATEST_RELEASE_PATH)), StandardCharsets.UTF_8));
                long versionCode = release.getLong("versionCode");
                String versionName = release.getString("versionName");
                long installed = installedVersionCode();
                // Only a strictly newer release installs: with release 41 and installed 41 the
                // method reports up to date and clears busy itself, since no session will finish.
                if (versionCode <= installed) {
                    message("Hoppy is up to date (version " + installedVersionName() + ")");
                    busy.set(false);
                    return;
                }
                File apk = new File(releaseDirectory(), DOWNLOAD_APK);
                // apkUrl is resolved against the base URL, so a relative path such as
                // "/files/app.apk" takes the base host, while an absolute URL replaces the base
                // entirely.
                download(new URL(new URL(baseUrl), release.getString("apkUrl")), apk,
                        release.getString("sha256"));
                // Runs after the checksum passed and before install, so the copy is the build that
                // is about to be replaced; a failed copy only loses the rollback.
                keepInstalledApk(installed);
                // On success busy is left set here; FinishCallback clears it once the installer
                // reports back.
                install(apk, ACTION_UPGRADE, versionCode, versionName);
            } catch (IOException | JSONException | RuntimeException e) {
                Log.w(TAG, "HOPPY_UPGRADE_FAILED", e);
                message("Hoppy update failed: " + e.getMessage());
                busy.set(false);
            }
        });
    }

    /** Reinstalls the APK kept from before the last upgrade. */
    public void rollbackToPrevious() {
        // Checked before taking busy, so a refused rollback never touches the flag.
        if (!isRollbackAvailable()) {
            message("No earlier Hoppy version to roll back to");
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            message("A Hoppy update is already in progress");
            return;
        }
        // Read on the calling thread; isRollbackAvailable has already required a code of 0 or
        // more.
        long versionCode = preferences.getLong(KEY_PREVIOUS_VERSION_CODE, -1L);
        String versionName = preferences.getString(KEY_PREVIOUS_VERSION_NAME, "");
        WORKER.execute(() -> {
            try {
                // The kept APK is not deleted after this install; reconcileInstalledVersion drops
                // it once the installed version matches it.
                install(new File(releaseDirectory(), PREVIOUS_APK), ACTION_ROLLBACK,
                        versionCode, versionName);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "HOPPY_ROLLBACK_FAILED", e);
                message("Hoppy rollback failed: " + e.getMessage());
                busy.set(false);
            }
        });
    }

    /** True when an APK of a version other than the installed one is kept. */
    public boolean isRollbackAvailable() {
        long previous = preferences.getLong(KEY_PREVIOUS_VERSION_CODE, -1L);
        return previous >= 0L
                && previous != installedVersionCode()
                && new File(releaseDirectory(), PREVIOUS_APK).isFile();
    }

    /** Writes the APK into a PackageInstaller session and commits it. Runs on the worker. */
    private void install(File apk, String action, long versionCode, String versionName)
            throws IOException {
        PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(appContext.getPackageName());
        // The session is told the exact byte count, matching the length passed to openWrite below.
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        boolean upgrade = ACTION_UPGRADE.equals(action);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("hoppy.apk", 0, apk.length())) {
                copy(in, out, null);
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out);
            }
            // Recorded before the commit, because a successful install restarts the app.
            preferences.edit()
                    .putString(KEY_PENDING_ACTION, action)
                    .putLong(KEY_PENDING_VERSION_CODE, versionCode)
                    .putString(KEY_PENDING_VERSION_NAME, versionName)
                    .commit();
            // Registered before the commit so onFinished cannot fire before it is listening; the
            // status receiver is registered here too and handed over to be unregistered when the
            // session ends.
            installer.registerSessionCallback(new FinishCallback(installer, sessionId, upgrade,
                    versionName, registerStatusReceiver(sessionId)), mainHandler);
            message((upgrade ? "Installing Hoppy version " : "Rolling Hoppy back to version ")
                    + versionName);
            // Returns at once; the outcome arrives later through the status broadcast and
            // FinishCallback.
            session.commit(statusIntent(sessionId).getIntentSender());
        } catch (IOException | RuntimeException e) {
            // Abandons the session and drops the pending record, then rethrows so the worker's
            // catch reports the failure and clears busy.
            installer.abandonSession(sessionId);
            clearPending();
            throw e;
        } finally {
            // The downloaded APK has been copied into the session, so it is deleted whether the
            // commit succeeded or not; a rollback's kept APK is left in place.
            if (upgrade) apk.delete();
        }
    }

    private PendingIntent statusIntent(int sessionId) {
        // Limited to this package, so only this app's receiver sees the status.
        Intent intent = new Intent(statusAction(sessionId)).setPackage(appContext.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The installer fills in the status extras, so the intent must be mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        // The session id is the request code, so each session gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier one with the same id.
        return PendingIntent.getBroadcast(appContext, sessionId, intent, flags);
    }

    /** Starts the system confirmation when the installer needs the user to approve. */
    private BroadcastReceiver registerStatusReceiver(int sessionId) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
                // Only the user-approval step is handled here; the final success or failure
                // arrives in FinishCallback.onFinished.
                if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm == null) return;
                try {
                    // Started from the activity passed to the constructor; a failure is logged and
                    // the session stays waiting.
                    activity.startActivity(confirm);
                } catch (RuntimeException e) {
                    Log.w(TAG, "HOPPY_INSTALL_CONFIRM_FAILED", e);
                }
            }
        };
        IntentFilter filter = new IntentFilter(statusAction(sessionId));
        // From Android 13 the receiver is registered as not exported; older versions take no
        // export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    private String statusAction(int sessionId) {
        // One action per session, e.g. session 7 gives "<package>.HOPPY_INSTALL_STATUS.7", so
        // receivers of different sessions never overlap.
        return appContext.getPackageName() + ".HOPPY_INSTALL_STATUS." + sessionId;
    }

    /** Reports how the session ended; a failed install leaves nothing pending. */
    private final class FinishCallback extends PackageInstaller.SessionCallback {
        private final PackageInstaller installer;
        private final int sessionId;
        private final boolean upgrade;
        private final String versionName;
        private final BroadcastReceiver statusReceiver;

        FinishCallback(PackageInstaller installer, int sessionId, boolean upgrade,
                       String versionName, BroadcastReceiver statusReceiver) {
            this.installer = installer;
            this.sessionId = sessionId;
            this.upgrade = upgrade;
            this.versionName = versionName;
            this.statusReceiver = statusReceiver;
        }

        @Override public void onCreated(int id) {}
        @Override public void onBadgingChanged(int id) {}
        @Override public void onActiveChanged(int id, boolean active) {}
        @Override public void onProgressChanged(int id, float progress) {}

        @Override
        public void onFinished(int id, boolean success) {
            // A registered session callback hears every session on the installer, so other session
            // ids are ignored.
            if (id != sessionId) return;
            installer.unregisterSessionCallback(this);
            try {
                appContext.unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
            // Runs on the main thread, because the callback was registered with mainHandler.
            busy.set(false);
            if (success) {
                message(upgrade ? "Hoppy version " + versionName + " installed"
                        : "Hoppy rolled back to version " + versionName);
            } else {
                // On failure the pending record is dropped, so the next reconcileInstalledVersion
                // reports nothing; on success it stays for reconcile to report after the restart.
                clearPending();
                message(upgrade ? "Hoppy update failed" : "Hoppy rollback failed");
            }
        }
    }

    /** Copies the installed APK so a rollback can reinstall it. Runs on the worker. */
    private void keepInstalledApk(long installedVersionCode) {
        File target = new File(releaseDirectory(), PREVIOUS_APK);
        // Written to a temporary file and renamed, so previous.apk is never left half-copied.
        File temporary = new File(releaseDirectory(), PREVIOUS_APK + ".tmp");
        // The path of the installed base APK, which is the file that gets copied.
        String sourceDir = appContext.getApplicationInfo().sourceDir;
        try (InputStream in = new FileInputStream(sourceDir);
             OutputStream out = new FileOutputStream(temporary)) {
            copy(in, out, null);
        } catch (IOException | RuntimeException e) {
            // The upgrade goes ahead; only the rollback to this version is lost.
            Log.w(TAG, "HOPPY_KEEP_INSTALLED_FAILED source=" + sourceDir, e);
            temporary.delete();
            dropPrevious();
            return;
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            // A failed rename also drops any older kept APK, so the kept file and its record never
            // disagree.
            dropPrevious();
            return;
        }
        // Saved only once the file is in place; the name comes from installedVersionName, so a
        // build without a versionName records its code, e.g. "41".
        preferences.edit()
                .putLong(KEY_PREVIOUS_VERSION_CODE, installedVersionCode)
                .putString(KEY_PREVIOUS_VERSION_NAME, installedVersionName())
                .commit();
    }

    /** GETs a small body, such as the release JSON. */
    private static byte[] readBytes(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copy(in, buffer, null);
            return buffer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** GETs a release APK into a file; its SHA-256 must match the one the release names. */
    private static void download(URL url, File file, String sha256) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            // The hash is computed while the bytes stream to the file, so the file is never read
            // twice.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            copy(in, out, digest);
            // hex gives lowercase digits and the comparison ignores case, so an uppercase digest
            // from the release also matches; a mismatch throws, and the catch below deletes the
            // file.
            if (!hex(digest.digest()).equalsIgnoreCase(sha256)) {
                throw new IOException("release checksum does not match");
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 algorithm is reported as an IOException, so callers handle one
            // exception type.
            file.delete();
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Sends the request; any status other than 200, e.g. 404, closes the connection and throws
        // "HTTP 404".
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out, MessageDigest digest)
            throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits; Formatter treats a negative byte as
        // unsigned, so -1 gives "ff" and 15 gives "0f".
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    private File releaseDirectory() {
        File directory = new File(appContext.getFilesDir(), RELEASE_DIRECTORY);
        // Created on demand on every call, so callers can assume the directory exists before they
        // use it.
        if (!directory.isDirectory()) directory.mkdirs();
        return directory;
    }

    private PackageInfo installedPackage() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields null, which installedVersionCode turns into -1.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private long installedVersionCode() {
        PackageInfo info = installedPackage();
        if (info == null) return -1L;
        // From Android 9 the long version code is read; older releases only offer the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** The installed versionName, or its versionCode when the build names none. */
    private String installedVersionName() {
        PackageInfo info = installedPackage();
        if (info != null && info.versionName != null && !info.versionName.isEmpty()) {
            return info.versionName;
        }
        return String.valueOf(installedVersionCode());
    }

    private void dropPrevious() {
        // The file and its record are removed together, so isRollbackAvailable never sees one
        // without the other.
        new File(releaseDirectory(), PREVIOUS_APK).delete();
        preferences.edit()
                .remove(KEY_PREVIOUS_VERSION_CODE)
                .remove(KEY_PREVIOUS_VERSION_NAME)
                .commit();
    }

    private void clearPending() {
        preferences.edit()
                .remove(KEY_PENDING_ACTION)
                .remove(KEY_PENDING_VERSION_CODE)
                .remove(KEY_PENDING_VERSION_NAME)
                .commit();
    }

    private void message(String text) {
        if (callback == null) return;
        // Posted to the main looper, so messages from the worker and from the main thread arrive
        // in the order they were posted.
        mainHandler.post(() -> callback.onMessage(text));
    }
}
