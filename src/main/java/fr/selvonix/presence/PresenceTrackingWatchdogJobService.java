/*
 * Runs a persisted 15-minute periodic job that checks whether location uploads have gone stale
 * and, if so, tries to restart tracking through PresenceTrackingRestartReceiver.startTracking. It
 * reads the same "presence-native" preferences as that receiver and does nothing when credentials
 * are missing or sharing is off. A notification is posted when the restart fails or there has been
 * no upload for 45 minutes, with at most one alert every six hours. All work finishes inside
 * onStartJob.
 */
package fr.selvonix.presence;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class PresenceTrackingWatchdogJobService extends JobService {
    /**
     * Fixed ids let schedule detect an existing job, and they make each new alert replace the
     * previous one.
     */
    private static final int JOB_ID = 4311;
    private static final int NOTIFICATION_ID = 4312;
    private static final String CHANNEL_ID = "presence_tracking_attention";
    /**
     * An upload within the last 20 minutes makes the job exit without acting.
     */
    private static final long STALE_AFTER_MS = 20 * 60 * 1000L;
    private static final long ALERT_COOLDOWN_MS = 6 * 60 * 60 * 1000L;

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // Scheduling again with the same id would replace the pending job and restart its period,
        // so an existing job is left alone.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        // 15 minutes is the platform minimum period, and setPersisted needs the
        // RECEIVE_BOOT_COMPLETED permission.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, PresenceTrackingWatchdogJobService.class))
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences preferences = getSharedPreferences("presence-native", Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("sessionToken", "");
        String deviceId = preferences.getString("deviceId", "");
        if (sessionToken == null || sessionToken.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return false;
        }
        if (!preferences.getBoolean("locationSharing", true)) {
            return false;
        }

        long now = System.currentTimeMillis();
        long lastUpload = preferences.getLong("lastLocationUploadAt", 0);
        long trackingStartedAt = preferences.getLong("trackingServiceStartedAt", 0);
        // lastUpload 0 means no upload was ever recorded, so the job goes on to restart. For
        // example, an upload 10 minutes old returns here, while one 25 minutes old leads to a
        // restart attempt.
        if (lastUpload > 0 && now - lastUpload < STALE_AFTER_MS) {
            return false;
        }

        boolean restarted = PresenceTrackingRestartReceiver.startTracking(this);
        long lastAlert = preferences.getLong("trackingStaleAlertAt", 0);
        // With no upload ever and a service start 50 minutes ago, longSilence is true.
        boolean longSilence = lastUpload <= 0 && trackingStartedAt > 0 && now - trackingStartedAt >= 45 * 60 * 1000L;
        // A failed restart alerts whatever the timing. After a successful restart, an upload 30
        // minutes old gives no alert, but one 50 minutes old does.
        boolean needsAlert = !restarted || longSilence || (lastUpload > 0 && now - lastUpload >= 45 * 60 * 1000L);
        // When lastAlert is 0 the cooldown is already passed, so the first alert always goes out.
        if (needsAlert && now - lastAlert >= ALERT_COOLDOWN_MS) {
            showTrackingAlert();
            preferences.edit().putLong("trackingStaleAlertAt", now).apply();
        }
        // False tells the scheduler the work is done, and the periodic schedule still fires next
        // time.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry if the job is stopped early.
        return true;
    }

    private void showTrackingAlert() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists has no effect, so this is safe to repeat on every
        // alert.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Suivi à vérifier",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Prévient uniquement si la position HOLARI ne s’actualise plus.");
            manager.createNotificationChannel(channel);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        Intent launch = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("Le suivi HOLARI est en pause")
            .setContentText("Touchez pour relancer votre position.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build();
        // Reusing NOTIFICATION_ID replaces any earlier alert instead of adding another.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
