package app.vpn;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundHelper {

    /** The API 34+ foreground start, with DnsVpnService's NOTIFICATION_ID. */
    public static void startForegroundCompat(Service service, Notification note) {
        service.startForeground(1101, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
