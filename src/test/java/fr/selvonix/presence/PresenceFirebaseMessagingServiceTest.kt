/*
 * Feeds data-only push messages straight into the messaging service. It then checks what reaches
 * the notification manager, the started activities, shared preferences and the API server. Each
 * RemoteMessage is built from string pairs. Whether a notification shows depends on the notify
 * preference flags and a quiet-hours window, both read from the same preferences file that the
 * tests write.
 */
package fr.selvonix.presence

import android.app.Notification
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceFirebaseMessagingServiceTest {
  @get:Rule val stub = ApiStubRule()

  /**
   * A getter rather than a stored value, so every access builds and creates a new service
   * instance.
   */
  private val service get() = Robolectric.buildService(PresenceFirebaseMessagingService::class.java).create().get()

  private fun receive(vararg data: Pair<String, String>) =
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))

  @Test
  fun pushMessageNotifiesWithQuickReplies() {
    receive("type" to "signal", "eventId" to "evt-9", "title" to "❤️ Noé", "body" to "Je t’aime")
    val shown = notifications().single()
    assertEquals("❤️ Noé", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Je t’aime", shown.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(listOf("❤️", "💋"), shown.actions.map { it.title.toString() })
    // This is the same key that the location service's event polling uses as its baseline.
    assertEquals("evt-9", prefs().getString("serviceLastEventId", null))
  }

  @Test
  fun emergencyPushRaisesTheFullScreenAlert() {
    // Quiet hours cover nearly the whole day, yet the emergency must still launch the full-screen
    // activity and attach a full-screen intent.
    prefs().edit().putBoolean("quietHoursEnabled", true).putString("quietHoursStart", "0:00").putString("quietHoursEnd", "23:59").commit()
    receive("type" to "emergency", "body" to "Accident sur l’A7")
    val alert = shadowOf(context as android.app.Application).nextStartedActivity
    assertEquals(EmergencyAlertActivity::class.java.name, alert.component!!.className)
    assertEquals("Accident sur l’A7", alert.getStringExtra(EmergencyAlertNotifier.EXTRA_MESSAGE))
    assertTrue(notifications().single().fullScreenIntent != null)
  }

  @Test
  fun newTokenIsStoredAndSentForTheSession() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    service.onNewToken("token-42")
    assertEquals("token-42", prefs().getString("fcmToken", null))
    waitFor("the registration") { session(CAMILLE).getJSONObject("account").optString("pushToken") == "token-42" }
  }

  @Test
  fun quickReplyFromTheNotificationReachesThePartner() {
    signIn(NOE, NOE_DEVICE)
    receive("type" to "signal", "body" to "Un bisou ?")
    // The second quick reply is the 💋 action. Sending its PendingIntent posts a signal to the
    // partner's event list, which is polled until it appears.
    notifications().single().actions[1].actionIntent.send()
    waitFor("the reply") { session(CAMILLE).getJSONArray("events").length() == 1 }
    val reply = session(CAMILLE).getJSONArray("events").getJSONObject(0)
    assertEquals(listOf("signal", NOE_DEVICE, "Un bisou pour toi", "💋"), listOf("type", "from", "title", "glyph").map(reply::getString))
  }

  /** Quiet hours from start to end, in "H:MM", around the current minute. */
  private fun quietHours(start: Int, end: Int) {
    // floorMod wraps minutes into 0..1439 and hours are printed unpadded, so -1 becomes 23:59 and
    // 605 becomes 10:05.
    fun format(minutes: Int) = Math.floorMod(minutes, 1440).let { "${it / 60}:%02d".format(it % 60) }
    prefs().edit().putBoolean("quietHoursEnabled", true)
      .putString("quietHoursStart", format(start)).putString("quietHoursEnd", format(end)).commit()
  }

  private fun shows(type: String): Boolean {
    // Cancelling earlier notifications first means the result reflects only this message.
    context.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
    receive("type" to type, "body" to "Nouvel événement")
    return notifications().isNotEmpty()
  }

  @Test
  fun notificationFilterFollowsTypesPreferencesAndQuietHours() {
    fun minute() = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
    val now = minute()
    prefs().edit().putBoolean("notifySignals", false).putBoolean("notifyPlaces", false).commit()
    // With signals and places switched off, signal and home_arrived are dropped while
    // sharing_paused and moment still show. Turning notifySharing off then silences
    // sharing_resumed too.
    assertEquals(listOf(false, false, true, true), listOf("signal", "home_arrived", "sharing_paused", "moment").map(::shows))
    prefs().edit().putBoolean("notifySharing", false).commit()
    assertEquals(false, shows("sharing_resumed"))

    // A window wrapping midnight that holds the current minute hides all but emergencies.
    quietHours(now, now - 1)
    assertEquals(listOf(false, true), listOf("moment", "emergency").map(::shows))
    // The end minute is outside the window; the extra minute allows for the clock ticking over.
    quietHours(now + 2, now)
    assertEquals(true, shows("moment"))
    // Malformed times fall back to 22:30–07:30.
    prefs().edit().putString("quietHoursStart", "25:00").putString("quietHoursEnd", "7h30").commit()
    // The expected value is recomputed from the clock at assertion time. The message shows only
    // when the current minute lies outside 22:30 to 07:30.
    assertEquals(minute().let { !(it >= 22 * 60 + 30 || it < 7 * 60 + 30) }, shows("moment"))
  }
}
