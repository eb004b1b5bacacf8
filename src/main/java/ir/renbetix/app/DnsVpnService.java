/*
 * Runs a VPN service whose tunnel carries only traffic addressed to the configured DNS servers,
 * and forwards DNS queries to those servers over ordinary UDP. onStartCommand either tears the
 * tunnel down or builds it: it registers each server as both resolver and /32 route, starts a
 * worker pool and hands the tunnel to a TunReader thread. forwardQuery and summarizeResponse,
 * built on the byte and name helpers, send one query and turn the reply into readable text. Status
 * strings go to the main thread through postStatus. stopTunnel is the shared teardown for the stop
 * action, onDestroy and onRevoke.
 */
package ir.renbetix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.vpn.ByteFormatter;
import app.vpn.DnsAnswers;
import app.vpn.ForegroundHelper;
import app.vpn.StatusTask;
import app.vpn.StringSink;
import app.vpn.TunReader;

import ranges.IndexRange;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import common.ValuePair;

import collections.CollectionUtils;
import collections.ListUtils;

/**
 * DNS-سرور VPN: سرویس یک رابط TUN می‌سازد و ترافیک DNS دستگاه را به همین‌جا
 * هدایت می‌کند و هر پرسش را از راه UDP به سرورهای DNS می‌فرستد.
 */
public final class DnsVpnService extends VpnService {

    /**
     * Sent by MainActivity's disconnect button; handled before any other work in onStartCommand.
     */
    static final String ACTION_STOP = "ir.renbetix.app.action.STOP";
    public static final int NOTIFICATION_ID = 1101;
    private static final String CHANNEL_ID = "renbetix_vpn";

    /**
     * Carries an ArrayList of server address strings; a missing or empty list keeps the current
     * servers.
     */
    static final String EXTRA_DNS_SERVERS = "ir.renbetix.app.extra.DNS_SERVERS";
    private static final String VPN_ADDRESS = "10.66.66.1";
    private static final String DEFAULT_PRIMARY_DNS = "203.0.113.10";
    private static final String DEFAULT_SECONDARY_DNS = "203.0.113.11";

    /**
     * Set only after establish succeeds and cleared by stopTunnel, which also uses it to decide
     * whether teardown is needed.
     */
    public ParcelFileDescriptor tunInterface;
    /**
     * A fresh pool of 8 threads is made on each start and shut down with shutdownNow in
     * stopTunnel.
     */
    public ExecutorService workers;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because onStartCommand replaces the whole list rather than editing it; it is read
     * while building the tunnel.
     */
    public volatile List<String> dnsServers =
            ListUtils.listOf(new String[]{DEFAULT_PRIMARY_DNS, DEFAULT_SECONDARY_DNS});

    /**
     * True from a successful establish until stopTunnel; a second start while true only re-posts
     * "connected".
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public final Object lock = new Object();

    /**
     * Static so MainActivity can read the state and register its status view without binding to
     * the service.
     */
    public static volatile boolean tunnelActive = false;
    public static volatile String lastStatus = null;
    public static volatile StringSink statusSink = null;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts a sticky service, so the stop action and
        // the server extra are both treated as absent.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopTunnel(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A new list is stored even when the tunnel is already running, but the running tunnel is
        // not rebuilt, so it applies only on the next start.
        if (intent != null) {
            ArrayList<String> servers = intent.getStringArrayListExtra(EXTRA_DNS_SERVERS);
            if (servers != null && !servers.isEmpty()) dnsServers = servers;
        }

        if (running.get()) {
            postStatus("connected");
            return START_STICKY;
        }

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist only on API 26 and later; older builders take no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "RenbeTix", NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the ongoing notification reopens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent openApp = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(this, CHANNEL_ID)
                        : new Notification.Builder(this))
                .setContentTitle("RenbeTix")
                .setContentText("DNS \u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633\u200c\u0628\u0627\u06a9\u0633 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
        // On API 34 and later foreground start goes through ForegroundHelper; older versions call
        // startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundHelper.startForegroundCompat(this, note);
        } else {
            startForeground(NOTIFICATION_ID, note);
        }

        ParcelFileDescriptor tun = null;
        try {
            // The tunnel gets a single /32 address, and the loop routes only each DNS server's own
            // address into it, so other traffic bypasses the VPN.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("RenbeTix")
                    .setMtu(4096)
                    .addAddress(VPN_ADDRESS, 32);
            for (String server : dnsServers) {
                builder.addDnsServer(server);
                builder.addRoute(server, 32);
            }
            // Any builder or establish exception is swallowed, leaving tun null so the failure
            // path below handles it.
            tun = builder.setBlocking(true).establish();
        } catch (Exception ignored) {
        }

        // On failure the error is posted and the foreground notification removed before the
        // service stops.
        if (tun == null) {
            postStatus("error");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_STICKY;
        }

        // Tunnel and pool are stored before running and the reader thread start, so they are in
        // place when the reader begins.
        tunInterface = tun;
        workers = Executors.newFixedThreadPool(8);
        running.set(true);
        tunnelActive = true;
        postStatus("connected");

        Thread reader = new Thread(new TunReader(this, tun), "renbetix-tun");
        // Daemon so the reader never keeps the process alive.
        reader.setDaemon(true);
        reader.start();
        return START_STICKY;
    }

    /**
     * StatusTask runs on the main looper, so callers on any thread can report status.
     */
    public final void postStatus(String status) {
        mainHandler.post(new StatusTask(status));
    }

    /**
     * Big-endian 16-bit read; bytes 0x01 0xBB give (1 << 8) | 187 = 443. The caller must ensure
     * offset + 1 is in range.
     */
    public static int readUnsignedShort(byte[] data, int offset) {
        int high = (data[offset] & 0xFF) << 8;
        int low = (data[offset + 1] & 0xFF);
        return high | low;
    }

    public static void writeUnsignedShort(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value >>> 8) & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
    }

    // نام DNS را با دنبال‌کردن اشاره‌گرهای فشرده‌سازی می‌خواند و نام و offset بعد از آن را برمی‌گرداند.
    public static ValuePair readName(byte[] message, int offset) {
        StringBuilder sb = new StringBuilder();
        int resume = -1;
        int pos = offset;
        int guard = 0;
        while (guard++ < 128 && pos < message.length) {
            int len = message[pos] & 0xFF;
            if (len == 0) {
                pos += 1;
                if (resume == -1) resume = pos;
                break;
            }
            // Both top bits set mark a pointer with a 14-bit offset; bytes 0xC0 0x1A jump to
            // offset 26, and resume becomes pos + 2.
            if ((len & 0xC0) == 0xC0) {
                if (pos + 1 >= message.length) break;
                if (resume == -1) resume = pos + 2;
                pos = ((len & 0x3F) << 8) | (message[pos + 1] & 0xFF);
            } else {
                pos += 1;
                if (pos + len > message.length) break;
                if (sb.length() > 0) sb.append('.');
                for (int i = 0; i < len; i++) {
                    sb.append((char) (message[pos + i] & 0xFF));
                }
                pos += len;
            }
        }
        // If the loop ended at the guard or the buffer end, the cursor is wherever reading
        // stopped.
        int cursor = resume != -1 ? resume : pos;
        return new ValuePair(sb.toString(), cursor);
    }

    /**
     * Sends one query to port 53 on the given server and returns the first datagram received,
     * trimmed to its length; the socket is closed on every path.
     */
    public final byte[] forwardQuery(byte[] query, InetAddress server) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            // protect exempts the socket from the VPN; a failure throws IllegalStateException
            // rather than IOException.
            if (!protect(socket)) {
                throw new IllegalStateException("protect failed");
            }
            // receive throws SocketTimeoutException, an IOException, after 7000 ms with no reply.
            socket.setSoTimeout(7000);
            socket.send(new DatagramPacket(query, query.length, server, 53));
            // Replies longer than this buffer are truncated to its size.
            byte[] buf = new byte[4068];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            return Arrays.copyOf(buf, resp.getLength());
        } finally {
            socket.close();
        }
    }

    // خلاصهٔ خوانای رکوردهای پاسخ را می‌سازد و مشخص می‌کند آیا نشانی A/AAAA در آن بوده است.
    public final DnsAnswers summarizeResponse(byte[] response) {
        // The 12-byte header holds QDCOUNT at offset 4 and ANCOUNT at offset 6; a short reply or
        // zero answers gives an empty summary with no address.
        if (response.length < 12) return new DnsAnswers("", false);
        int questions = readUnsignedShort(response, 4);
        int answers = readUnsignedShort(response, 6);
        if (answers == 0) return new DnsAnswers("", false);

        int pos = 12;
        for (int i = 0; i < questions; i++) {
            ValuePair name = readName(response, pos);
            // Each question is a name followed by 4 bytes of QTYPE and QCLASS.
            pos = name.second + 4;
            if (pos > response.length) return new DnsAnswers("", false);
        }

        StringBuilder sb = new StringBuilder();
        boolean hasAddress = false;
        for (int i = 0; i < answers; i++) {
            ValuePair name = readName(response, pos);
            int rr = name.second;
            // After the owner name come TYPE (2), CLASS (2), TTL (4) and RDLENGTH (2), 10 bytes in
            // all, so RDLENGTH sits at rr + 8.
            if (rr + 10 > response.length) break;
            int type = readUnsignedShort(response, rr);
            int rdLength = readUnsignedShort(response, rr + 8);
            int rdData = rr + 10;
            // pos moves past RDATA before the type is examined, so every record, even one that is
            // not summarized, is skipped correctly.
            pos = rdData + rdLength;
            if (pos > response.length) break;

            String piece = null;
            // Types 1, 2, 5, 12, 15, 16 and 28 are A, NS, CNAME, PTR, MX, TXT and AAAA. An A or
            // AAAA record with the wrong RDATA length leaves piece null and adds nothing.
            if (type != 1) {
                if (type != 2) {
                    if (type != 5) {
                        if (type != 12) {
                            if (type != 15) {
                                if (type != 16) {
                                    if (type != 28) {
                                        // Types without a case here are summarized by their number.
                                        piece = "TYPE" + type;
                                    } else if (rdLength == 16) {
                                        // Eight indices, 0 to 7, are formatted by ByteFormatter
                                        // and joined with ':'.
                                        piece = "AAAA " + CollectionUtils.joinToString(new IndexRange(0, 7, 1), ":", null, null,
                                                new ByteFormatter(this, response, rdData), 30);
                                    }
                                } else {
                                    // TXT RDATA is a run of length-prefixed strings; a string that
                                    // would overrun RDATA ends the scan, keeping earlier strings.
                                    StringBuilder txt = new StringBuilder();
                                    int p = rdData;
                                    while (p < rdData + rdLength) {
                                        int clen = response[p] & 0xFF;
                                        p += 1;
                                        if (p + clen > rdData + rdLength) break;
                                        for (int j = 0; j < clen; j++) {
                                            txt.append((char) (response[p + j] & 0xFF));
                                        }
                                        p += clen;
                                    }
                                    piece = "TXT " + txt.toString();
                                }
                            } else {
                                // rr + 12 is rdData + 2, skipping the 16-bit MX preference to
                                // reach the exchange name.
                                ValuePair exchange = readName(response, rr + 12);
                                piece = "MX " + exchange.first;
                            }
                        } else {
                            ValuePair ptr = readName(response, rdData);
                            piece = "PTR " + ptr.first;
                        }
                    } else {
                        ValuePair cname = readName(response, rdData);
                        piece = "CNAME " + cname.first;
                    }
                } else {
                    ValuePair ns = readName(response, rdData);
                    piece = "NS " + ns.first;
                }
            } else if (rdLength == 4) {
                // Four indices, 0 to 3, are formatted by ByteFormatter and joined with '.'.
                piece = "A " + CollectionUtils.joinToString(new IndexRange(0, 3, 1), ".", null, null,
                        new ByteFormatter(response, rdData), 30);
            }
            if (piece != null) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(piece);
                // Only well-formed A and AAAA records set hasAddress.
                if ((type == 1 && rdLength == 4) || (type == 28 && rdLength == 16)) {
                    hasAddress = true;
                }
            }
        }
        return new DnsAnswers(sb.toString(), hasAddress);
    }

    /**
     * getAndSet plus the null check make repeat calls do nothing once torn down. Only the user
     * stop posts "disconnected"; onRevoke posts its own status and onDestroy posts none.
     */
    public final void stopTunnel(boolean userInitiated) {
        boolean wasRunning = running.getAndSet(false);
        if (wasRunning || tunInterface != null) {
            tunnelActive = false;
            lastStatus = null;
            try {
                // Close errors are ignored so the rest of the teardown still runs.
                if (tunInterface != null) tunInterface.close();
            } catch (Exception ignored) {
            }
            tunInterface = null;
            // shutdownNow interrupts running workers and drops queued tasks.
            if (workers != null) workers.shutdownNow();
            workers = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (userInitiated) {
                postStatus("disconnected");
            }
        }
    }

    @Override
    public final void onDestroy() {
        stopTunnel(false);
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        stopTunnel(false);
        postStatus("revoked");
        stopSelf();
    }
}
