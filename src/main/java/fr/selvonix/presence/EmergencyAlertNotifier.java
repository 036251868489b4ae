/*
 * Posts an ongoing, high-priority alarm notification for a partner's emergency. Its tap intent and
 * its full-screen intent both open EmergencyAlertActivity with the message as an extra. It then
 * wakes the screen and also tries to start that activity directly. show calls createChannel first,
 * so on Android 8.0 and later the channel exists before notify. dismiss removes the alert by the
 * same fixed notification id, and the channel id matches the string used by the messaging service.
 */
package fr.selvonix.presence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

public final class EmergencyAlertNotifier {
    public static final int NOTIFICATION_ID = 4801;
    public static final String CHANNEL_ID = "presence_emergency_alerts";
    public static final String EXTRA_MESSAGE = "emergencyMessage";

    private EmergencyAlertNotifier() {}

    public static void show(Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notificationManager);
        // NEW_TASK is needed because the context may be a service. CLEAR_TOP with SINGLE_TOP hands
        // a repeat alert to an existing instance of the activity in the task instead of stacking
        // another one.
        Intent fullScreenIntent = new Intent(context, EmergencyAlertActivity.class)
            .putExtra(EXTRA_MESSAGE, message)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so each new alert replaces the
        // extras of the existing pending intent and the notification opens with the latest
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The alert is ongoing and not auto-cancelled, so it stays until dismiss is called. The
        // full-screen intent plus maximum priority let it take over the screen where the system
        // allows.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle("Urgence de votre partenaire")
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message + " Ouvrez l\u2019alerte pour voir sa derni\u00e8re position."))
            .setColor(0xFFB72D3F)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .setAutoCancel(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(Notification.DEFAULT_ALL)
            .build();

        // Cancelling first means the alert is posted as a new notification rather than as an
        // update of one already showing.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, notification);
        wakeScreen(context);
        try {
            context.startActivity(fullScreenIntent);
        } catch (RuntimeException ignored) {
            // A failed direct launch is ignored; the full-screen notification is already posted.
        }
    }

    public static void dismiss(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static void createChannel(NotificationManager notificationManager) {
        // Channels exist only from Android 8.0; on older versions the builder's priority, defaults
        // and visibility settings govern the alert. Re-creating an existing channel only updates
        // its name and description, so later changes to importance, vibration or lockscreen
        // visibility here do not reach devices where the channel already exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Urgences du partenaire",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alertes de s\u00e9curit\u00e9 urgentes envoy\u00e9es par votre partenaire.");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[] { 0L, 450L, 180L, 450L, 180L, 700L });
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    private static void wakeScreen(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "HOLARI:EmergencyScreen"
            );
            // The timed acquire releases the lock by itself after ten seconds, so no explicit
            // release is needed. ACQUIRE_CAUSES_WAKEUP turns the screen on at once instead of only
            // keeping it on.
            wakeLock.acquire(10_000L);
        } catch (RuntimeException ignored) {
            // A refused wake lock is ignored; the notification is still shown.
        }
    }
}
