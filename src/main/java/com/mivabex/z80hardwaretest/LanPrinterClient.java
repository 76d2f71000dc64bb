package com.mivabex.z80hardwaretest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * Sends raw ESC/POS jobs to a generic LAN printer over TCP. Calls block and belong on a background
 * thread; an interrupt closes the connection.
 */
public final class LanPrinterClient {
    /**
     * The raw printing port of generic LAN receipt printers.
     */
    public static final int DEFAULT_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 5_000;

    /**
     * Nothing could have reached the printer: the connection was refused, unreachable or timed
     * out.
     */
    public static class PrinterConnectException extends IOException {
        public PrinterConnectException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The connection was made but sending failed or was interrupted, so part of the job may have
     * printed.
     */
    public static class PrinterWriteOutcomeUnknownException extends IOException {
        public PrinterWriteOutcomeUnknownException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * An IPv4 address with an optional ":port" (DEFAULT_PORT when absent). Parsing never looks up
     * a host name, so it is safe on the UI thread.
     */
    public static final class Endpoint {
        public final String address;
        public final int port;

        private Endpoint(String address, int port) {
            this.address = address;
            this.port = port;
        }

        /**
         * Throws IllegalArgumentException for a blank or malformed address or a port outside
         * 1..65535. The address is returned without leading zeros, e.g. "192.168.001.020" gives
         * "192.168.1.20".
         */
        public static Endpoint parse(String text) {
            String value = text == null ? "" : text.trim();
            if (value.isEmpty()) {
                throw new IllegalArgumentException("Printer address is required");
            }
            int port = DEFAULT_PORT;
            int colon = value.indexOf(':');
            String host = value;
            if (colon >= 0) {
                host = value.substring(0, colon);
                port = parseNumber(value.substring(colon + 1), 5);
                if (port < 1 || port > 65535) {
                    throw new IllegalArgumentException("Printer port is invalid");
                }
            }
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException("Printer address must be an IPv4 address");
            }
            StringBuilder address = new StringBuilder();
            for (String part : parts) {
                int octet = parseNumber(part, 3);
                if (octet > 255) {
                    throw new IllegalArgumentException("Printer address must be an IPv4 address");
                }
                if (address.length() > 0) {
                    address.append('.');
                }
                address.append(octet);
            }
            return new Endpoint(address.toString(), port);
        }

        private static int parseNumber(String digits, int maxLength) {
            if (digits.isEmpty() || digits.length() > maxLength) {
                throw new IllegalArgumentException("Printer address is invalid");
            }
            for (int i = 0; i < digits.length(); i++) {
                if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                    throw new IllegalArgumentException("Printer address is invalid");
                }
            }
            return Integer.parseInt(digits);
        }
    }

    public LanPrinterClient() {
    }

    /**
     * Prints EscPosRasterTestPage for the endpoint in printerIp. A malformed address throws
     * IllegalArgumentException before any connection is tried.
     */
    public void printRasterTestPage(String printerIp)
            throws PrinterConnectException, PrinterWriteOutcomeUnknownException {
        Endpoint endpoint = Endpoint.parse(printerIp);
        send(endpoint, EscPosRasterTestPage.buildJob(endpoint));
    }

    /**
     * Prints text, already laid out to the printer's columns, as a plain ESC/POS text job:
     * initialise, the text in UTF-8, three line feeds and a cut. A malformed address throws
     * IllegalArgumentException before any connection is tried.
     */
    public void printText(String printerIp, String text)
            throws PrinterConnectException, PrinterWriteOutcomeUnknownException {
        Endpoint endpoint = Endpoint.parse(printerIp);
        byte[] body = (text + "\n\n\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer job = ByteBuffer.allocate(body.length + 5);
        job.put((byte) 0x1b).put((byte) '@').put(body).put((byte) 0x1d).put((byte) 'V').put((byte) 0);
        ((Buffer) job).flip();
        send(endpoint, job);
    }

    private void send(Endpoint endpoint, ByteBuffer job)
            throws PrinterConnectException, PrinterWriteOutcomeUnknownException {
        SocketChannel channel;
        try {
            channel = SocketChannel.open();
        } catch (IOException error) {
            throw new PrinterConnectException("Unable to open a printer connection", error);
        }
        try {
            try {
                channel.socket().connect(
                        new InetSocketAddress(endpoint.address, endpoint.port), CONNECT_TIMEOUT_MS);
            } catch (IOException error) {
                throw new PrinterConnectException("Unable to connect to printer "
                        + endpoint.address + ":" + endpoint.port, error);
            }
            try {
                while (job.hasRemaining()) {
                    channel.write(job);
                }
                // Half-closing tells the printer the job is complete before the socket closes.
                channel.shutdownOutput();
            } catch (IOException error) {
                throw new PrinterWriteOutcomeUnknownException(
                        "Printer connection failed while sending", error);
            }
        } finally {
            try {
                channel.close();
            } catch (IOException ignored) {
                // Every byte was already handed to the connection.
            }
        }
    }
}
