/*
 * Runs the foreground location service under Robolectric with simulated GPS fixes. It checks the
 * effects on the API server, shared preferences and notifications. Each test signs in and starts
 * the service through startTracking, which selects precise mode. deliver advances the main looper
 * 31 s before each fix, so timing checks rest on fix ages and stored timestamps rather than real
 * waiting.
 */
package fr.selvonix.presence

import android.app.Notification
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceLocationServiceTest {
  @get:Rule val stub = ApiStubRule()

  /**
   * Reads what the other member sees as their partner's location, which shows that the upload
   * reached the server.
   */
  private fun partnerLocationSeenBy(session: String) = session(session).getJSONObject("partner").optJSONObject("location")

  @Test
  fun freshFixesAreThrottledAndUploaded() {
    grantLocation()
    startTracking(CAMILLE, CAMILLE_DEVICE)
    // A 30 s old fix is still inside the 120 s freshness limit, so it is uploaded.
    deliver(fix(48.8566, 2.3522, agoSeconds = 30))
    waitFor("the upload") { partnerLocationSeenBy(NOE) != null }
    assertEquals(48.8566, partnerLocationSeenBy(NOE).getDouble("lat"), 1e-6)
    waitFor("the upload result") { prefs().getLong("lastLocationUploadAt", 0) > 0 }

    // A fix moments after the upload is observed but, within the precise mode's 10 s, not sent.
    val attempted = prefs().getLong("lastLocationUploadAttemptAt", 0)
    val observed = prefs().getLong("lastLocationObservedAt", 0)
    deliver(fix(48.86, 2.3522, agoSeconds = 18))
    assertTrue(prefs().getLong("lastLocationObservedAt", 0) > observed)
    // Comparing the attempt time rather than the success time shows that the throttled fix started
    // no request at all.
    assertEquals(attempted, prefs().getLong("lastLocationUploadAttemptAt", 0))
  }

  @Test
  fun rejectedSessionKeepsThePendingLocation() {
    grantLocation()
    // The server does not know this session, so it rejects the upload. The queued location, which
    // carries the device id, must stay in pendingLocation.
    startTracking("session-expired", "device-old")
    deliver(fix(45.76, 4.83))
    waitFor("the upload error") { prefs().getString("lastLocationUploadError", null) != null }
    assertEquals("Connexion HOLARI expirée", prefs().getString("lastLocationUploadError", null))
    assertTrue(prefs().getString("pendingLocation", "")!!.contains("device-old"))
  }

  @Test
  fun missingPermissionOrSessionIsRecorded() {
    // No location permission has been granted yet, so the start records the permission issue.
    startTracking(CAMILLE, CAMILLE_DEVICE)
    assertEquals("Permission de localisation manquante", prefs().getString("trackingIssue", null))

    // Clearing preferences removes the session, so the service records that issue instead and
    // stops itself.
    prefs().edit().clear().commit()
    val start = Intent(context, PresenceLocationService::class.java).setAction(PresenceLocationService.ACTION_START)
    val service = Robolectric.buildService(PresenceLocationService::class.java, start).create().startCommand(0, 1).get()
    assertEquals("Session HOLARI manquante", prefs().getString("trackingIssue", null))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun stopEndsUpdatesAndPolling() {
    grantLocation()
    val service = startTracking(CAMILLE, CAMILLE_DEVICE)
    assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty())
    service.onStartCommand(Intent(context, PresenceLocationService::class.java).setAction(PresenceLocationService.ACTION_STOP), 0, 2)
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty())
    assertTrue(shadowOf(service).isStoppedBySelf)
    // Five minutes of looper time covers several 60 s event polls. lastEventSyncAt staying zero
    // shows that polling ended with the stop.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
    assertEquals(0L, prefs().getLong("lastEventSyncAt", 0))
  }

  @Test
  fun newPartnerEventsNotifyWithQuickReplies() {
    // The partner's signal exists before tracking starts, so it becomes evt-1, the baseline that
    // must not notify.
    signal(CAMILLE, "Bonjour")
    grantLocation()
    startTracking(NOE, NOE_DEVICE)
    // The first sighting only records the baseline.
    waitFor("the baseline") { prefs().getString("serviceLastEventId", "") == "evt-1" }
    assertTrue(notifications().none { it.channelId == "presence_couple_events" })

    // The member's own signal, evt-2, must not notify. Only the partner's evt-3 does, once 61 s of
    // looper time passes the poll interval.
    signal(NOE, "Mon propre signal")
    signal(CAMILLE, "Je pense à toi")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    waitFor("the next poll") { prefs().getString("serviceLastEventId", "") == "evt-3" }
    val shown = notifications().filter { it.channelId == "presence_couple_events" }
    assertEquals(listOf("Je pense à toi"), shown.map { it.extras.getString(Notification.EXTRA_TEXT) })
    assertEquals(listOf("❤️", "💋"), shown.single().actions.map { it.title.toString() })
  }

  @Test
  fun speedAlertNotifiesOnceReArmsAndCoolsDown() {
    grantLocation()
    startTracking(CAMILLE, CAMILLE_DEVICE)
    fun speedAlerts() = notifications().count { it.channelId == "presence_speed_alerts" }
    // 40 m/s is 144 km/h, above the 117 km/h re-arm level, so this fix alerts.
    deliver(fix(48.80, 2.30, agoSeconds = 100, speed = 40f))
    assertEquals(1, speedAlerts())
    assertEquals("Ça décoiffe !", notifications().first { it.channelId == "presence_speed_alerts" }.extras.getString(Notification.EXTRA_TITLE))

    // Still above: no repeat. Below 117 km/h re-arms; above again within 5 minutes stays silent.
    deliver(fix(48.81, 2.30, agoSeconds = 80, speed = 41f))
    deliver(fix(48.82, 2.30, agoSeconds = 60, speed = 30f))
    deliver(fix(48.83, 2.30, agoSeconds = 40, speed = 40f))
    assertEquals(1, speedAlerts())

    context.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
    deliver(fix(48.84, 2.30, agoSeconds = 20, speed = 30f))
    // After the 30 m/s fix re-arms the alert, backdating the last alert by 6 minutes passes the 5
    // minute cooldown, so 50 m/s alerts again. The earlier notifications were cancelled, so a
    // count of one means one new alert.
    prefs().edit().putLong("speedAlertLastAt", System.currentTimeMillis() - 6 * 60 * 1000).commit()
    deliver(fix(48.85, 2.30, speed = 50f))
    assertEquals(1, speedAlerts())
  }
}
