/*
 * STAND-IN, not part of the app: the Bluetooth receipt printer (a V5 cradle) that the terminal's
 * vendor services drive, because no printer or vendor service can be had here. One nearby printer
 * can be found, paired with and connected to. Each job the app buffers (text lines at its font
 * size, style and alignment; images) is laid out on 384-dot paper and written as a PNG, with a
 * .txt of the same lines, to the printout folder (DeviceStandIns.printoutDir()); the outcome then
 * goes to the listener the app passed. Events and results arrive on the stand-in's own thread, as
 * from a binder thread.
 */
package stubs.device;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;

public final class PrinterStandIn {
    public static final String DEVICE_NAME = "V5-STANDIN-0001";
    public static final String DEVICE_ADDRESS = "DC:0D:30:5A:00:01";
    static final int PAPER_DOTS = 384;
    /** Columns per line for the vendor text sizes 0..3 (BluetoothPrintJob.FontSize). */
    private static final int[] COLUMNS = {42, 32, 24, 16};
    private static final int STYLE_BOLD = 1;
    private static final int STYLE_REVERSE = 2;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final AtomicInteger JOB_NUMBERS = new AtomicInteger();

    /** Events of one registered app callback, whichever vendor interface it came through. */
    interface Events {
        void deviceFound(String name, String address, boolean paired) throws Exception;

        void discoveryFinished() throws Exception;

        void connectionChanged(boolean connected, String name, String address) throws Exception;
    }

    /** One finished job: the laid-out text lines and the files written. */
    public static final class Printout {
        public final List<String> lines;
        public final File image;
        public final File text;
        public final boolean cutPaper;
        public final int density;

        Printout(List<String> lines, File image, File text, boolean cutPaper, int density) {
            this.lines = Collections.unmodifiableList(lines);
            this.image = image;
            this.text = text;
            this.cutPaper = cutPaper;
            this.density = density;
        }
    }

    private static final class Line {
        final String left;
        final String center;
        final String right;
        final int size;
        final int style;
        final int[] pixels;
        final int width;
        final int height;
        final int alignment;

        Line(String left, String center, String right, int size, int style) {
            this.left = left == null ? "" : left;
            this.center = center == null ? "" : center;
            this.right = right == null ? "" : right;
            this.size = size;
            this.style = style;
            this.pixels = null;
            this.width = 0;
            this.height = 0;
            this.alignment = 0;
        }

        Line(Bitmap image, int alignment) {
            this.left = "";
            this.center = "";
            this.right = "";
            this.size = 0;
            this.style = 0;
            this.width = image.getWidth();
            this.height = image.getHeight();
            // The pixels are copied now: the app may recycle its bitmap once the call returns.
            this.pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            this.alignment = alignment;
        }

        boolean isImage() {
            return pixels != null;
        }
    }

    private final File outputDir;
    private final ExecutorService serviceThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "standin-printer-service");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Object, Events> callbacks = new ConcurrentHashMap<>();
    private final List<Printout> printouts = Collections.synchronizedList(new ArrayList<>());

    private volatile boolean bluetoothEnabled = true;
    private volatile boolean connected;
    private final List<Line> buffer = new ArrayList<>();
    private boolean initialized;
    private boolean printing;
    private boolean cutPaper;
    private int density;

    PrinterStandIn(File outputDir) {
        this.outputDir = outputDir;
    }

    /** Jobs printed so far, oldest first. */
    public List<Printout> printouts() {
        synchronized (printouts) {
            return new ArrayList<>(printouts);
        }
    }

    /** Switches the terminal's Bluetooth radio; off drops the printer link. */
    public void setBluetoothEnabled(boolean enabled) {
        bluetoothEnabled = enabled;
        if (!enabled) {
            disconnect();
        }
    }

    void registerCallback(Object key, Events events) {
        if (key != null) {
            callbacks.put(key, events);
        }
    }

    void unregisterCallback(Object key) {
        if (key != null) {
            callbacks.remove(key);
        }
    }

    boolean isBluetoothAvailable() {
        return true;
    }

    boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    boolean startDiscovery() {
        if (!bluetoothEnabled) {
            return false;
        }
        post(events -> events.deviceFound(DEVICE_NAME, DEVICE_ADDRESS, false));
        post(Events::discoveryFinished);
        return true;
    }

    void stopDiscovery() {
        // Discovery reports the one nearby printer and finishes at once.
    }

    boolean connectToDevice(String address) {
        if (!bluetoothEnabled || address == null
                || !DEVICE_ADDRESS.equalsIgnoreCase(address.trim())) {
            return false;
        }
        connected = true;
        post(events -> events.connectionChanged(true, DEVICE_NAME, DEVICE_ADDRESS));
        return true;
    }

    void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        post(events -> events.connectionChanged(false, DEVICE_NAME, DEVICE_ADDRESS));
    }

    boolean isConnected() {
        return connected;
    }

    String connectedDeviceName() {
        return connected ? DEVICE_NAME : "";
    }

    String connectedDeviceAddress() {
        return connected ? DEVICE_ADDRESS : "";
    }

    synchronized boolean initializePrinter() {
        buffer.clear();
        initialized = true;
        return true;
    }

    synchronized boolean deInitialize() {
        buffer.clear();
        initialized = false;
        return true;
    }

    synchronized void setConfig(Bundle config) {
        // "COMPRESS_DATA_FLAG" only changes how data travels to the printer, not the printout.
        cutPaper = config != null && config.getBoolean("is_cutpaper", false);
    }

    synchronized int setPrinterDensity(int value) {
        density = value;
        return 0;
    }

    synchronized int appendText(String left, String center, String right, int size, int style) {
        if (!initialized || size < 0 || size >= COLUMNS.length) {
            return -1002;
        }
        buffer.add(new Line(left, center, right, size, style));
        return 0;
    }

    synchronized int appendImage(Bitmap image, int alignment) {
        if (!initialized || image == null || image.isRecycled()
                || image.getWidth() > PAPER_DOTS) {
            return -1003;
        }
        buffer.add(new Line(image, alignment));
        return 0;
    }

    /**
     * Returns at once: 0 when the job is taken, then result gets 0 once the printout is written or
     * -1001 when it could not be; -1012 with no printer link, -1004 while a job is printing.
     */
    synchronized int startPrint(IntConsumer result) {
        if (!connected) {
            return -1012;
        }
        if (printing) {
            return -1004;
        }
        if (!initialized) {
            return -1001;
        }
        final List<Line> job = new ArrayList<>(buffer);
        final boolean cut = cutPaper;
        final int jobDensity = density;
        buffer.clear();
        printing = true;
        serviceThread.execute(() -> {
            int code;
            try {
                printouts.add(write(job, cut, jobDensity));
                code = 0;
            } catch (IOException | RuntimeException error) {
                code = -1001;
            }
            synchronized (PrinterStandIn.this) {
                printing = false;
            }
            if (result != null) {
                result.accept(code);
            }
        });
        return 0;
    }

    private interface EventCall {
        void deliver(Events events) throws Exception;
    }

    private void post(EventCall call) {
        serviceThread.execute(() -> {
            for (Events events : callbacks.values()) {
                try {
                    call.deliver(events);
                } catch (Exception ignored) {
                    // A dead client callback is skipped, like a DeadObjectException.
                }
            }
        });
    }

    private Printout write(List<Line> job, boolean cut, int jobDensity) throws IOException {
        List<String> text = new ArrayList<>();
        for (Line line : job) {
            if (line.isImage()) {
                String[] alignments = {"LEFT", "CENTER", "RIGHT"};
                text.add("[image " + line.width + "x" + line.height + " "
                        + alignments[Math.max(0, Math.min(2, line.alignment))] + "]");
            } else {
                for (String row : rows(line)) {
                    text.add(row.replaceAll("\\s+$", ""));
                }
            }
        }
        BufferedImage page = render(job, cut);
        Files.createDirectories(outputDir.toPath());
        String name = String.format(Locale.ROOT, "bt-%d-%03d",
                System.currentTimeMillis(), JOB_NUMBERS.incrementAndGet());
        File image = new File(outputDir, name + ".png");
        File textFile = new File(outputDir, name + ".txt");
        if (!ImageIO.write(page, "png", image)) {
            throw new IOException("No PNG writer");
        }
        Files.write(textFile.toPath(), (String.join("\n", text) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return new Printout(text, image, textFile, cut, jobDensity);
    }

    /**
     * The line on the printer's character grid: centred text padded in, two columns pushed apart;
     * what is wider than the line runs on into the next row, as on the paper. A blank line is one
     * empty row.
     */
    private static List<String> rows(Line line) {
        int columns = COLUMNS[line.size];
        String value;
        if (!line.center.isEmpty()) {
            value = spaces(Math.max(0, (columns - line.center.length()) / 2)) + line.center;
        } else if (!line.right.isEmpty()) {
            int gap = Math.max(1, columns - line.left.length() - line.right.length());
            value = line.left + spaces(gap) + line.right;
        } else {
            value = line.left;
        }
        List<String> rows = new ArrayList<>();
        for (int start = 0; start < value.length(); start += columns) {
            rows.add(value.substring(start, Math.min(value.length(), start + columns)));
        }
        if (rows.isEmpty()) {
            rows.add("");
        }
        return rows;
    }

    private static String spaces(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }

    private static BufferedImage render(List<Line> job, boolean cut) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D measure = probe.createGraphics();
        int height = 0;
        for (Line line : job) {
            height += line.isImage() ? line.height
                    : rows(line).size() * measure.getFontMetrics(fontFor(measure, line)).getHeight();
        }
        measure.dispose();
        height += cut ? 16 : 0;
        BufferedImage page = new BufferedImage(PAPER_DOTS, Math.max(1, height),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, PAPER_DOTS, page.getHeight());
        int top = 0;
        for (Line line : job) {
            if (line.isImage()) {
                int left = line.alignment == ALIGN_CENTER ? (PAPER_DOTS - line.width) / 2
                        : line.alignment == ALIGN_RIGHT ? PAPER_DOTS - line.width : 0;
                for (int y = 0; y < line.height; y++) {
                    for (int x = 0; x < line.width; x++) {
                        page.setRGB(left + x, top + y, thermal(line.pixels[y * line.width + x]));
                    }
                }
                top += line.height;
                continue;
            }
            g.setFont(fontFor(g, line));
            FontMetrics metrics = g.getFontMetrics();
            float advance = PAPER_DOTS / (float) COLUMNS[line.size];
            boolean reverse = line.style == STYLE_REVERSE;
            for (String row : rows(line)) {
                if (reverse) {
                    g.setColor(Color.BLACK);
                    g.fillRect(0, top, PAPER_DOTS, metrics.getHeight());
                }
                g.setColor(reverse ? Color.WHITE : Color.BLACK);
                for (int i = 0; i < row.length(); i++) {
                    g.drawString(String.valueOf(row.charAt(i)), Math.round(i * advance),
                            top + metrics.getAscent());
                }
                top += metrics.getHeight();
            }
        }
        if (cut) {
            g.setColor(Color.BLACK);
            for (int x = 0; x < PAPER_DOTS; x += 8) {
                g.drawLine(x, top + 8, x + 3, top + 8);
            }
        }
        g.dispose();
        return page;
    }

    /** A monospaced font scaled so that the size's column count fills the paper width. */
    private static Font fontFor(Graphics2D g, Line line) {
        int style = line.style == STYLE_BOLD || line.style == STYLE_REVERSE ? Font.BOLD : Font.PLAIN;
        Font base = new Font(Font.MONOSPACED, style, 20);
        float advance = g.getFontMetrics(base).charWidth('M');
        float target = PAPER_DOTS / (float) COLUMNS[line.size];
        return base.deriveFont(20f * target / advance);
    }

    /** Thermal paper prints dark pixels black and everything else, transparent too, white. */
    private static int thermal(int argb) {
        int alpha = (argb >>> 24) & 0xff;
        int luminance = (((argb >> 16) & 0xff) * 299 + ((argb >> 8) & 0xff) * 587
                + (argb & 0xff) * 114) / 1000;
        return alpha >= 128 && luminance < 128 ? 0x000000 : 0xffffff;
    }
}
