/*
 * Restarts location tracking after the device boots or the app is updated, using the session
 * token, device id and settings saved in the "presence-native" preferences. The receiver first
 * makes sure the watchdog job is scheduled, then calls startTracking, which the watchdog job also
 * calls. startTracking returns true only after it has asked for the location service to start. It
 * returns false when credentials are missing, sharing is off, background location is denied on
 * Android 10 and later, or the start throws. The last two cases also store a French message and a
 * timestamp under trackingIssue and trackingIssueAt.
 */
package fr.selvonix.presence;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PresenceTrackingRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which fails both checks and returns.
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }
        // Scheduling comes first so the watchdog exists even if the start below is refused.
        PresenceTrackingWatchdogJobService.schedule(context);
        startTracking(context);
    }

    static boolean startTracking(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("presence-native", Context.MODE_PRIVATE);
        String sessionToken = preferences.getString("sessionToken", "");
        String deviceId = preferences.getString("deviceId", "");
        // Absent keys read as empty strings, so an install that was never signed in returns false
        // here.
        if (sessionToken == null || sessionToken.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return false;
        }
        // A missing flag counts as sharing enabled.
        if (!preferences.getBoolean("locationSharing", true)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            preferences.edit()
                .putString("trackingIssue", "Autorisez la localisation en permanence pour la relance automatique")
                .putLong("trackingIssueAt", System.currentTimeMillis())
                .apply();
            return false;
        }

        // Every sharing extra is forced to true, and only the precision comes from preferences,
        // defaulting to "balanced".
        Intent service = new Intent(context, PresenceLocationService.class)
            .setAction(PresenceLocationService.ACTION_START)
            .putExtra(PresenceLocationService.EXTRA_SESSION_TOKEN, sessionToken)
            .putExtra(PresenceLocationService.EXTRA_DEVICE_ID, deviceId)
            .putExtra(PresenceLocationService.EXTRA_SPEED_SHARING, true)
            .putExtra(PresenceLocationService.EXTRA_BATTERY_SHARING, true)
            .putExtra(PresenceLocationService.EXTRA_ACTIVITY_SHARING, true)
            .putExtra(PresenceLocationService.EXTRA_LOCATION_SHARING, true)
            .putExtra(PresenceLocationService.EXTRA_TRACKING_PRECISION, preferences.getString("trackingPrecision", "balanced"));
        try {
            // From API 26 a service started from the background must use startForegroundService,
            // and the service then has to call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, service);
            } else {
                context.startService(service);
            }
            // The restart time is recorded only when the start call did not throw.
            preferences.edit().putLong("trackingRestartRequestedAt", System.currentTimeMillis()).apply();
            return true;
        } catch (RuntimeException error) {
            preferences.edit()
                .putString("trackingIssue", "Android a bloqué la relance automatique")
                .putLong("trackingIssueAt", System.currentTimeMillis())
                .apply();
            return false;
        }
    }
}
