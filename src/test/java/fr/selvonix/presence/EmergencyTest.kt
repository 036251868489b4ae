/*
 * Drives the emergency flow under Robolectric. One session sends the alert from its tracking
 * notification's action, the partner session's service raises the full-screen alert, and the alert
 * screen's buttons and back press are then checked. Each test runs with the API stub rule active.
 */
package fr.selvonix.presence

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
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
class EmergencyTest {
  @get:Rule val stub = ApiStubRule()
  private val app get() = context as Application

  @Test
  fun emergencyFromTheTrackingNotificationRaisesThePartnersAlert() {
    signal(CAMILLE, "Bonjour")
    grantLocation()
    startTracking(NOE, NOE_DEVICE)
    // Waits until the partner's service has stored its first event id, so the alert sent below
    // arrives after that baseline.
    waitFor("Noé's baseline") { prefs().getString("serviceLastEventId", "") == "evt-1" }

    // Camille taps "Urgence" on her own tracking notification (same app, her session).
    signIn(CAMILLE, CAMILLE_DEVICE)
    // The tracking notification must carry exactly one action; single fails otherwise.
    val urgence = notifications().single { it.channelId == "presence_location" }.actions.single()
    assertEquals("Urgence", urgence.title)
    // The saved intent of the action's PendingIntent is what a tap would deliver, so the sender
    // screen opens as it would from the notification.
    val opened = shadowOf(urgence.actionIntent).savedIntent
    val sender = Robolectric.buildActivity(EmergencyActivity::class.java, opened).setup().get()
    sender.window.decorView.labelled<Button>("Envoyer l’alerte").performClick()
    waitFor("the alert to be sent") { sender.isFinishing }
    val event = session(NOE).getJSONArray("events").getJSONObject(0)
    assertEquals(listOf("emergency", CAMILLE_DEVICE), listOf(event.getString("type"), event.getString("from")))

    // Noé's service polls and raises the full-screen alert.
    signIn(NOE, NOE_DEVICE)
    // Advances the main looper's clock by 61 seconds, so work it has delayed by up to that long
    // now runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    waitFor("the partner's alert") { notifications().any { it.channelId == EmergencyAlertNotifier.CHANNEL_ID } }
    // Reads started activities until it reaches the alert screen; the sequence ends at null, so
    // first throws if that screen was never started.
    val alert = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == EmergencyAlertActivity::class.java.name }
    val screen = Robolectric.buildActivity(EmergencyAlertActivity::class.java, alert).setup().get().window.decorView
    screen.labelled<TextView>(event.getString("title"))
  }

  @Test
  fun withoutSessionNothingIsSent() {
    val sender = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
    sender.window.decorView.labelled<Button>("Envoyer l’alerte").performClick()
    assertFalse(sender.isFinishing)
    sender.window.decorView.labelled<TextView>("Connectez-vous à HOLARI pour envoyer une alerte.")
    sender.window.decorView.labelled<Button>("Annuler").performClick()
    assertTrue(sender.isFinishing)
  }

  private fun alertScreen(press: String?): EmergencyAlertActivity {
    // Each call shows the alert, opens the activity it started and checks the title; a null press
    // means the back button.
    EmergencyAlertNotifier.show(context, "Chute détectée")
    val intent = shadowOf(app).nextStartedActivity
    val activity = Robolectric.buildActivity(EmergencyAlertActivity::class.java, intent).setup().get()
    activity.window.decorView.labelled<TextView>("Chute détectée")
    if (press == null) activity.onBackPressedDispatcher.onBackPressed()
    else activity.window.decorView.labelled<Button>(press).performClick()
    return activity
  }

  @Test
  fun alertScreenButtonsAndBack() {
    // Dialing opens tel:112 but leaves the screen and its single notification in place.
    val dial = alertScreen("Appeler le 112")
    assertEquals("tel:112", shadowOf(app).nextStartedActivity.dataString)
    assertFalse(dial.isFinishing)
    assertEquals(1, notifications().size)

    for (press in listOf("J’ai compris", null, "Voir sa dernière position")) {
      // commit removes the stamp synchronously, so each round proves that this press wrote it
      // again.
      prefs().edit().remove("lastEmergencyAcknowledgedAt").commit()
      assertTrue(alertScreen(press).isFinishing)
      assertTrue(prefs().getLong("lastEmergencyAcknowledgedAt", 0) > 0)
      assertTrue(notifications().isEmpty())
    }
    // Only the last press, for the partner's position, is expected to start MainActivity with the
    // emergency flag.
    val main = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, main.component!!.className)
    assertTrue(main.getBooleanExtra("openEmergencyEvent", false))
  }
}
