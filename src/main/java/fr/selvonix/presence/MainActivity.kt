/*
 * Builds the whole screen in code and wires each button to a handler that reads or writes the
 * shared preferences, starts or stops PresenceLocationService, or calls the presence API on a
 * worker thread. Sign-in stores the session and device id, asks for permissions and starts the
 * foreground service with extras copied from the preferences; saving settings restarts the service
 * the same way. refreshSession fetches /api/session in the background. showSession then renders
 * the partner line, the live dot and the widget cache, and, for an emergency launch, a map intent
 * for the partner's last position. Every network call goes through callApi, which
 * EmergencyActivity also uses.
 */
package fr.selvonix.presence

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Main screen: sign-in that starts the tracking service, the partner's last position and the
 * tracking status, sharing the position now, and the settings the service and notifications read.
 */
class MainActivity : AppCompatActivity() {
  companion object {
    private const val API_URL = "https://presence-app.example/api/presence.php"
    /**
     * Pairs of stored mode and radio label; the order of this list fixes the radio ids 1 to 3 that
     * buildScreen assigns.
     */
    private val PRECISIONS = listOf("precise" to "Précis", "balanced" to "Équilibré", "economy" to "Économie")

    /** Calls the presence API with the session header; returns the body or throws on a non-2xx status. */
    fun callApi(session: String, method: String, route: String, body: JSONObject? = null): String {
      // The route travels URI-encoded in the query string, so "/api/session" becomes
      // route=%2Fapi%2Fsession on one endpoint.
      val connection = URL("$API_URL?route=${Uri.encode(route)}").openConnection() as HttpURLConnection
      try {
        // A stalled connect or read fails after 12 s with an exception, which the callers'
        // runCatching turns into an error message.
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        connection.requestMethod = method
        connection.setRequestProperty("X-Presence-Session", session)
        if (body != null) {
          connection.doOutput = true
          connection.setRequestProperty("Content-Type", "application/json")
          // The body is written before responseCode is read, because reading responseCode is what
          // completes the request; use closes the stream first.
          connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // Any status outside 200..299 throws here, so callers only ever parse a successful body.
        if (status !in 200..299) throw IllegalStateException("Presence API returned $status")
        return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      } finally {
        // Runs on every path, including the throw above.
        connection.disconnect()
      }
    }
  }

  /**
   * The same file name is used by EmergencyActivity and PresenceProximityStabilizer, so the token
   * and the proximity keys share one store.
   */
  private val prefs by lazy { getSharedPreferences("presence-native", Context.MODE_PRIVATE) }
  private val uiTypeface by lazy { ResourcesCompat.getFont(this, R.font.manrope) ?: Typeface.DEFAULT }
  private val editorialTypeface by lazy { ResourcesCompat.getFont(this, R.font.newsreader) ?: Typeface.SERIF }
  private val ink = Color.rgb(31, 26, 36)
  private val accent = Color.rgb(183, 69, 94)
  private lateinit var sessionField: EditText
  private lateinit var deviceField: EditText
  private lateinit var statusField: EditText
  private lateinit var message: TextView
  private lateinit var trackingStatus: TextView
  private lateinit var partnerText: TextView
  private lateinit var liveSlot: FrameLayout
  private lateinit var liveDot: View
  private lateinit var precision: RadioGroup
  /**
   * Keyed by preference name; saveSettings writes every box back under its own key.
   */
  private val switches = mutableMapOf<String, CheckBox>()
  private lateinit var quietStart: EditText
  private lateinit var quietEnd: EditText
  private lateinit var speedThreshold: EditText
  /**
   * Set from the launching intent or a new intent, and cleared in showSession after it has been
   * acted on once, so a later refresh does not reopen the map.
   */
  private var openEmergencyEvent = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(buildScreen())
    // Read after the views exist and before refreshSession, whose result showSession checks
    // against this flag.
    openEmergencyEvent = intent.getBooleanExtra("openEmergencyEvent", false)
    refreshSession()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the intent keeps getIntent current. An intent without the extra leaves a pending
    // flag set.
    setIntent(intent)
    if (intent.getBooleanExtra("openEmergencyEvent", false)) {
      openEmergencyEvent = true
      refreshSession()
    }
  }

  override fun onResume() {
    super.onResume()
    // Re-reads the status keys whenever the screen returns, since this class never writes
    // trackingIssue or lastLocationUploadError itself.
    showTrackingStatus()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Tracking started before the answer recorded the missing permission; it starts again now.
    if (hasLocationPermission() && session().isNotEmpty()) startTracking()
  }

  private fun buildScreen(): View {
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(16), dp(20), dp(28))
    }
    content.addView(text("HOLARI", 30f, false, ink).apply { typeface = editorialTypeface })
    trackingStatus = text("", 14f, true, accent).also(content::addView)
    message = text("", 14f, false, ink).also(content::addView)

    content.addView(title("Connexion"))
    // Prefilled from storage. After sign-out the token field is emptied while the device id field
    // keeps its value.
    sessionField = field("Jeton de session", prefs.getString("sessionToken", "").orEmpty()).also(content::addView)
    deviceField = field("Identifiant de l’appareil", prefs.getString("deviceId", "").orEmpty()).also(content::addView)
    content.addView(action("link", "Se connecter et suivre", ::signIn))
    content.addView(action("link", "Se déconnecter", ::signOut))

    content.addView(title("Votre partenaire"))
    val partnerRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    liveSlot = FrameLayout(this).also { partnerRow.addView(it, LinearLayout.LayoutParams(dp(18), dp(18))) }
    partnerText = text("", 15f, false, ink).also { partnerRow.addView(it) }
    content.addView(partnerRow)
    liveDot = View(this).apply {
      contentDescription = "Position en direct"
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.rgb(76, 211, 138))
      }
      // Built once and reused; showSession adds it to liveSlot or removes it on every refresh.
      layoutParams = FrameLayout.LayoutParams(dp(10), dp(10), Gravity.CENTER)
      val pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.25f).apply {
        duration = 900
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
      }
      addOnAttachStateChangeListener(LivePulseAttachListener(pulse))
    }
    content.addView(action("refresh", "Actualiser", ::refreshSession))

    content.addView(title("Partager ma position"))
    statusField = field("Statut (ex. Au travail)", "").also(content::addView)
    content.addView(action("location", "Partager ma position maintenant", ::shareNow))

    content.addView(title("Réglages"))
    precision = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
    // The stored mode goes through normalizeMode before matching. If the result equals none of the
    // three modes, no radio is checked and saveSettings falls back to balanced.
    val storedPrecision = PresenceTrackingPolicy.normalizeMode(prefs.getString("trackingPrecision", "balanced"))
    PRECISIONS.forEachIndexed { index, (mode, label) ->
      precision.addView(RadioButton(this).apply {
        // Ids start at 1, so index 0 gets id 1; saveSettings finds the checked button by
        // checkedRadioButtonId and reads its tag.
        id = index + 1
        text = label
        tag = mode
        typeface = uiTypeface
      })
      if (mode == storedPrecision) precision.check(index + 1)
    }
    content.addView(precision)
    listOf(
      "locationSharing" to "Partager ma position",
      "notifySignals" to "Notifier les attentions",
      "notifyPlaces" to "Notifier les arrivées et départs",
      "notifySharing" to "Notifier les pauses de partage",
      "quietHoursEnabled" to "Heures calmes",
      "speedAlertEnabled" to "Alerte de vitesse",
    ).forEach { (key, label) ->
      val defaultValue = key != "quietHoursEnabled"
      // Every switch defaults to on except quiet hours, which stays off until the user ticks it.
      switches[key] = CheckBox(this).apply {
        text = label
        typeface = uiTypeface
        isChecked = prefs.getBoolean(key, defaultValue)
      }.also(content::addView)
    }
    quietStart = field("Début des heures calmes (H:MM)", prefs.getString("quietHoursStart", "22:30").orEmpty()).also(content::addView)
    quietEnd = field("Fin des heures calmes (H:MM)", prefs.getString("quietHoursEnd", "07:30").orEmpty()).also(content::addView)
    // Defaults to 130 km/h when nothing is stored; saveSettings also falls back to 130 for an
    // empty field.
    speedThreshold = field("Seuil de vitesse (km/h)", prefs.getInt("speedAlertThresholdKmh", 130).toString()).apply {
      inputType = InputType.TYPE_CLASS_NUMBER
    }.also(content::addView)
    content.addView(action("settings", "Enregistrer les réglages", ::saveSettings))

    return ScrollView(this).apply {
      setBackgroundColor(Color.rgb(250, 246, 241))
      addView(content)
    }
  }

  private fun session() = prefs.getString("sessionToken", "").orEmpty()

  private fun signIn() {
    val session = sessionField.text.toString().trim()
    val device = deviceField.text.toString().trim()
    if (session.isEmpty() || device.isEmpty()) {
      say("Saisissez le jeton de session et l’identifiant de l’appareil.")
      return
    }
    // apply writes in the background but updates the in-memory values at once, so startTracking
    // below already reads the new token and device id.
    prefs.edit().putString("sessionToken", session).putString("deviceId", device).apply()
    requestPermissions()
    startTracking()
    say("Connecté : le suivi démarre.")
    showTrackingStatus()
    refreshSession()
  }

  private fun signOut() {
    // The stop is sent as an ordinary command with ACTION_STOP rather than through stopService.
    startService(Intent(this, PresenceLocationService::class.java).setAction(PresenceLocationService.ACTION_STOP))
    // Only the token is removed; the device id and settings stay, so signing in again needs just
    // the token.
    prefs.edit().remove("sessionToken").apply()
    PresenceCoupleWidgetProvider.clear(this)
    sessionField.setText("")
    partnerText.text = ""
    liveSlot.removeAllViews()
    say("Déconnecté : le suivi est arrêté.")
    showTrackingStatus()
  }

  private fun requestPermissions() {
    val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions ask for
    // location alone.
    if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS
    ActivityCompat.requestPermissions(this, wanted.toTypedArray(), 1)
  }

  /**
   * Either fine or coarse location is enough.
   */
  private fun hasLocationPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

  private fun startTracking() {
    val service = Intent(this, PresenceLocationService::class.java)
      .setAction(PresenceLocationService.ACTION_START)
      .putExtra(PresenceLocationService.EXTRA_SESSION_TOKEN, session())
      .putExtra(PresenceLocationService.EXTRA_DEVICE_ID, prefs.getString("deviceId", "").orEmpty())
      .putExtra(PresenceLocationService.EXTRA_SPEED_SHARING, true)
      .putExtra(PresenceLocationService.EXTRA_BATTERY_SHARING, true)
      .putExtra(PresenceLocationService.EXTRA_ACTIVITY_SHARING, true)
      .putExtra(PresenceLocationService.EXTRA_LOCATION_SHARING, prefs.getBoolean("locationSharing", true))
      .putExtra(PresenceLocationService.EXTRA_TRACKING_PRECISION, prefs.getString("trackingPrecision", "balanced"))
    // On API 26 and later this goes through startForegroundService. Each call hands the service a
    // fresh start intent carrying the current values.
    ContextCompat.startForegroundService(this, service)
  }

  private fun saveSettings() {
    // The checked radio's tag holds the mode. With no radio checked the id is -1, findViewById
    // returns null and the mode falls back to balanced. A non-numeric threshold becomes 130.
    val editor = prefs.edit()
      .putString("trackingPrecision", precision.findViewById<View>(precision.checkedRadioButtonId)?.tag as? String ?: "balanced")
      .putString("quietHoursStart", quietStart.text.toString().trim())
      .putString("quietHoursEnd", quietEnd.text.toString().trim())
      .putInt("speedAlertThresholdKmh", speedThreshold.text.toString().toIntOrNull() ?: 130)
    switches.forEach { (key, box) -> editor.putBoolean(key, box.isChecked) }
    editor.apply()
    // A running service reads precision and sharing from its start intent.
    if (session().isNotEmpty()) startTracking()
    say("Réglages enregistrés.")
  }

  private fun shareNow() {
    val manager = getSystemService(LOCATION_SERVICE) as LocationManager
    if (!hasLocationPermission()) {
      requestPermissions()
      say("Autorisez la localisation pour partager votre position.")
      return
    }
    // Only providers the user has enabled are asked; with neither GPS nor network on, the method
    // returns before registering anything.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter(manager::isProviderEnabled)
    if (providers.isEmpty()) {
      say("Localisation Android désactivée")
      return
    }
    // The status text is captured at tap time, not when the fix arrives.
    val listener = FreshLocationListener(manager, this, statusField.text.toString().trim())
    try {
      // One listener is registered on every enabled provider with 0 ms and 0 m minimums, so it
      // receives each fix as soon as either provider produces one.
      providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener) }
      say("Recherche de votre position…")
    } catch (error: SecurityException) {
      say("Autorisez la localisation pour partager votre position.")
    }
  }

  /** Sends the first fresh fix with the typed status, the same fields as the tracking service. */
  fun publishLocation(location: Location, manualStatus: String) {
    val session = session()
    if (session.isEmpty()) {
      say("Connectez-vous pour partager votre position.")
      return
    }
    val battery = (getSystemService(BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // A missing accuracy is sent as 25.0 m. A missing speed or heading becomes JSON null, so the
    // key is still present. The battery level is a percentage.
    val body = JSONObject()
      .put("deviceId", prefs.getString("deviceId", ""))
      .put("speedSharing", true)
      .put("batterySharing", true)
      .put("activitySharing", true)
      .put("lat", location.latitude)
      .put("lng", location.longitude)
      .put("accuracy", if (location.hasAccuracy()) location.accuracy.toDouble() else 25.0)
      .put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)
      .put("heading", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
      .put("isApproximate", false)
      .put("batteryLevel", battery)
      .put("placeLabel", manualStatus)
    // Android forbids network access on the main thread, so the POST runs here; only a successful
    // post triggers a new session fetch that shows the new position.
    thread {
      val sent = runCatching { callApi(session, "POST", "/api/location", body) }.isSuccess
      runOnUiThread {
        say(if (sent) "Position partagée." else "Envoi de la position impossible")
        if (sent) refreshSession()
      }
    }
  }

  private fun refreshSession() {
    val session = session()
    if (session.isEmpty()) {
      if (openEmergencyEvent) say("Connectez-vous pour voir la position de votre partenaire.")
      return
    }
    thread {
      // Any failure, whether in the network or in JSON parsing, yields null, which showSession
      // renders as the unreachable message.
      val data = runCatching { JSONObject(callApi(session, "GET", "/api/session")) }.getOrNull()
      runOnUiThread { showSession(data) }
    }
  }

  private fun showSession(data: JSONObject?) {
    showTrackingStatus()
    if (data == null) {
      partnerText.text = "Impossible de joindre HOLARI pour le moment."
      return
    }
    // The widget snapshot is cached from every successful response, before the partner fields are
    // read.
    PresenceCoupleWidgetProvider.cacheSnapshot(this, data)
    val partner = data.optJSONObject("partner")
    val partnerLocation = partner?.optJSONObject("location")
    val myLocation = data.optJSONObject("device")?.optJSONObject("location")
    // A missing updatedAt reaches locationAgeMs as an empty string. A Long.MAX_VALUE result is
    // treated below as an unknown age.
    val age = PresenceWidgetPolicy.locationAgeMs(partnerLocation?.optString("updatedAt", "").orEmpty(), System.currentTimeMillis())
    partnerText.text = when {
      partner == null -> "Aucun partenaire relié pour le moment."
      // A partner whose sharing is false shows as unavailable even when a location is present; a
      // missing sharing key counts as sharing.
      partnerLocation == null || !partner.optBoolean("sharing", true) ->
        "${partner.optString("name")} : position indisponible"
      else -> buildString {
        append(partner.optString("name"))
        partner.optString("placeLabel").takeIf { it.isNotBlank() }?.let { append(" • ").append(it) }
        if (age != Long.MAX_VALUE) {
          // Shows whole minutes, rounded down and clamped at zero for timestamps ahead of the
          // clock: an age of 150000 ms shows as 2 min.
          append("\nDernière position il y a ${maxOf(0L, age / 60_000L)} min")
        }
        // The distance line appears only when this device also has a location.
        if (myLocation != null) {
          append("\nÀ ").append(PresenceWidgetPolicy.formatDistance(PresenceWidgetPolicy.distanceMeters(
            myLocation.optDouble("lat"), myLocation.optDouble("lng"),
            partnerLocation.optDouble("lat"), partnerLocation.optDouble("lng"),
          )))
        }
      }
    }
    // The dot pulses while it is attached; it is shown only for a partner position at most 5 min old.
    liveSlot.removeAllViews()
    // The range starts at 0, so an unknown age (Long.MAX_VALUE) or a negative one never shows the
    // dot.
    if (partnerLocation != null && age in 0..PresenceWidgetPolicy.RECENT_LOCATION_MS) liveSlot.addView(liveDot)

    if (openEmergencyEvent) {
      // Cleared before acting, so each flagged intent is handled once even when the position is
      // missing.
      openEmergencyEvent = false
      if (partnerLocation == null || !partnerLocation.has("lat")) {
        say("Position de votre partenaire indisponible.")
      } else {
        val lat = partnerLocation.optDouble("lat")
        val lng = partnerLocation.optDouble("lng")
        // The coordinates appear both as the point and as the query, and the partner's URI-encoded
        // name follows as the label: 45.764 and 4.8357 give
        // geo:45.764,4.8357?q=45.764,4.8357(name).
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(partner?.optString("name").orEmpty())})")))
      }
    }
  }

  private fun showTrackingStatus() {
    // A tracking issue takes precedence over an upload error, and an upload error over the
    // signed-in or signed-out text.
    trackingStatus.text = prefs.getString("trackingIssue", null)
      ?: prefs.getString("lastLocationUploadError", null)
      ?: if (session().isNotEmpty()) "Suivi actif : votre partenaire peut vous voir" else "Non connecté"
  }

  private fun say(value: String) {
    message.text = value
  }

  private fun title(value: String) = text(value, 20f, false, ink).apply {
    typeface = editorialTypeface
    setPadding(0, dp(22), 0, dp(6))
  }

  private fun field(hintText: String, value: String) = EditText(this).apply {
    hint = hintText
    setText(value)
    typeface = uiTypeface
    setSingleLine()
  }

  private fun action(icon: String, label: String, onClick: () -> Unit) = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    addView(HolariIconView(context, icon, accent), LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(10) })
    addView(Button(context).apply {
      text = label
      isAllCaps = false
      typeface = uiTypeface
      setTextColor(Color.WHITE)
      background = GradientDrawable().apply {
        cornerRadius = dp(12).toFloat()
        setColor(accent)
      }
      setOnClickListener { onClick() }
    }, LinearLayout.LayoutParams(0, dp(48), 1f))
    setPadding(0, dp(4), 0, dp(4))
  }

  private fun text(value: String, size: Float, bold: Boolean, color: Int) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    typeface = uiTypeface
    // Bold is derived from the uiTypeface just set, so bold text keeps the same font family.
    if (bold) setTypeface(typeface, Typeface.BOLD)
  }

  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
