/*
 * STAND-IN, not part of the app: a small backend for the stall terminal, run on loopback with the
 * JDK's com.sun.net.httpserver because the real backend cannot be had here. The admin API (and the
 * runtime feeds) listen on 127.0.0.1:4173 (http://admin.localhost:4173 with the hosts file in
 * stubs/hosts), the PayNow API on 127.0.0.1:3001, the LOCAL environment's addresses.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final int ADMIN_PORT = 4173;
    public static final int PAYNOW_PORT = 3001;

    public final HttpServer admin;
    public final HttpServer payNow;
    public final BackendState state = new BackendState();

    private BackendServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        admin = HttpServer.create(new InetSocketAddress(loopback, ADMIN_PORT), 0);
        try {
            payNow = HttpServer.create(new InetSocketAddress(loopback, PAYNOW_PORT), 0);
        } catch (IOException e) {
            admin.stop(0);
            throw e;
        }
        admin.setExecutor(Executors.newFixedThreadPool(4));
        payNow.setExecutor(Executors.newFixedThreadPool(2));
        AdminRoutes.register(this);
        RuntimeRoutes.register(this);
        PayNowRoutes.register(this);
        ReleaseRoutes.register(this);
    }

    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.admin.start();
        server.payNow.start();
        return server;
    }

    public void stop() {
        admin.stop(0);
        payNow.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in on 127.0.0.1:" + ADMIN_PORT + " and 127.0.0.1:" + PAYNOW_PORT);
    }

    /** The request body as JSON; an empty body is an empty object. */
    public static JSONObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            String body = buffer.toString(StandardCharsets.UTF_8).trim();
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new IOException("bad JSON body", e);
        }
    }

    public static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Errors are {"error": code, "message": text}; retry-after travels as the Retry-After header. */
    public static void error(HttpExchange exchange, int status, String code, String message)
            throws IOException {
        try {
            send(exchange, status, new JSONObject().put("error", code).put("message", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
