package app.net;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.compat2.CompatHolder;

import net.jalrimex.android.pttclient.MainActivity;
import net.jalrimex.android.pttclient.R;
import net.jalrimex.ptt.core.android.service.SocketService;

import x.j_2;

/**
 * Creates the three notification channels and posts the voice, message, alert and info
 * notifications.
 */
public final class NotificationHelper {
    public final Application application;
    public NotificationManager notificationManager;

    public NotificationHelper(Application application) {
        this.notificationManager = null;
        this.application = application;
        NotificationManager systemService = (NotificationManager) application.getSystemService("notification");
        this.notificationManager = systemService;
        // Channels exist only on API 26 and above. Importance 4 is IMPORTANCE_HIGH, so these
        // notifications can show as heads-up banners.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("ptt_dm", "Encrypted Messages", 4);
            channel.setDescription("Inbound encrypted direct messages");
            systemService.createNotificationChannel(channel);
            NotificationChannel alertChannel = new NotificationChannel("ptt_alert", "PTT Alerts", 4);
            alertChannel.setDescription("Emergency alert signals from contacts");
            alertChannel.enableVibration(true);
            systemService.createNotificationChannel(alertChannel);
            NotificationChannel voiceChannel = new NotificationChannel("ptt_voice_rx", "Incoming Voice", 4);
            voiceChannel.setDescription("Banner shown when an incoming PTT transmission begins");
            voiceChannel.enableVibration(false);
            systemService.createNotificationChannel(voiceChannel);
        }
    }

    public final void postVoiceRxNotification(Context context, String str) {
        try {
            // 536870912 is FLAG_ACTIVITY_SINGLE_TOP. 201326592 is FLAG_IMMUTABLE |
            // FLAG_UPDATE_CURRENT, and 134217728 is FLAG_UPDATE_CURRENT alone.
            PendingIntent activity = PendingIntent.getActivity(context, 102, new Intent(context, MainActivity.class).setFlags(536870912), Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
            if (str == null || str.isEmpty()) {
                str = "Incoming call";
            }
            NotificationManager manager = this.notificationManager;
            j_2 builder = new j_2(context, "ptt_voice_rx");
            builder.n.icon = R.drawable.ic_small_icon;
            builder.e = j_2.b("Incoming PTT");
            builder.f = j_2.b(str);
            builder.c(16);
            builder.i = 1;
            builder.g = activity;
            // The fixed id 102 makes each incoming-voice banner replace the previous one.
            manager.notify(102, builder.a());
        } catch (Exception e) {
            Log.w("NotificationHandler", "postVoiceRxNotification failed", e);
        }
    }

    public final void postDmNotification(Context context, String str) {
        try {
            String displayName = CompatHolder.getInstance(context).getDisplayName(str);
            // The id comes from the peer's DNI, so each peer has one message notification that
            // newer messages replace.
            int abs = Math.abs(str.hashCode());
            PendingIntent activity = PendingIntent.getActivity(context, abs, new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".MessageThreadActivity").putExtra("peerDni", str).setFlags(536870912), Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
            NotificationManager manager = this.notificationManager;
            j_2 builder = new j_2(context, "ptt_dm");
            builder.n.icon = R.drawable.ic_notification;
            builder.e = j_2.b(displayName);
            builder.f = j_2.b("New encrypted message");
            builder.c(16);
            builder.i = 1;
            builder.g = activity;
            manager.notify(abs, builder.a());
        } catch (Exception e) {
            Log.w("NotificationHandler", "postDmNotification failed", e);
        }
    }

    public final void postAlertNotification(SocketService socketService, String str) {
        try {
            String str2 = "ALERT — " + CompatHolder.getInstance(socketService).getDisplayName(str);
            // The "alert_" prefix gives alerts different ids from messages, so an alert does not
            // normally replace a message from the same peer.
            int abs = Math.abs(("alert_" + str).hashCode());
            PendingIntent activity = PendingIntent.getActivity(socketService, abs, new Intent().setClassName(socketService.getPackageName(), socketService.getPackageName() + ".MessageThreadActivity").putExtra("peerDni", str).setFlags(536870912), Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
            NotificationManager manager = this.notificationManager;
            j_2 builder = new j_2(socketService, "ptt_alert");
            builder.n.icon = R.drawable.ic_small_icon;
            builder.e = j_2.b(str2);
            builder.f = j_2.b("Emergency signal");
            builder.c(16);
            builder.i = 2;
            Notification notification = builder.n;
            // -1 is DEFAULT_ALL (sound, vibration, lights), and flag 1 is FLAG_SHOW_LIGHTS.
            notification.defaults = -1;
            notification.flags |= 1;
            builder.g = activity;
            manager.notify(abs, builder.a());
        } catch (Exception e) {
            Log.w("NotificationHandler", "postAlertNotification failed", e);
        }
    }

    public final void showInfoNotification(String str, String str2) {
        j_2 builder = new j_2(this.application, null);
        builder.c(16);
        Notification notification = builder.n;
        notification.defaults = -1;
        notification.flags |= 1;
        long currentTimeMillis = System.currentTimeMillis();
        Notification notification2 = builder.n;
        notification2.when = currentTimeMillis;
        notification2.icon = R.drawable.ic_small_icon;
        notification2.tickerText = j_2.b("{your tiny message}");
        builder.e = j_2.b(str);
        builder.f = j_2.b(str2);
        builder.h = j_2.b("INFO");
        builder.o = true;
        // Id 1 is fixed, so each info notification replaces the previous one.
        this.notificationManager.notify(1, builder.a());
    }
}
