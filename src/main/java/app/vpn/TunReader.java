package app.vpn;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import ir.renbetix.app.DnsVpnService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Reads the TUN a packet at a time while the service runs and hands each IPv4/UDP query to port
 * 53 to the workers; a closed descriptor ends it.
 */
public final class TunReader implements Runnable {

    private final DnsVpnService service;
    private final FileInputStream in;
    private final FileOutputStream out;

    public TunReader(DnsVpnService service, ParcelFileDescriptor tun) {
        this.service = service;
        // Both streams share the one TUN descriptor: reads take packets and writes put replies
        // back.
        this.in = new FileInputStream(tun.getFileDescriptor());
        this.out = new FileOutputStream(tun.getFileDescriptor());
    }

    @Override
    public final void run() {
        byte[] buf = new byte[32767];
        try {
            while (service.running.get()) {
                int n = in.read(buf);
                // Skips reads shorter than a bare IPv4 header, versions other than 4, and
                // protocols other than UDP (17).
                if (n < 20 || (buf[0] & 0xF0) != 0x40 || buf[9] != 17) continue;
                // IHL counts 32-bit words, so 0x45 gives a 20-byte header and UDP starts at 20.
                int udp = (buf[0] & 0x0F) * 4;
                // Needs the whole 8-byte UDP header; bytes udp + 2 and udp + 3 hold the
                // destination port.
                if (n < udp + 8 || DnsVpnService.readUnsignedShort(buf, udp + 2) != 53) continue;
                // buf is reused by the next read, so each worker gets its own copy.
                byte[] packet = Arrays.copyOf(buf, n);
                service.workers.execute(() -> answer(packet, udp));
            }
        } catch (IOException | RuntimeException closed) {
            // The descriptor was closed, or the workers with it.
        }
    }

    /** Forwards the query and writes the answer back as a reply from its server to its sender. */
    private void answer(byte[] query, int udp) {
        try {
            byte[] payload = Arrays.copyOfRange(query, udp + 8, query.length);
            // Bytes 16 to 19 are the query's IPv4 destination.
            byte[] answer = service.forwardQuery(payload, InetAddress.getByAddress(Arrays.copyOfRange(query, 16, 20)));
            // 28 is a 20-byte IPv4 header with no options plus the 8-byte UDP header.
            byte[] reply = new byte[28 + answer.length];
            reply[0] = 0x45;
            DnsVpnService.writeUnsignedShort(reply, 2, reply.length);
            reply[8] = 64;
            reply[9] = 17;
            // Addresses are swapped, so the reply goes from the queried server back to the sender.
            System.arraycopy(query, 16, reply, 12, 4);
            System.arraycopy(query, 12, reply, 16, 4);
            int sum = 0;
            // Sums the ten header words while the checksum field is still zero.
            for (int i = 0; i < 20; i += 2) sum += DnsVpnService.readUnsignedShort(reply, i);
            sum = (sum & 0xFFFF) + (sum >>> 16);
            // One fold can carry again: 0x2FFFF folds to 0x10001, and this step adds that carry
            // back.
            DnsVpnService.writeUnsignedShort(reply, 10, ~(sum + (sum >>> 16)));
            DnsVpnService.writeUnsignedShort(reply, 20, 53);
            // The destination port is the query's source port.
            System.arraycopy(query, udp, reply, 22, 2);
            // The UDP checksum bytes stay 0, which IPv4 reads as no checksum.
            DnsVpnService.writeUnsignedShort(reply, 24, 8 + answer.length);
            System.arraycopy(answer, 0, reply, 28, answer.length);
            // All workers write to the one descriptor, so each reply goes out as one whole write.
            synchronized (service.lock) {
                out.write(reply);
            }
            // The question name starts right after the 12-byte DNS header.
            Log.i("RenbeTix", DnsVpnService.readName(payload, 12).first + ": "
                    + service.summarizeResponse(answer).summary);
        } catch (IOException | RuntimeException dropped) {
            // A failed forward drops the query.
        }
    }
}
