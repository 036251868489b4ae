package fr.selvonix.presence

import android.Manifest
import android.app.Application
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @get:Rule val stub = ApiStubRule()

  @Test
  fun signInStoresTheSessionAndStartsTracking() {
    shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = activity.window.decorView
    screen.labelled<EditText>("Jeton de session").setText(CAMILLE)
    screen.labelled<EditText>("Identifiant de l’appareil").setText(CAMILLE_DEVICE)
    screen.labelled<Button>("Se connecter et suivre").performClick()

    assertEquals(CAMILLE, prefs().getString("sessionToken", null))
    val started = shadowOf(activity).nextStartedService
    assertEquals(PresenceLocationService.ACTION_START, started.action)
    assertEquals(CAMILLE_DEVICE, started.getStringExtra(PresenceLocationService.EXTRA_DEVICE_ID))
    waitFor("the session") { session(CAMILLE).optJSONObject("partner") != null }
  }
}
