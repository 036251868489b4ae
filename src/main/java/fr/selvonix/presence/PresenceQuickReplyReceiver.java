/*
 * Handles the quick-reply buttons of the moment notification. It posts the chosen signal, glyph
 * and label as JSON to the server's signals route, authenticated by the session token stored in
 * shared preferences. Without a session, nothing is sent.
 */
package fr.selvonix.presence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PresenceQuickReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String sessionToken = context.getSharedPreferences("presence-native", Context.MODE_PRIVATE)
            .getString("sessionToken", "");
        if (sessionToken == null || sessionToken.isEmpty()) return;
        String signal = intent.getStringExtra("signal");
        String glyph = intent.getStringExtra("glyph");
        String label = intent.getStringExtra("label");
        // goAsync keeps the broadcast alive after onReceive returns, so the thread can finish the
        // request. The finish in the finally block must run on every path, or the system waits
        // until its broadcast timeout.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                // Missing extras fall back to a default signal, glyph and label, so an intent
                // without extras still sends a complete payload.
                JSONObject payload = new JSONObject()
                    .put("signal", signal == null ? "love" : signal)
                    .put("glyph", glyph == null ? "\u2764\ufe0f" : glyph)
                    .put("label", label == null ? "Je pense \u00e0 toi" : label);
                URL url = new URL("https://presence-app.example/api/presence.php?route=" + URLEncoder.encode("/api/signals", "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(12000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Presence-Session", sessionToken);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode sends the request. The status and any exception are both
                // ignored, so a failed reply gives the user no feedback.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }).start();
    }
}
