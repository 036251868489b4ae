/*
 * Checks the two paths that restart tracking while the app is closed: the boot broadcast and the
 * watchdog job service. Both read the session, device and precision from preferences and need
 * background location permission. The watchdog test walks one sequence of upload ages and alert
 * times, so each step depends on the state left by the previous one.
 */
package fr.selvonix.presence

import android.Manifest
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingRestartTest {
  private val app get() = context as Application

  private fun boot() {
    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun watchdog() =
    Robolectric.buildService(PresenceTrackingWatchdogJobService::class.java).create().get().onStartJob(null)

  private fun attentionAlerts() = notifications().count { it.channelId == "presence_tracking_attention" }

  @Test
  fun bootSchedulesTheWatchdogAndRestartsTracking() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    prefs().edit().putString("trackingPrecision", "economy").commit()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    boot()
    // Boot must leave the watchdog scheduled under job id 4311.
    assertNotNull(context.getSystemService(JobScheduler::class.java)!!.getPendingJob(4311))
    val service = shadowOf(app).nextStartedService
    assertEquals(PresenceLocationService.ACTION_START, service.action)
    // The restart intent carries the session, device and precision as string extras.
    assertEquals(listOf(CAMILLE, CAMILLE_DEVICE, "economy"), listOf("sessionToken", "deviceId", "trackingPrecision").map(service::getStringExtra))
  }

  @Test
  fun bootWithoutBackgroundLocationStoresTheReason() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    boot()
    // Without background location permission no service starts, and the reason is stored instead.
    assertNull(shadowOf(app).nextStartedService)
    assertEquals("Autorisez la localisation en permanence pour la relance automatique", prefs().getString("trackingIssue", null))
  }

  @Test
  fun watchdogRestartsStaleTrackingAndAlertsAtMostEverySixHours() {
    signIn(CAMILLE, CAMILLE_DEVICE)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val now = System.currentTimeMillis()
    // Ten minutes since the last upload counts as fresh, so nothing restarts. At thirty minutes
    // the watchdog restarts without alerting, and at fifty it both restarts and alerts.
    prefs().edit().putLong("lastLocationUploadAt", now - 10 * 60 * 1000).commit()
    watchdog()
    assertNull(shadowOf(app).nextStartedService)

    prefs().edit().putLong("lastLocationUploadAt", now - 30 * 60 * 1000).commit()
    watchdog()
    assertEquals(PresenceLocationService.ACTION_START, shadowOf(app).nextStartedService.action)
    assertEquals(0, attentionAlerts())

    prefs().edit().putLong("lastLocationUploadAt", now - 50 * 60 * 1000).commit()
    watchdog()
    assertEquals(1, attentionAlerts())
    context.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()
    // Within six hours of the first alert, another stale run stays silent. Backdating
    // trackingStaleAlertAt by seven hours lets it alert again.
    watchdog()
    assertEquals(0, attentionAlerts())
    prefs().edit().putLong("trackingStaleAlertAt", now - 7 * 60 * 60 * 1000).commit()
    watchdog()
    assertEquals(1, attentionAlerts())
  }
}
