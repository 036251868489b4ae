/*
 * Runs a foreground Android service that registers for GPS and network location updates, decides
 * when a fresh fix differs enough to upload, and posts it as JSON on a worker thread, keeping the
 * last failed body in preferences. Alongside it, the service polls a session endpoint from a
 * main-looper handler, turns new partner events into notifications, and raises a speed alert that
 * rearms only after the speed drops well below the threshold. onStartCommand must run first: it
 * merges intent extras with stored preferences, posts the foreground notification, then starts
 * event polling and location tracking. Status, errors and timestamps are exchanged with the rest
 * of the app through the "presence-native" preferences file.
 */
package fr.selvonix.presence;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener, so each removeUpdates(this) drops the GPS and network
 * registrations together.
 */
public class PresenceLocationService extends Service implements LocationListener {
  /**
   * Any intent whose action is not ACTION_STOP, including the null intent of a sticky restart,
   * starts or refreshes tracking.
   */
  public static final String ACTION_START = "fr.selvonix.presence.START_TRACKING";
  public static final String ACTION_STOP = "fr.selvonix.presence.STOP_TRACKING";
  /**
   * A missing string extra keeps the current field value and a missing boolean extra keeps the
   * current flag.
   */
  public static final String EXTRA_API_URL = "apiUrl";
  public static final String EXTRA_SESSION_TOKEN = "sessionToken";
  public static final String EXTRA_DEVICE_ID = "deviceId";
  public static final String EXTRA_SPEED_SHARING = "speedSharing";
  public static final String EXTRA_BATTERY_SHARING = "batterySharing";
  public static final String EXTRA_ACTIVITY_SHARING = "activitySharing";
  public static final String EXTRA_LOCATION_SHARING = "locationSharing";
  public static final String EXTRA_TRACKING_PRECISION = "trackingPrecision";

  /**
   * createChannel registers the tracking, events and speed channels on API 26 and above.
   */
  private static final String CHANNEL_ID = "presence_location";
  private static final String EVENTS_CHANNEL_ID = "presence_couple_events";
  private static final String EMERGENCY_CHANNEL_ID = "presence_emergency_alerts";
  private static final String SPEED_CHANNEL_ID = "presence_speed_alerts";
  /**
   * Fixed ids for the ongoing notification and the speed alert, so a new speed alert replaces the
   * previous one instead of stacking.
   */
  private static final int NOTIFICATION_ID = 4307;
  private static final int SPEED_NOTIFICATION_ID = 4601;
  /**
   * eventPollInterval picks one minute when no FCM token is stored and fifteen minutes once one
   * is.
   */
  private static final long EVENT_POLL_WITHOUT_FCM_MS = 60000;
  private static final long EVENT_POLL_WITH_FCM_MS = 15 * 60 * 1000;

  /**
   * Filled from the start intent, then from preferences; an empty string means not yet known.
   */
  private String apiUrl = "";
  private String sessionToken = "";
  private String deviceId = "";
  private boolean speedSharing = true;
  private boolean batterySharing = true;
  private boolean activitySharing = true;
  private boolean locationSharing = true;
  private String trackingPrecision = "balanced";
  /**
   * Set only after the server accepted a fix, on the main handler; 0 means nothing has been sent
   * yet.
   */
  private long lastSentAt = 0;
  /**
   * Wall-clock time of the last fix judged as movement; 0 means movement was never seen.
   */
  private long lastMovementAt = 0;
  /**
   * Copy of the fix last accepted by the server, the reference for the upload distance.
   */
  private Location lastUploadedLocation;
  /**
   * Copy of the previous fresh fix, the reference for displacement and elapsed time in movement
   * detection.
   */
  private Location lastObservedLocation;
  /**
   * -1 before the first accepted upload, so the first fix can never count as a speed band change.
   */
  private int lastUploadedSpeedBand = -1;
  private boolean moving = false;
  private LocationManager locationManager;
  /**
   * Main-looper handler: poll scheduling and post-upload bookkeeping run here, so the
   * last-uploaded fields are written on that thread.
   */
  private final Handler eventHandler = new Handler(Looper.getMainLooper());
  private final Runnable eventPoll = this::pollPartnerEvents;
  /**
   * Incremented per partner notification so each gets its own id and request code; quick replies
   * offset it by 10000 and 20000.
   */
  private int eventNotificationId = 4400;
  /**
   * Volatile because the poll worker thread reads it in its finally block to decide whether to
   * reschedule.
   */
  private volatile boolean eventPolling = false;
  /**
   * Set by publishLocation before the worker starts and cleared when the upload finishes or its
   * body cannot be built, so uploads never overlap.
   */
  private final AtomicBoolean uploadInFlight = new AtomicBoolean(false);
  /**
   * Parameters of the current provider registration; -1 means nothing registered and forces
   * configureLocationUpdates to register again.
   */
  private long registeredInterval = -1;
  private boolean registeredGps;
  private boolean registeredNetwork;

  @Override
  public void onCreate() {
    super.onCreate();
    // Stores this instance's creation time in the shared preferences file.
    getSharedPreferences("presence-native", MODE_PRIVATE).edit()
      .putLong("trackingServiceStartedAt", System.currentTimeMillis())
      .apply();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop intent tears everything down and returns START_NOT_STICKY so the system does not
    // recreate the service.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopTracking();
      stopSelf();
      return START_NOT_STICKY;
    }

    // On a sticky restart the intent is null, so the fields keep what this instance already holds
    // and the preference fallbacks below fill the gaps.
    if (intent != null) {
      apiUrl = intent.getStringExtra(EXTRA_API_URL) != null ? intent.getStringExtra(EXTRA_API_URL) : apiUrl;
      sessionToken = intent.getStringExtra(EXTRA_SESSION_TOKEN) != null ? intent.getStringExtra(EXTRA_SESSION_TOKEN) : sessionToken;
      deviceId = intent.getStringExtra(EXTRA_DEVICE_ID) != null ? intent.getStringExtra(EXTRA_DEVICE_ID) : deviceId;
      speedSharing = intent.getBooleanExtra(EXTRA_SPEED_SHARING, speedSharing);
      batterySharing = intent.getBooleanExtra(EXTRA_BATTERY_SHARING, batterySharing);
      activitySharing = intent.getBooleanExtra(EXTRA_ACTIVITY_SHARING, activitySharing);
      locationSharing = intent.getBooleanExtra(EXTRA_LOCATION_SHARING, locationSharing);
      trackingPrecision = PresenceTrackingPolicy.normalizeMode(intent.getStringExtra(EXTRA_TRACKING_PRECISION));
    }

    // Filling empty values from preferences lets a restart with a null intent resume with the
    // stored token and device id.
    SharedPreferences preferences = getSharedPreferences("presence-native", MODE_PRIVATE);
    // An empty endpoint falls back to a built-in default URL.
    if (apiUrl.isEmpty()) {
      apiUrl = "https://tracking.example/api/presence.php";
    }
    if (sessionToken.isEmpty()) {
      sessionToken = preferences.getString("sessionToken", "");
    }
    if (deviceId.isEmpty()) {
      deviceId = preferences.getString("deviceId", "");
    }
    // Precision and location sharing come from preferences only when the intent lacks the extra,
    // so an explicit extra wins even when it equals the default.
    if (intent == null || !intent.hasExtra(EXTRA_TRACKING_PRECISION)) {
      trackingPrecision = PresenceTrackingPolicy.normalizeMode(
        preferences.getString("trackingPrecision", "balanced")
      );
    }
    if (intent == null || !intent.hasExtra(EXTRA_LOCATION_SHARING)) {
      locationSharing = preferences.getBoolean("locationSharing", true);
    }

    // Persists the effective sharing flag and clears any earlier issue, so a new start begins
    // without a stale error.
    preferences.edit()
      .putBoolean("locationSharing", locationSharing)
      .remove("trackingIssue")
      .remove("trackingIssueAt")
      .apply();

    // Channels must exist before startForeground posts the ongoing notification on API 26 and
    // above.
    createChannel();

    // A SecurityException from startForeground is recorded as a permission issue and the service
    // stops without asking to be restarted.
    try {
      startForeground(NOTIFICATION_ID, notification());
    } catch (SecurityException error) {
      trackingIssue("Android refuse le suivi : vérifiez les autorisations de localisation");
      stopSelf();
      return START_NOT_STICKY;
    }
    // Scheduled again in onDestroy and onTaskRemoved.
    PresenceTrackingWatchdogJobService.schedule(this);
    startEventPolling();
    startTracking();
    // START_STICKY lets the system recreate the service with a null intent, which the preference
    // fallbacks above handle.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Checks session, sharing choice, permission and provider state in that order; each failure
   * leaves a trackingIssue message in preferences.
   */
  private void startTracking() {
    // Without all three connection values there is nowhere to upload, so the whole service stops.
    if (apiUrl.isEmpty() || sessionToken.isEmpty() || deviceId.isEmpty()) {
      trackingIssue("Session HOLARI manquante");
      stopSelf();
      return;
    }

    // With sharing off the service stays up for event polling but drops any registration;
    // resetting registeredInterval makes a later configureLocationUpdates register again.
    if (!locationSharing) {
      if (locationManager != null) locationManager.removeUpdates(this);
      registeredInterval = -1;
      return;
    }

    // Either fine or coarse permission is enough; lacking both, the service keeps polling events
    // but gets no location updates.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      trackingIssue("Permission de localisation manquante");
      return;
    }

    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // At least one of the GPS or network providers must be enabled.
    if (locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
      trackingIssue("Localisation Android désactivée");
      return;
    }

    configureLocationUpdates(true);
  }

  /**
   * Registers every enabled provider with the interval and distance PresenceTrackingPolicy gives
   * for the current precision and moving state; includeLastKnown also replays the newest cached
   * fix through onLocationChanged.
   */
  private void configureLocationUpdates(boolean includeLastKnown) {
    if (locationManager == null) return;
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    long interval = PresenceTrackingPolicy.requestInterval(trackingPrecision, moving);
    float distance = PresenceTrackingPolicy.requestDistance(trackingPrecision, moving);
    try {
      boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      // Only interval and provider availability are compared, so a call with the same interval and
      // the same enabled providers changes nothing.
      if (
        registeredInterval == interval &&
        registeredGps == gpsEnabled &&
        registeredNetwork == networkEnabled
      ) {
        return;
      }
      // Removes the old registration first and marks the state unregistered, so a failure below
      // leaves registeredInterval at -1.
      locationManager.removeUpdates(this);
      registeredInterval = -1;
      if (gpsEnabled) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, this);
      }
      if (networkEnabled) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, distance, this);
      }
      registeredInterval = interval;
      registeredGps = gpsEnabled;
      registeredNetwork = networkEnabled;

      // Example: a cached GPS fix at time 1000 and a network fix at 1500 picks the network fix; it
      // still has to pass the freshness check in onLocationChanged.
      if (includeLastKnown) {
        Location lastKnown = gpsEnabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location networkLocation = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        if (networkLocation != null && (lastKnown == null || networkLocation.getTime() > lastKnown.getTime())) {
          lastKnown = networkLocation;
        }
        if (lastKnown != null) {
          onLocationChanged(lastKnown);
        }
      }
    } catch (Exception error) {
      // Any failure while registering records the issue and stops the service.
      trackingIssue("Impossible de démarrer le suivi GPS");
      stopSelf();
    }
  }

  /**
   * Used by the stop action and onDestroy: removes location updates, cancels the pending poll and
   * removes the ongoing notification.
   */
  private void stopTracking() {
    if (locationManager != null) {
      locationManager.removeUpdates(this);
    }
    eventHandler.removeCallbacks(eventPoll);
    // Clearing the flag also keeps a poll already running on its worker thread from rescheduling
    // itself in its finally block.
    eventPolling = false;
    registeredInterval = -1;
    stopForeground(true);
  }

  /**
   * Handles fixes from both providers and the replayed cached fix: drops stale ones, updates
   * movement state, may re-register with new parameters, then hands the fix to publishLocation.
   */
  @Override
  public void onLocationChanged(Location location) {
    long now = System.currentTimeMillis();
    // Freshness is judged by PresenceTrackingPolicy from the fix time against the wall clock.
    if (!PresenceTrackingPolicy.isFreshLocation(now, location.getTime())) {
      return;
    }
    // A fresh fix shows tracking works, so earlier issues are cleared.
    getSharedPreferences("presence-native", MODE_PRIVATE).edit()
      .putLong("lastLocationObservedAt", now)
      .remove("trackingIssue")
      .remove("trackingIssueAt")
      .apply();

    // The first fix gives zero displacement and zero elapsed; elapsed is clamped at 0 when a fix
    // is older than the previous one, as can happen between providers.
    float displacement = lastObservedLocation == null ? 0 : location.distanceTo(lastObservedLocation);
    long elapsed = lastObservedLocation == null
      ? 0
      : Math.max(0, location.getTime() - lastObservedLocation.getTime());
    if (PresenceTrackingPolicy.movementDetected(
      location.hasSpeed(),
      location.hasSpeed() ? location.getSpeed() : 0,
      displacement,
      elapsed
    )) {
      lastMovementAt = now;
    }
    // Moving stays true for MOVEMENT_GRACE_MS after the last detected movement.
    boolean nextMoving = lastMovementAt > 0
      && now - lastMovementAt <= PresenceTrackingPolicy.MOVEMENT_GRACE_MS;
    // A copy, so the stored reference point does not share the caller's Location object.
    lastObservedLocation = new Location(location);
    // Re-registers only when the moving state flips, and without replaying the cached fix, which
    // would re-enter this method.
    if (nextMoving != moving) {
      moving = nextMoving;
      configureLocationUpdates(false);
    }

    publishLocation(location);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {
    if (locationSharing) configureLocationUpdates(true);
  }

  @Override
  public void onProviderDisabled(String provider) {
    if (locationSharing) configureLocationUpdates(false);
  }

  /**
   * Shows any speed alert, then decides whether to upload; at most one upload runs at a time and
   * fixes arriving meanwhile are dropped, not queued.
   */
  private void publishLocation(Location location) {
    maybeShowSpeedAlert(location);
    long now = System.currentTimeMillis();
    // Float.MAX_VALUE stands for no previous upload, so any distance threshold in shouldUpload is
    // exceeded the first time.
    float distance = lastUploadedLocation == null
      ? Float.MAX_VALUE
      : location.distanceTo(lastUploadedLocation);
    int speedBand = PresenceTrackingPolicy.speedBand(
      location.hasSpeed(),
      location.hasSpeed() ? location.getSpeed() : 0
    );
    // A band change counts only once a band has been uploaded.
    boolean speedBandChanged = lastUploadedSpeedBand >= 0
      && speedBand != lastUploadedSpeedBand;
    if (!PresenceTrackingPolicy.shouldUpload(
      trackingPrecision,
      now,
      lastSentAt,
      distance,
      speedBandChanged
    )) {
      return;
    }
    // compareAndSet claims the upload slot atomically; a fix arriving during an upload returns
    // here and is not retried.
    if (!uploadInFlight.compareAndSet(false, true)) {
      return;
    }
    // Snapshot stored as lastUploadedLocation if the send succeeds.
    Location uploadingLocation = new Location(location);
    // The attempt time is recorded before any network work.
    getSharedPreferences("presence-native", MODE_PRIVATE).edit()
      .putLong("lastLocationUploadAttemptAt", now)
      .apply();
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        body.put("speedSharing", speedSharing);
        body.put("batterySharing", batterySharing);
        body.put("activitySharing", activitySharing);
        body.put("lat", location.getLatitude());
        body.put("lng", location.getLongitude());
        // Accuracy falls back to 25 when the fix has none; speed is sent only with speed sharing
        // on and a speed present, otherwise JSON null.
        body.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 25);
        body.put("speed", speedSharing && location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
        body.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
        body.put("isApproximate", false);
        // Battery level is JSON null when battery sharing is off.
        body.put("batteryLevel", batterySharing ? batteryLevel() : JSONObject.NULL);
        body.put("placeLabel", "");

        // Network I/O stays on this worker thread; the bookkeeping is posted to the main handler
        // so the upload fields change only there.
        boolean sent = sendLocationWithQueue(body);
        eventHandler.post(() -> {
          // Only a successful send moves the baseline, so after a failure the next fix is compared
          // against the last accepted one.
          if (sent) {
            lastSentAt = now;
            lastUploadedLocation = uploadingLocation;
            lastUploadedSpeedBand = speedBand;
          }
          uploadInFlight.set(false);
        });
      } catch (Exception error) {
        trackingIssue("Préparation de la position impossible");
        uploadInFlight.set(false);
      }
    }).start();
  }

  /**
   * Posts one body and reports success; on failure the body replaces any earlier pendingLocation,
   * so at most one unsent fix is kept.
   */
  private boolean sendLocationWithQueue(JSONObject body) {
    SharedPreferences preferences = getSharedPreferences("presence-native", MODE_PRIVATE);
    try {
      postJson(routeUrl("/api/location"), body);
      preferences.edit()
        .remove("pendingLocation")
        .remove("lastLocationUploadError")
        .remove("lastLocationUploadErrorAt")
        .remove("trackingIssue")
        .remove("trackingIssueAt")
        .putLong("lastLocationUploadAt", System.currentTimeMillis())
        .apply();
      // On success the widget provider is asked to refresh from the server if stale.
      PresenceCoupleWidgetProvider.refreshFromServerIfStale(this);
      return true;
    } catch (Exception error) {
      preferences.edit()
        .putString("pendingLocation", body.toString())
        .putString("lastLocationUploadError", uploadErrorLabel(error))
        .putLong("lastLocationUploadErrorAt", System.currentTimeMillis())
        .apply();
      return false;
    }
  }

  /**
   * postJson's message ends with the status, so "Presence API returned 401" matches " 401" and
   * maps to the expired-session label.
   */
  private String uploadErrorLabel(Exception error) {
    String message = error.getMessage();
    if (message != null && message.contains(" 401")) return "Connexion HOLARI expirée";
    if (message != null && message.contains(" 403")) return "Connexion HOLARI refusée";
    return "Envoi de la position impossible";
  }

  /**
   * The text and time are cleared again by a fresh fix, a successful upload and a new start.
   */
  private void trackingIssue(String issue) {
    getSharedPreferences("presence-native", MODE_PRIVATE).edit()
      .putString("trackingIssue", issue)
      .putLong("trackingIssueAt", System.currentTimeMillis())
      .apply();
  }

  /**
   * Shows at most one speed notification per crossing of the threshold, with a rearm margin and a
   * five-minute cooldown, keeping the crossing flag in preferences so it survives restarts.
   */
  private void maybeShowSpeedAlert(Location location) {
    SharedPreferences preferences = getSharedPreferences("presence-native", MODE_PRIVATE);
    // Alerts disabled or a fix without speed clears the crossing flag, so the next fast fix can
    // alert again.
    if (!preferences.getBoolean("speedAlertEnabled", true) || !location.hasSpeed()) {
      preferences.edit().putBoolean("speedAlertAboveThreshold", false).apply();
      return;
    }

    // Fixes less precise than 35 m are ignored and leave the flag as it was.
    if (location.hasAccuracy() && location.getAccuracy() > 35) {
      return;
    }

    // The threshold is clamped to 10..400 km/h; speed arrives in m/s, so 36.2 m/s times 3.6 rounds
    // to 130 km/h.
    int threshold = Math.max(10, Math.min(400, preferences.getInt("speedAlertThresholdKmh", 130)));
    int speedKmh = Math.round(location.getSpeed() * 3.6f);
    // L'alerte se réarme une fois la vitesse nettement redescendue sous le seuil.
    int clearBelow = threshold - Math.max(5, threshold / 10);
    // With the default 130 km/h, clearBelow is 130 - max(5, 13) = 117; with 30 km/h it is 30 - 5 =
    // 25.
    boolean above = preferences.getBoolean("speedAlertAboveThreshold", false);

    // At or under clearBelow the crossing ends and the flag is cleared.
    if (speedKmh <= clearBelow) {
      if (above) {
        preferences.edit().putBoolean("speedAlertAboveThreshold", false).apply();
      }
      return;
    }

    // Between clearBelow and the threshold nothing changes, and while the flag is set no new alert
    // fires.
    if (speedKmh < threshold || above) {
      return;
    }

    // Flag and timestamp are written before the cooldown check, so a crossing suppressed by the
    // cooldown still counts and restarts the five-minute window.
    long now = System.currentTimeMillis();
    long lastAlertAt = preferences.getLong("speedAlertLastAt", 0);
    preferences.edit()
      .putBoolean("speedAlertAboveThreshold", true)
      .putLong("speedAlertLastAt", now)
      .apply();

    // A new crossing three minutes after the last one sets the flag but shows nothing.
    if (now - lastAlertAt < 5 * 60 * 1000) {
      return;
    }

    Intent launch = new Intent(this, MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    PendingIntent activity = PendingIntent.getActivity(
      this,
      SPEED_NOTIFICATION_ID,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // The title switches at 40 km/h over the threshold, so from 170 km/h with the default 130.
    String title = speedKmh >= threshold + 40 ? "Mode fusée détecté 🚀" : "Ça décoiffe !";
    String body = speedKmh + " km/h détectés. Doucement, pilote 😄";
    Notification notification = new NotificationCompat.Builder(this, SPEED_CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(activity)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .build();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(SPEED_NOTIFICATION_ID, notification);
  }

  /**
   * Battery capacity in percent as reported by BatteryManager.
   */
  private int batteryLevel() {
    BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
    return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
  }

  /**
   * A .php base gets the route as an encoded query parameter, so "/api/location" becomes
   * "?route=%2Fapi%2Flocation"; any other base loses trailing slashes and gets the route appended,
   * so base/ and base both give base/api/location.
   */
  private String routeUrl(String route) throws Exception {
    if (apiUrl.endsWith(".php")) {
      return apiUrl + "?route=" + URLEncoder.encode(route, "UTF-8");
    }
    return apiUrl.replaceAll("/+$", "") + route;
  }

  /**
   * Sends the body with the session token header and throws IllegalStateException for any non-2xx
   * status, with the code in the message for uploadErrorLabel.
   */
  private void postJson(String target, JSONObject body) throws Exception {
    URL url = new URL(target);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("X-Presence-Session", sessionToken);
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    try (OutputStream stream = connection.getOutputStream()) {
      stream.write(bytes);
    }
    int status = connection.getResponseCode();
    // Disconnects before checking the status; the response body is not read.
    connection.disconnect();
    if (status < 200 || status >= 300) {
      throw new IllegalStateException("Presence API returned " + status);
    }
  }

  /**
   * Does nothing while polling is on; removeCallbacks before post keeps a single pending poll in
   * the queue.
   */
  private void startEventPolling() {
    if (eventPolling) return;
    eventPolling = true;
    eventHandler.removeCallbacks(eventPoll);
    eventHandler.post(eventPoll);
  }

  /**
   * Runs on the main handler; each run schedules at most one follow-up, either directly when the
   * session is incomplete or from the worker's finally block, so only one poll cycle stays active.
   */
  private void pollPartnerEvents() {
    if (!eventPolling) return;
    if (sessionToken.isEmpty() || deviceId.isEmpty()) {
      if (eventPolling) {
        eventHandler.postDelayed(eventPoll, eventPollInterval());
      }
      return;
    }

    // Any failure is swallowed and the next poll is still scheduled in finally.
    new Thread(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(routeUrl("/api/session")).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("X-Presence-Session", sessionToken);
        int status = connection.getResponseCode();
        // Only 2xx responses are parsed and update lastEventSyncAt; other statuses just wait for
        // the next poll.
        if (status >= 200 && status < 300) {
          StringBuilder response = new StringBuilder();
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) response.append(line);
          }
          // Events are inspected on this worker thread, which also posts their notifications.
          inspectPartnerEvents(new JSONObject(response.toString()));
          getSharedPreferences("presence-native", MODE_PRIVATE).edit()
            .putLong("lastEventSyncAt", System.currentTimeMillis())
            .apply();
        }
        connection.disconnect();
      } catch (Exception ignored) {
      } finally {
        if (eventPolling) {
          eventHandler.postDelayed(eventPoll, eventPollInterval());
        }
      }
    }).start();
  }

  /**
   * Read on every reschedule, so storing or clearing an FCM token changes the delay from the next
   * poll on.
   */
  private long eventPollInterval() {
    String fcmToken = getSharedPreferences("presence-native", MODE_PRIVATE).getString("fcmToken", "");
    return fcmToken != null && !fcmToken.isEmpty()
      ? EVENT_POLL_WITH_FCM_MS
      : EVENT_POLL_WITHOUT_FCM_MS;
  }

  /**
   * Treats the array as newest first: the first id becomes the new marker and events are walked
   * until the previously seen id. The first sync only stores the marker, so existing history
   * raises no notifications.
   */
  private void inspectPartnerEvents(JSONObject data) {
    JSONArray events = data.optJSONArray("events");
    if (events == null || events.length() == 0) return;
    String newestId = events.optJSONObject(0) != null ? events.optJSONObject(0).optString("id", "") : "";
    if (newestId.isEmpty()) return;

    SharedPreferences preferences = getSharedPreferences("presence-native", MODE_PRIVATE);
    String previousId = preferences.getString("serviceLastEventId", "");
    if (previousId == null || previousId.isEmpty()) {
      preferences.edit().putString("serviceLastEventId", newestId).apply();
      return;
    }

    for (int index = 0; index < events.length(); index++) {
      JSONObject event = events.optJSONObject(index);
      if (event == null) continue;
      // Stops at the last seen event; if that id is no longer listed, every event in the response
      // is considered.
      if (previousId.equals(event.optString("id", ""))) break;
      // Events sent from this device are skipped.
      if (deviceId.equals(event.optString("from", ""))) continue;
      if (shouldNotify(event.optString("type", ""))) showPartnerNotification(event);
    }
    // The marker moves to the newest id even when events were filtered out or not shown.
    preferences.edit().putString("serviceLastEventId", newestId).apply();
  }

  /**
   * Emergencies bypass quiet hours and toggles; other types are silenced during quiet hours, then
   * gated by their category toggle; relationship_date and pair notify outside quiet hours, and
   * unknown types never notify.
   */
  private boolean shouldNotify(String type) {
    SharedPreferences preferences = getSharedPreferences("presence-native", MODE_PRIVATE);
    if ("emergency".equals(type)) return true;
    if (preferences.getBoolean("quietHoursEnabled", false) && isQuietHours(preferences)) return false;
    if ("signal".equals(type)) return preferences.getBoolean("notifySignals", true);
    if (
      "home_left".equals(type) ||
      "home_arrived".equals(type) ||
      "place_left".equals(type) ||
      "place_arrived".equals(type)
    ) return preferences.getBoolean("notifyPlaces", true);
    if (
      "sharing_paused".equals(type) ||
      "sharing_resumed".equals(type)
    ) return preferences.getBoolean("notifySharing", true);
    return "relationship_date".equals(type) || "pair".equals(type);
  }

  /**
   * Works in minutes since midnight, local time; when start is after end the window wraps
   * midnight, so 22:30 to 07:30 covers 1350..1439 and 0..449. Equal start and end gives an empty
   * window.
   */
  private boolean isQuietHours(SharedPreferences preferences) {
    int start = parseMinutes(preferences.getString("quietHoursStart", "22:30"), 22 * 60 + 30);
    int end = parseMinutes(preferences.getString("quietHoursEnd", "07:30"), 7 * 60 + 30);
    Calendar now = Calendar.getInstance();
    int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    if (start <= end) return current >= start && current < end;
    return current >= start || current < end;
  }

  /**
   * Parses "HH:mm", so "07:30" gives 450; a wrong shape, non-numbers or out-of-range fields return
   * the fallback.
   */
  private int parseMinutes(String value, int fallback) {
    try {
      String[] parts = (value == null ? new String[0] : value.split(":"));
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
   * Emergency events go to EmergencyAlertNotifier; other events get a high-priority notification
   * with two quick-reply actions whose distinct request codes keep them separate PendingIntents,
   * e.g. id 4400 gives 14400 and 24400.
   */
  private void showPartnerNotification(JSONObject event) {
    if ("emergency".equals(event.optString("type", ""))) {
      showEmergencyNotification(event);
      return;
    }

    Intent launch = new Intent(this, MainActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    PendingIntent activity = PendingIntent.getActivity(
      this,
      eventNotificationId,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    String glyph = event.optString("glyph", "");
    // The event's title field becomes the body text, with a default when absent.
    String body = event.optString("title", "Nouveau moment HOLARI");
    PendingIntent love = quickReplyIntent(eventNotificationId + 10000, "love", "❤️", "Je t’aime");
    PendingIntent kiss = quickReplyIntent(eventNotificationId + 20000, "kiss", "💋", "Un bisou pour toi");
    Notification notification = new NotificationCompat.Builder(this, EVENTS_CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(glyph.isEmpty() ? "HOLARI" : glyph + " HOLARI")
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(activity)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .addAction(getApplicationInfo().icon, "❤️", love)
      .addAction(getApplicationInfo().icon, "💋", kiss)
      .build();
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Post-increment gives the next partner notification a new id.
    manager.notify(eventNotificationId++, notification);
  }

  private void showEmergencyNotification(JSONObject event) {
    String body = event.optString("title", "Votre partenaire a besoin de vous immédiatement.");
    EmergencyAlertNotifier.show(this, body);
  }

  /**
   * Broadcast to PresenceQuickReplyReceiver carrying the signal name, glyph and label;
   * FLAG_IMMUTABLE keeps the extras as built here.
   */
  private PendingIntent quickReplyIntent(int requestCode, String signal, String glyph, String label) {
    Intent reply = new Intent(this, PresenceQuickReplyReceiver.class)
      .putExtra("signal", signal)
      .putExtra("glyph", glyph)
      .putExtra("label", label);
    return PendingIntent.getBroadcast(
      this,
      requestCode,
      reply,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  /**
   * Channels exist only from API 26; on older versions NotificationCompat ignores the channel ids.
   * Recreating an existing channel keeps the user's importance setting, so this runs on every
   * start.
   */
  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Suivi HOLARI",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Maintient le suivi de localisation consenti.");
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(channel);

    NotificationChannel eventsChannel = new NotificationChannel(
      EVENTS_CHANNEL_ID,
      "Moments du couple",
      NotificationManager.IMPORTANCE_HIGH
    );
    eventsChannel.setDescription("Messages, attentions et changements importants de votre partenaire.");
    eventsChannel.enableVibration(true);
    manager.createNotificationChannel(eventsChannel);
    EmergencyAlertNotifier.createChannel(manager);

    NotificationChannel speedChannel = new NotificationChannel(
      SPEED_CHANNEL_ID,
      "Alertes de vitesse",
      NotificationManager.IMPORTANCE_HIGH
    );
    speedChannel.setDescription("Prévient avec humour lorsque votre seuil de vitesse est dépassé.");
    speedChannel.enableVibration(true);
    manager.createNotificationChannel(speedChannel);
  }

  /**
   * Ongoing foreground notification, low priority and public on the lock screen, with an Urgence
   * action that opens EmergencyActivity in a new task.
   */
  private Notification notification() {
    Intent emergency = new Intent(this, EmergencyActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent emergencyIntent = PendingIntent.getActivity(
      this,
      4308,
      emergency,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("HOLARI")
      .setContentText("Votre partenaire peut vous voir")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .addAction(
        getApplicationInfo().icon,
        "Urgence",
        emergencyIntent
      )
      .build();
  }

  /**
   * The watchdog is scheduled before tracking is torn down.
   */
  @Override
  public void onDestroy() {
    PresenceTrackingWatchdogJobService.schedule(this);
    stopTracking();
    super.onDestroy();
  }

  /**
   * Only the watchdog is rescheduled when the task is removed; the service is not stopped here.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    PresenceTrackingWatchdogJobService.schedule(this);
    super.onTaskRemoved(rootIntent);
  }
}
