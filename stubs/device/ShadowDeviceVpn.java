package device;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's VPN: nothing is routed into a VPN here, so protecting a socket always
 * works. Robolectric's own shadow, extended, keeps VpnService.prepare.
 */
@Implements(VpnService.class)
public class ShadowDeviceVpn extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Always true here, while Android's protect can return false.
        return true;
    }
}
