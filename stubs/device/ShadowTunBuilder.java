package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's TUN: establish() gives the tunnel side of a connected pair of loopback
 * UDP channels, one datagram a packet, or null without consent, as the system does.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    /** The device's side of the last tunnel: a run writes query packets here and reads the replies. */
    public static DatagramChannel device;
    /** Kept reachable: its cleaner would close the descriptor under the tunnel. */
    private static DatagramChannel tunnel;

    @RealObject
    private VpnService.Builder builder;

    /**
     * Arguments are ignored here, while Android's Builder throws IllegalArgumentException for a
     * bad address.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        tunnel = DatagramChannel.open().bind(loopback);
        device = DatagramChannel.open().bind(loopback).connect(tunnel.getLocalAddress());
        tunnel.connect(device.getLocalAddress());
        Method getFD = tunnel.getClass().getDeclaredMethod("getFD");
        getFD.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(tunnel));
    }
}
