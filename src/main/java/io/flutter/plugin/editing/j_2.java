package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The VPN notification's channel (API 26+). */
public final class j_2 {

    private static final String CHANNEL_ID = "renbetix_vpn";
    private static NotificationChannel channel;

    public static void B() {
        channel = new NotificationChannel(CHANNEL_ID, "RenbeTix", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel c() {
        return channel;
    }

    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
