/*
 * Posts the app's notifications through one cached NotificationManager. On Android 8.0 and later
 * the constructor first registers three channels: messages, alerts and incoming voice. Each post
 * method then builds a NotificationCompat notification on one of those channels. Message and alert
 * notifications open MessageThreadActivity for the peer, and the voice banner opens MainActivity.
 * The three post methods catch and log exceptions, while showInfoNotification has no such guard.
 */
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
import net.jalrimex.ptt.core.android.service.SocketService;

import net.jalrimex.android.pttclient.R;
import androidx.core.app.NotificationCompat;

public final class NotificationHelper {
    public final Application application;
    public NotificationManager notificationManager;

    public NotificationHelper(Application application) {
        this.notificationManager = null;
        this.application = application;
        NotificationManager systemService = (NotificationManager) application.getSystemService("notification");
        this.notificationManager = systemService;
        // Channels must exist before notify is called on API 26 and later. Importance 4 is
        // IMPORTANCE_HIGH, which lets these notifications appear as heads-up banners.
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

    /**
     * Uses the fixed id 102 both as the notification id and as the request code, so each new
     * transmission replaces the previous banner instead of stacking. A null or empty name falls
     * back to "Incoming call".
     */
    public final void postVoiceRxNotification(Context context, String str) {
        try {
            // Flag 536870912 is FLAG_ACTIVITY_SINGLE_TOP, which reuses MainActivity when it is
            // already on top. On API 23 and later the PendingIntent flags are FLAG_IMMUTABLE plus
            // FLAG_UPDATE_CURRENT (201326592); on older versions only FLAG_UPDATE_CURRENT is set.
            PendingIntent activity = PendingIntent.getActivity(context, 102, new Intent(context, MainActivity.class).setFlags(536870912), Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
            if (str == null || str.isEmpty()) {
                str = "Incoming call";
            }
            NotificationManager manager = this.notificationManager;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ptt_voice_rx");
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setContentTitle("Incoming PTT");
            builder.setContentText(str);
            builder.setAutoCancel(true);
            builder.setPriority(1);
            builder.setContentIntent(activity);
            manager.notify(102, builder.build());
        } catch (Exception e) {
            Log.w("NotificationHandler", "postVoiceRxNotification failed", e);
        }
    }

    /**
     * Derives both the notification id and the request code from the peer string's hash. A second
     * message from the same peer therefore replaces the first, while different peers get separate
     * entries. A null peer fails at hashCode at the latest, and that exception is only logged.
     */
    public final void postDmNotification(Context context, String str) {
        try {
            String displayName = CompatHolder.getInstance(context).getDisplayName(str);
            int abs = Math.abs(str.hashCode());
            // Each peer gets its own request code, so FLAG_UPDATE_CURRENT cannot overwrite another
            // peer's peerDni extra.
            PendingIntent activity = PendingIntent.getActivity(context, abs, new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".MessageThreadActivity").putExtra("peerDni", str).setFlags(536870912), Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
            NotificationManager manager = this.notificationManager;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ptt_dm");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(displayName);
            builder.setContentText("New encrypted message");
            builder.setAutoCancel(true);
            builder.setPriority(1);
            builder.setContentIntent(activity);
            manager.notify(abs, builder.build());
        } catch (Exception e) {
            Log.w("NotificationHandler", "postDmNotification failed", e);
        }
    }

    public final void postAlertNotification(SocketService socketService, String str) {
        try {
            String str2 = "ALERT — " + CompatHolder.getInstance(socketService).getDisplayName(str);
            // The "alert_" prefix hashes differently from the bare peer string, so an alert does
            // not normally replace that peer's message notification.
            int abs = Math.abs(("alert_" + str).hashCode());
            PendingIntent activity = PendingIntent.getActivity(socketService, abs, new Intent().setClassName(socketService.getPackageName(), socketService.getPackageName() + ".MessageThreadActivity").putExtra("peerDni", str).setFlags(536870912), Build.VERSION.SDK_INT >= 23 ? 201326592 : 134217728);
            NotificationManager manager = this.notificationManager;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(socketService, "ptt_alert");
            builder.setSmallIcon(R.drawable.ic_small_icon);
            builder.setContentTitle(str2);
            builder.setContentText("Emergency signal");
            builder.setAutoCancel(true);
            // Priority 2 is PRIORITY_MAX and defaults -1 is DEFAULT_ALL, so pre-8.0 devices use
            // sound, vibration and lights for the emergency signal.
            builder.setPriority(2);
            builder.setDefaults(-1);
            builder.setContentIntent(activity);
            manager.notify(abs, builder.build());
        } catch (Exception e) {
            Log.w("NotificationHandler", "postAlertNotification failed", e);
        }
    }

    /**
     * Posts under the fixed id 1 on the alert channel, so each call replaces the previous info
     * notice. It uses the Application as its context.
     */
    public final void showInfoNotification(String str, String str2) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.application, "ptt_alert");
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        long currentTimeMillis = System.currentTimeMillis();
        builder.setWhen(currentTimeMillis);
        builder.setSmallIcon(R.drawable.ic_small_icon);
        builder.setTicker("{your tiny message}");
        builder.setContentTitle(str);
        builder.setContentText(str2);
        builder.setSubText("INFO");
        builder.setShowWhen(true);
        this.notificationManager.notify(1, builder.build());
    }
}
