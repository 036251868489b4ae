/*
 * Holds shared fixtures for the Robolectric tests. A JUnit rule runs the presence API server as a
 * separate process for each test. Helpers sign a member in, call the API the way the app does,
 * start tracking, build and deliver GPS fixes, and find views and notifications. App state lives
 * in the presence-native preferences and on the server, so helpers write preferences and tests
 * observe the results through waitFor.
 */
package fr.selvonix.presence

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val CAMILLE = "session-camille"
const val CAMILLE_DEVICE = "device-camille"
const val NOE = "session-noe"
const val NOE_DEVICE = "device-noe"

/** Serves a fresh presence API stand-in from stubs/ for each test, in its own JVM as the README starts it. */
class ApiStubRule : ExternalResource() {
  /**
   * Keeps the running server so that after can stop it.
   */
  private lateinit var process: Process

  override fun before() {
    // The server runs on the same JVM binary as the tests, on port 443 with the given keystore,
    // and loads couple.json. stderr is merged into stdout so the first line read is its banner.
    process = ProcessBuilder(
      System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes", "stub.PresenceApiStub",
      "stubs/couple.json", "target/stub/keystore.p12", "443",
    ).redirectErrorStream(true).start()
    // Its first line says it is listening.
    check(process.inputStream.bufferedReader().readLine().orEmpty().startsWith("Presence API stand-in")) { "The stand-in did not start" }
  }

  override fun after() {
    process.destroy()
    // Waiting for the process to exit keeps the next test from starting its own server while the
    // old one still runs.
    process.waitFor()
  }
}

val context: Context get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = context.getSharedPreferences("presence-native", Context.MODE_PRIVATE)

fun signIn(session: String, device: String) {
  prefs().edit().putString("sessionToken", session).putString("deviceId", device).commit()
}

/** The stand-in's /api/session for a member, as the app reads it. */
fun session(session: String) = JSONObject(MainActivity.callApi(session, "GET", "/api/session"))

/** Runs the main looper until the condition holds, while the app's threads reach the stand-in. */
fun waitFor(what: String, condition: () -> Boolean) {
  // The deadline is 15 s, expressed in nanoseconds.
  val deadline = System.nanoTime() + 15_000_000_000L
  while (!condition()) {
    check(System.nanoTime() < deadline) { "Timed out waiting for $what" }
    // Idling the main looper runs callbacks that background threads posted to it. The 20 ms sleep
    // gives those threads time to reach the server.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
  }
}

/** The view a user sees with this text, hint or description. */
inline fun <reified T : View> View.labelled(label: String): T =
  T::class.java.cast(find(label, T::class.java) ?: throw NoSuchElementException(label))

/**
 * Depth-first search in child order. A view matches on its content description, or, for a
 * TextView, on its text or hint, and it must also be an instance of type.
 */
fun View.find(label: String, type: Class<out View> = View::class.java): View? {
  val matches = contentDescription?.toString() == label ||
    (this is TextView && (text.toString() == label || hint?.toString() == label))
  if (matches && type.isInstance(this)) return this
  // The return inside the forEach lambda is non-local, so find exits with the first child match.
  if (this is ViewGroup) (0 until childCount).forEach { index -> getChildAt(index).find(label, type)?.let { return it } }
  return null
}

val locations: LocationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

fun notifications(): List<Notification> =
  shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

fun grantLocation(vararg extra: String) {
  shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, *extra)
  shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** Starts the tracking service for a signed-in member, as MainActivity's start intent does. */
fun startTracking(session: String, device: String): PresenceLocationService {
  signIn(session, device)
  // Precise mode gives the shortest upload intervals, which the location service tests rely on.
  prefs().edit().putString("trackingPrecision", "precise").commit()
  val start = Intent(context, PresenceLocationService::class.java).setAction(PresenceLocationService.ACTION_START)
  return Robolectric.buildService(PresenceLocationService::class.java, start).create().startCommand(0, 1).get()
}

/** A GPS fix taken agoSeconds ago, still fresh for the tracking policy. */
fun fix(lat: Double, lng: Double, agoSeconds: Long = 0, speed: Float? = null) = Location(LocationManager.GPS_PROVIDER).apply {
  latitude = lat
  longitude = lng
  accuracy = 10f
  // Backdating the fix time gives each fix a distinct age while it stays inside the 120 s
  // freshness limit.
  time = System.currentTimeMillis() - agoSeconds * 1000
  speed?.let { this.speed = it }
}

/** Hands a fix to the location manager's listeners, past the request's interval on its clock. */
fun deliver(location: Location) {
  // 31 s is more than precise mode's 30 s still interval, so the location request takes the next
  // fix.
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
  // Stamped with the current elapsed realtime so that it matches the advanced clock.
  location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  shadowOf(locations).simulateLocation(location)
  // Idling afterwards runs the listener callbacks that were queued on the main looper.
  shadowOf(Looper.getMainLooper()).idle()
}

fun post(session: String, route: String, body: JSONObject) = MainActivity.callApi(session, "POST", route, body)

fun signal(session: String, label: String) =
  post(session, "/api/signals", JSONObject().put("signal", "love").put("glyph", "❤️").put("label", label))
