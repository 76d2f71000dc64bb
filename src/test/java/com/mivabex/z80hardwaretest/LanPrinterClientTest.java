/*
 * Checks LanPrinterClient without Android: Endpoint.parse must accept a dotted IPv4 address with
 * an optional port and refuse every other shape, and printing to a loopback port with no listener
 * must end in PrinterConnectException.
 */
package com.mivabex.z80hardwaretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

public class LanPrinterClientTest {

    @Test
    public void endpointTakesIpv4WithOptionalPortAndRefusesAnythingElse() {
        LanPrinterClient.Endpoint plain = LanPrinterClient.Endpoint.parse(" 192.168.001.020 ");
        assertEquals("192.168.1.20", plain.address);
        assertEquals(9100, plain.port);
        assertEquals(9101, LanPrinterClient.Endpoint.parse("10.0.0.5:9101").port);
        for (String bad : new String[] {null, " ", "printer.local", "1.2.3", "1.2.3.4.5",
                "256.1.1.1", "1.2.3.-4", "1..3.4", "1.2.3.4:", "1.2.3.4:0", "1.2.3.4:65536",
                "1.2.3.4:91a0", "1.2.3.4:80:81"}) {
            // Each rejected input is the assertion message, so a failure names the input that got
            // through.
            assertThrows(bad, IllegalArgumentException.class,
                    () -> LanPrinterClient.Endpoint.parse(bad));
        }
    }

    @Test
    public void aRefusedConnectionIsAConnectFailure() throws Exception {
        int closedPort;
        // Binding port 0 lets the system pick a free loopback port, and closing the socket before
        // printing leaves that port with no listener.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        assertThrows(LanPrinterClient.PrinterConnectException.class,
                () -> new LanPrinterClient().printRasterTestPage("127.0.0.1:" + closedPort));
    }
}
