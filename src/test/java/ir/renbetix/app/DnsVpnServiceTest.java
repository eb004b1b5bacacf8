/*
 * Robolectric tests drive DnsVpnService end to end: starting it with and without VPN consent,
 * pushing a hand-built IPv4/UDP DNS query through the shadowed TUN and checking the reply packet,
 * and summarizing real answers from the local test server. Helpers build the start intent, start
 * the service and drain the main looper so posted statuses reach lastStatus, and encode queries in
 * wire format. Tests that leave a tunnel up end it themselves through onDestroy or onRevoke.
 */
package ir.renbetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.vpn.DnsAnswers;

import device.ShadowTunBuilder;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

/** Needs the test DNS server, src/test/dnsmasq.conf, on 127.0.0.1:53. */
@RunWith(RobolectricTestRunner.class)
public class DnsVpnServiceTest {

    /**
     * Builds a start intent whose server list extra holds the given addresses; with no arguments
     * it carries an empty list rather than no extra.
     */
    private static Intent withServers(String... servers) {
        return new Intent().putStringArrayListExtra(DnsVpnService.EXTRA_DNS_SERVERS, new ArrayList<>(List.of(servers)));
    }

    private static ServiceController<DnsVpnService> start(boolean consent) {
        if (consent) ShadowVpnService.setPrepareResult(null);
        ServiceController<DnsVpnService> controller =
                Robolectric.buildService(DnsVpnService.class, withServers("127.0.0.1")).create().startCommand(0, 1);
        // Runs the status tasks posted during start, so lastStatus is only read after this.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Encodes a DNS query in wire format: the name goes out as length-prefixed labels, so "a.b"
     * becomes 1 'a' 1 'b'.
     */
    private static byte[] query(String name, int type) {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        // Header: id 0x1234, flags byte 1 sets recursion desired, one question, no other records.
        query.writeBytes(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            query.write(label.length());
            query.writeBytes(label.getBytes());
        }
        // The first zero ends the name; the type fills only the low byte, so it must be below 256,
        // and class is 1 (IN).
        query.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
        return query.toByteArray();
    }

    /**
     * Checks the foreground notification, its single channel and its tap target, then that a
     * second start with an empty server list keeps the same tunnel descriptor and the first
     * servers.
     */
    @Test
    public void tunnelGoesForegroundAndASecondStartKeepsIt() {
        ServiceController<DnsVpnService> controller = start(true);
        DnsVpnService service = controller.get();
        ParcelFileDescriptor tun = service.tunInterface;
        assertEquals("connected", DnsVpnService.lastStatus);
        assertTrue(service.running.get() && DnsVpnService.tunnelActive);
        ShadowService shadow = shadowOf(service);
        assertEquals(DnsVpnService.NOTIFICATION_ID, shadow.getLastForegroundNotificationId());
        assertEquals(1, shadowOf(service.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        Notification note = shadow.getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
        // Start id 2 with no servers; the assertions below require the running tunnel and server
        // list to stay as they were.
        controller.withIntent(withServers()).startCommand(0, 2);
        assertSame(tun, service.tunInterface);
        assertEquals(List.of("127.0.0.1"), service.dnsServers);
        service.onDestroy();
    }

    /**
     * Without consent establish yields no descriptor, so the service posts "error" and stops
     * itself.
     */
    @Test
    public void withoutConsentTheTunnelEndsInError() {
        DnsVpnService service = start(false).get();
        assertNull(service.tunInterface);
        assertEquals("error", DnsVpnService.lastStatus);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void queriesEnteringTheTunAreAnsweredByTheServer() throws Exception {
        DnsVpnService service = start(true).get();
        byte[] dns = query("a.renbetix.test", 1);
        // 0x45 is IPv4 with a 20-byte header and 17 is UDP, so the UDP header sits at 20 and the
        // DNS payload at 28; total length and checksum stay zero, as TunReader reads neither.
        byte[] packet = new byte[28 + dns.length];
        packet[0] = 0x45;
        packet[9] = 17;
        System.arraycopy(new byte[] {10, 66, 66, 1, 127, 0, 0, 1, (byte) 0x9C, 0x40, 0, 53}, 0, packet, 12, 12);
        System.arraycopy(dns, 0, packet, 28, dns.length);
        // A write on the device side of the shadow's channel pair arrives as one read on the
        // tunnel descriptor TunReader polls.
        ShadowTunBuilder.device.write(ByteBuffer.wrap(packet));
        DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
        // The reply comes from a worker thread, so receive waits up to 10 seconds before the test
        // fails.
        ShadowTunBuilder.device.socket().setSoTimeout(10000);
        ShadowTunBuilder.device.socket().receive(reply);
        byte[] ip = Arrays.copyOf(reply.getData(), reply.getLength());
        // TunReader writes the reply's own length as the IPv4 total length.
        assertEquals(ip.length, DnsVpnService.readUnsignedShort(ip, 2));
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += DnsVpnService.readUnsignedShort(ip, i);
        // Summing all header words, checksum included, and folding once gives 0xFFFF only when
        // TunReader's checksum is right.
        assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >>> 16));
        assertArrayEquals(new byte[] {127, 0, 0, 1, 10, 66, 66, 1, 0, 53, (byte) 0x9C, 0x40},
                Arrays.copyOfRange(ip, 12, 24));
        // The DNS answer starts after the 28 header bytes; the test server answers this name with
        // 10.1.2.3.
        assertEquals("A 10.1.2.3", service.summarizeResponse(Arrays.copyOfRange(ip, 28, ip.length)).summary);
        service.onDestroy();
    }

    /**
     * Each case gives a name, a type number, the expected summary and whether an address was seen;
     * only the A case behind a CNAME and the AAAA case expect one, and an unsummarized type shows
     * as TYPE plus its number.
     */
    @Test
    public void summarizesEachRecordTypeOfRealAnswers() throws Exception {
        // Only constructed, never created or started; these cases need no tunnel.
        DnsVpnService service = Robolectric.buildService(DnsVpnService.class).get();
        String[][] cases = {
            {"www.renbetix.test", "1", "CNAME a.renbetix.test A 10.1.2.3", "true"},
            {"a.renbetix.test", "28", "AAAA 2001:db8:0:0:0:0:0:1", "true"},
            {"renbetix.test", "15", "MX mail.renbetix.test", "false"},
            {"renbetix.test", "16", "TXT hello", "false"},
            {"3.2.1.10.in-addr.arpa", "12", "PTR a.renbetix.test", "false"},
            {"_dns._udp.renbetix.test", "33", "TYPE33", "false"},
        };
        for (String[] c : cases) {
            // Sent to the loopback address, where the test server listens on port 53.
            byte[] answer = service.forwardQuery(query(c[0], Integer.parseInt(c[1])), InetAddress.getLoopbackAddress());
            DnsAnswers answers = service.summarizeResponse(answer);
            assertEquals(c[2], answers.summary);
            assertEquals(Boolean.parseBoolean(c[3]), answers.hasAddress);
        }
    }

    /**
     * The second value, 2, is the offset just past the two-byte pointer.
     */
    @Test
    public void malformedMessagesEndParsing() {
        // A pointer to itself ends at the loop guard; a message shorter than its header has no answers.
        assertEquals(2, DnsVpnService.readName(new byte[] {(byte) 0xC0, 0}, 0).second);
        // Eleven zero bytes fall one short of the 12-byte header; the service is made with new,
        // outside Robolectric's builder.
        assertEquals("", new DnsVpnService().summarizeResponse(new byte[11]).summary);
    }

    /**
     * onRevoke is the VpnService callback for lost VPN permission; the idle afterwards runs the
     * posted "revoked" status.
     */
    @Test
    public void revokeStopsTheTunnelAndPostsRevoked() {
        DnsVpnService service = start(true).get();
        service.onRevoke();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.tunInterface);
        assertFalse(service.running.get());
        assertEquals("revoked", DnsVpnService.lastStatus);
    }
}
