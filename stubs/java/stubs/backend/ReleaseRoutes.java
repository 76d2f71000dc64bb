/*
 * STAND-IN, not part of the app: the app releases of the backend stand-in (see BackendServer), for
 * HoppyAppUpdateManager. The newest release is the version in BackendState; its APK is built here
 * on request: a zip shaped like an APK whose manifest names the package and version.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ReleaseRoutes {
    static final String PREFIX = "/api/hoppy/releases/";
    static final String PACKAGE = "com.mivabex.z80hardwaretest";

    private ReleaseRoutes() {}

    static void register(BackendServer server) {
        server.admin.createContext(PREFIX, exchange -> {
            try {
                handle(server.state, exchange);
            } catch (JSONException e) {
                BackendServer.error(exchange, 500, "internal", e.getMessage());
            } finally {
                exchange.close();
            }
        });
    }

    private static void handle(BackendState state, HttpExchange exchange)
            throws IOException, JSONException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            BackendServer.error(exchange, 405, "method_not_allowed", "GET only");
            return;
        }
        long versionCode;
        String versionName;
        synchronized (state.lock) {
            versionCode = state.releaseVersionCode;
            versionName = state.releaseVersionName;
        }
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        byte[] apk = buildApk(versionCode, versionName);
        if (name.equals("latest")) {
            BackendServer.send(exchange, 200, new JSONObject()
                    .put("versionCode", versionCode)
                    .put("versionName", versionName)
                    .put("apkUrl", PREFIX + versionCode + ".apk")
                    .put("sha256", sha256(apk)));
        } else if (name.equals(versionCode + ".apk")) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        } else {
            BackendServer.error(exchange, 404, "release_not_found", "No release " + name);
        }
    }

    /** The same version always gives the same bytes, so the checksum holds between calls. */
    static byte[] buildApk(long versionCode, String versionName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
            manifest.setTime(0L);
            zip.putNextEntry(manifest);
            zip.write(("<manifest package=\"" + PACKAGE + "\" android:versionCode=\"" + versionCode
                    + "\" android:versionName=\"" + versionName + "\"/>\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
