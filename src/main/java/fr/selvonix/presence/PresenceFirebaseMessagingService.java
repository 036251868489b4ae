/*
 * Receives push messages and handles new tokens. A refreshed registration token is stored and sent
 * to the server with the saved session. Each message first refreshes the couple widget, is then
 * filtered by type against user preferences and quiet hours, has its event id recorded, and ends
 * as either the emergency alert or a regular notification with two quick-reply actions. Titles and
 * bodies come from the data payload first, then the notification payload, then fixed French
 * defaults. All stored state lives in the "presence-native" shared preferences, where the
 * quick-reply receiver also reads the session token.
 */
package fr.selvonix.presence;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONObject;

public class PresenceFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "presence_couple_events";
    private static final String EMERGENCY_CHANNEL_ID = "presence_emergency_alerts";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is kept in preferences even when registerToken sends nothing because no
        // session exists yet.
        getSharedPreferences("presence-native", MODE_PRIVATE)
            .edit()
            .putString("fcmToken", token)
            .apply();
        registerToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String type = message.getData().get("type");
        // This runs for every message before filtering, so muted or quiet-hours messages still
        // update the widget.
        PresenceCoupleWidgetProvider.refreshFromServer(this);
        // A missing type counts as "moment", which isAllowed lets through unless quiet hours
        // apply.
        if (!isAllowed(type == null ? "moment" : type)) return;
        String eventId = message.getData().get("eventId");
        // Only a non-empty event id overwrites serviceLastEventId; otherwise the previous value is
        // kept.
        if (eventId != null && !eventId.isEmpty()) {
            getSharedPreferences("presence-native", MODE_PRIVATE)
                .edit()
                .putString("serviceLastEventId", eventId)
                .apply();
        }
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        if (title == null && message.getNotification() != null) title = message.getNotification().getTitle();
        if (body == null && message.getNotification() != null) body = message.getNotification().getBody();
        // The emergency path ignores the title, because EmergencyAlertNotifier sets its own.
        if ("emergency".equals(type)) {
            showEmergencyNotification(body == null ? "Votre partenaire a besoin de vous imm\u00e9diatement." : body);
            return;
        }
        showNotification(title == null ? "HOLARI" : title, body == null ? "Un nouveau moment vous attend." : body);
    }

    private void showNotification(String title, String body) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is recreated on each call, which is harmless for an existing id. Posting
        // with the fixed id 4701 makes a new moment replace the previous notification instead of
        // stacking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Moments du couple", NotificationManager.IMPORTANCE_HIGH)
            );
        }
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
            this,
            4701,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The two broadcast intents differ only in their extras, and extras do not count toward
        // pending-intent identity. That is why they need the distinct request codes 14701 and
        // 24701: with a shared code, FLAG_UPDATE_CURRENT would overwrite the first button's extras
        // and both buttons would send "kiss".
        PendingIntent loveReply = PendingIntent.getBroadcast(
            this,
            14701,
            new Intent(this, PresenceQuickReplyReceiver.class)
                .putExtra("signal", "love")
                .putExtra("glyph", "\u2764\ufe0f")
                .putExtra("label", "Je t\u2019aime"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent kissReply = PendingIntent.getBroadcast(
            this,
            24701,
            new Intent(this, PresenceQuickReplyReceiver.class)
                .putExtra("signal", "kiss")
                .putExtra("glyph", "\ud83d\udc8b")
                .putExtra("label", "Un bisou pour toi"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        manager.notify(
            4701,
            new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(getApplicationInfo().icon, "\u2764\ufe0f", loveReply)
                .addAction(getApplicationInfo().icon, "\ud83d\udc8b", kissReply)
                .build()
        );
    }

    /**
     * The checks run in order. Emergency always passes, even in quiet hours. Enabled quiet hours
     * then block every other type. Next come the per-category toggles, each defaulting to true.
     * Unknown types, including "moment", pass.
     */
    private boolean isAllowed(String type) {
        SharedPreferences prefs = getSharedPreferences("presence-native", MODE_PRIVATE);
        if ("emergency".equals(type)) return true;
        if (prefs.getBoolean("quietHoursEnabled", false) && isQuietHours(prefs)) return false;
        if ("signal".equals(type)) return prefs.getBoolean("notifySignals", true);
        if ("home_left".equals(type) || "home_arrived".equals(type) || "place_left".equals(type) || "place_arrived".equals(type)) {
            return prefs.getBoolean("notifyPlaces", true);
        }
        if ("sharing_paused".equals(type) || "sharing_resumed".equals(type)) {
            return prefs.getBoolean("notifySharing", true);
        }
        return true;
    }

    private void showEmergencyNotification(String message) {
        EmergencyAlertNotifier.show(this, message);
    }

    /**
     * With the defaults, start is 1350 and end is 450, so start > end and the window wraps
     * midnight. At 23:00 (1380) current >= start, so the result is true. At 12:00 (720) neither
     * condition holds, so the result is false. If start equals end, the first branch can never
     * hold, so quiet hours never apply.
     */
    private boolean isQuietHours(SharedPreferences prefs) {
        int start = parseMinutes(prefs.getString("quietHoursStart", "22:30"), 22 * 60 + 30);
        int end = parseMinutes(prefs.getString("quietHoursEnd", "07:30"), 7 * 60 + 30);
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so quiet hours follow local
        // wall-clock time.
        int current = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        return start <= end ? current >= start && current < end : current >= start || current < end;
    }

    /**
     * Parses "H:MM" into minutes since midnight: "7:05" gives 425. Null, "7", "24:00", "7:60" and
     * non-numeric parts all return the fallback.
     */
    private int parseMinutes(String value, int fallback) {
        try {
            String[] parts = value == null ? new String[0] : value.split(":");
            if (parts.length != 2) return fallback;
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return fallback;
            return hour * 60 + minute;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Nothing is sent unless a session token is stored. The POST runs on a new thread because
     * network access on the main thread is refused. Any failure is dropped, with no retry here.
     */
    private void registerToken(String token) {
        String sessionToken = getSharedPreferences("presence-native", MODE_PRIVATE).getString("sessionToken", "");
        if (sessionToken == null || sessionToken.isEmpty()) return;
        new Thread(() -> {
            try {
                URL url = new URL("https://presence-app.example/api/presence.php?route=" + URLEncoder.encode("/api/push-token", "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Presence-Session", sessionToken);
                byte[] body = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
                // Reading the response code is what makes HttpURLConnection send the buffered
                // request and wait for the reply. The code itself is not checked.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }).start();
    }
}
