/*
 * Puts a service into the foreground under DnsVpnService's notification id, declaring the
 * system-exempted foreground service type with the notification given.
 */
package app.vpn;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import ir.renbetix.app.DnsVpnService;

public final class ForegroundHelper {

    /** The API 34+ foreground start. */
    public static void startForegroundCompat(Service service, Notification note) {
        service.startForeground(DnsVpnService.NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
