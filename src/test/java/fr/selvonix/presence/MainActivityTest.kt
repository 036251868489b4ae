/*
 * Checks MainActivity against the API stub. It covers sign-in validation and the service start
 * intent, sign-out, sharing a fix, saving settings, the partner line with its live dot and status
 * precedence, and the emergency map intent. Views are found by their visible text or content
 * description, and each test opens a fresh activity.
 */
package fr.selvonix.presence

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @get:Rule val stub = ApiStubRule()
  private val app get() = context as Application

  private fun open(intent: Intent = Intent(context, MainActivity::class.java)) =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

  private fun MainActivity.screen() = window.decorView

  private fun MainActivity.type(label: String, value: String) = screen().labelled<EditText>(label).setText(value)

  private fun MainActivity.click(label: String) = screen().labelled<TextView>(label).performClick()

  /**
   * True when any view shows this exact text; the partner line is matched as one string, line
   * breaks included.
   */
  private fun MainActivity.shows(text: String) = screen().find(text) != null

  /**
   * Posts a position for a session directly to the API with 12 m accuracy, bypassing the screen.
   */
  private fun locate(session: String, lat: Double, lng: Double, place: String = "") =
    post(session, "/api/location", JSONObject().put("lat", lat).put("lng", lng).put("accuracy", 12).put("placeLabel", place))

  @Test
  fun signInStoresTheSessionAndStartsTracking() {
    val activity = open()
    activity.type("Jeton de session", CAMILLE)
    activity.click("Se connecter et suivre")
    // With the device field still empty, the first click stores nothing and starts no service.
    assertNull(prefs().getString("sessionToken", null))
    assertNull(shadowOf(app).nextStartedService)

    // Set through preferences rather than the screen, which shows that startTracking copies
    // precision and sharing from storage.
    prefs().edit().putString("trackingPrecision", "economy").putBoolean("locationSharing", false).commit()
    activity.type("Identifiant de l’appareil", CAMILLE_DEVICE)
    activity.click("Se connecter et suivre")
    assertEquals(CAMILLE, prefs().getString("sessionToken", null))
    val started = shadowOf(app).nextStartedService
    assertEquals(PresenceLocationService.ACTION_START, started.action)
    assertEquals(listOf(CAMILLE, CAMILLE_DEVICE, "economy"), listOf("sessionToken", "deviceId", "trackingPrecision").map(started::getStringExtra))
    assertFalse(started.getBooleanExtra(PresenceLocationService.EXTRA_LOCATION_SHARING, true))
    // A second activity reads the stored session, so its status line shows the signed-in text.
    assertTrue(open().shows("Suivi actif : votre partenaire peut vous voir"))
  }

  @Test
  fun signOutStopsTrackingAndClearsTheSessionAndWidget() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    val activity = open()
    // Waits until refreshSession's background call has cached the widget snapshot, so removing it
    // on sign-out can be observed.
    waitFor("the widget snapshot") { prefs().contains("coupleWidgetState") }
    activity.click("Se déconnecter")
    assertEquals(PresenceLocationService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    assertFalse(prefs().contains("sessionToken"))
    assertFalse(prefs().contains("coupleWidgetState"))
  }

  @Test
  fun shareNowPublishesTheFirstFreshFixWithTheTypedStatus() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    grantLocation()
    val activity = open()
    activity.type("Statut (ex. Au travail)", "Au cinéma")
    activity.click("Partager ma position maintenant")
    // A fix five minutes old is delivered before a current one with the same coordinates, and the
    // assertions read the position as the partner session sees it.
    deliver(fix(43.2965, 5.3698, agoSeconds = 300))
    deliver(fix(43.2965, 5.3698))
    waitFor("the shared position") { activity.shows("Position partagée.") }
    val partner = session(NOE).getJSONObject("partner")
    assertEquals("Au cinéma", partner.getString("placeLabel"))
    assertEquals(43.2965, partner.getJSONObject("location").getDouble("lat"), 1e-6)
  }

  @Test
  fun settingsAreStoredAndAppliedToTracking() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    val activity = open()
    activity.screen().labelled<RadioButton>("Précis").performClick()
    // Each click toggles a default: location sharing and signals go from on to off, quiet hours
    // from off to on, and the other switches stay on.
    activity.screen().labelled<CheckBox>("Partager ma position").performClick()
    activity.screen().labelled<CheckBox>("Notifier les attentions").performClick()
    activity.screen().labelled<CheckBox>("Heures calmes").performClick()
    activity.type("Début des heures calmes (H:MM)", "23:00")
    activity.type("Fin des heures calmes (H:MM)", "6:45")
    activity.type("Seuil de vitesse (km/h)", "110")
    activity.click("Enregistrer les réglages")

    val stored = prefs().all
    assertEquals(
      listOf("precise", false, false, true, true, true, true, "23:00", "6:45", 110),
      listOf("trackingPrecision", "locationSharing", "notifySignals", "notifyPlaces", "notifySharing", "quietHoursEnabled",
        "speedAlertEnabled", "quietHoursStart", "quietHoursEnd", "speedAlertThresholdKmh").map(stored::get),
    )
    // Saving while signed in restarts tracking, and the new start intent carries the saved
    // precision and sharing.
    val restarted = shadowOf(app).nextStartedService
    assertEquals("precise", restarted.getStringExtra(PresenceLocationService.EXTRA_TRACKING_PRECISION))
    assertFalse(restarted.getBooleanExtra(PresenceLocationService.EXTRA_LOCATION_SHARING, true))
  }

  @Test
  fun partnerPositionStatusAndLiveDot() {
    locate(NOE, 48.8566, 2.3522, "Bureau")
    // The two points differ by 0.01° of longitude, which showSession formats as 732 m.
    locate(CAMILLE, 48.8566, 2.3622)
    signIn(CAMILLE, CAMILLE_DEVICE)
    // With no trackingIssue stored, the upload error is what the status line shows.
    prefs().edit().putString("lastLocationUploadError", "Connexion HOLARI refusée").commit()
    val activity = open()
    waitFor("the partner") { activity.screen().find("Position en direct") != null }
    assertTrue(activity.shows("Noé • Bureau\nDernière position il y a 0 min\nÀ 732 m"))
    assertTrue(activity.shows("Connexion HOLARI refusée"))
    assertTrue(activity.screen().labelled<View>("Position en direct").isAttachedToWindow)

    // Once trackingIssue is set it takes precedence; the refresh ends in showSession, which
    // re-reads the status keys.
    prefs().edit().putString("trackingIssue", "Localisation Android désactivée").commit()
    activity.click("Actualiser")
    waitFor("the status") { activity.shows("Localisation Android désactivée") }
  }

  @Test
  fun emergencyAlertOpensThePartnersLastPosition() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    val emergency = Intent(context, MainActivity::class.java).putExtra("openEmergencyEvent", true)
    val controller = Robolectric.buildActivity(MainActivity::class.java, emergency).setup()
    val activity = controller.get()
    // The partner has no position yet, so the flag is used up on the unavailable message.
    waitFor("the answer") { activity.shows("Position de votre partenaire indisponible.") }

    locate(NOE, 45.764, 4.8357)
    // The new intent raises the flag again; with a position now stored, the refresh opens a geo
    // URI that starts with its coordinates.
    controller.newIntent(emergency)
    waitFor("the map") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("geo:45.764,4.8357?"))
  }
}
