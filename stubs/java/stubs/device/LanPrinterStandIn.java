/*
 * STAND-IN, not part of the app: a generic LAN receipt printer, because none can be had here. It
 * listens for raw print jobs on a loopback TCP port and saves each connection's bytes, as
 * received, to the printout folder (DeviceStandIns.printoutDir()) as lan-*.escpos. The app reaches
 * it through its printer setting, e.g. "127.0.0.1:" + port().
 */
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class LanPrinterStandIn implements AutoCloseable {
    private static final AtomicInteger JOB_NUMBERS = new AtomicInteger();

    private final ServerSocket server;
    private final File outputDir;
    private final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    private LanPrinterStandIn(ServerSocket server, File outputDir) {
        this.server = server;
        this.outputDir = outputDir;
    }

    /** Listens on a free loopback port until stop(). */
    public static LanPrinterStandIn start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        LanPrinterStandIn printer = new LanPrinterStandIn(server, DeviceStandIns.printoutDir());
        Thread thread = new Thread(printer::acceptJobs, "standin-lan-printer");
        thread.setDaemon(true);
        thread.start();
        return printer;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The printer setting that reaches this printer. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The bytes of the next job received, or null when none arrives in time. */
    public byte[] awaitJob(long timeoutMs) throws InterruptedException {
        return jobs.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void acceptJobs() {
        while (!server.isClosed()) {
            try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                in.transferTo(received);
                byte[] job = received.toByteArray();
                if (job.length == 0) {
                    continue;
                }
                Files.createDirectories(outputDir.toPath());
                Files.write(new File(outputDir, String.format(Locale.ROOT, "lan-%d-%03d.escpos",
                        System.currentTimeMillis(), JOB_NUMBERS.incrementAndGet())).toPath(), job);
                jobs.add(job);
            } catch (IOException closedOrBroken) {
                // stop() closes the socket; a broken connection leaves no job.
            }
        }
    }
}
