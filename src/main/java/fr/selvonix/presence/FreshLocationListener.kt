/*
 * Ignores location fixes that PresenceTrackingPolicy judges stale. The first fresh fix unregisters
 * this listener and then hands the location and manualStatus to the activity, so the activity
 * receives it only once.
 */
package fr.selvonix.presence

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

class FreshLocationListener(
  private val manager: LocationManager,
  private val activity: MainActivity,
  private val manualStatus: String
) : LocationListener {
  override fun onLocationChanged(location: Location) {
    if (!PresenceTrackingPolicy.isFreshLocation(System.currentTimeMillis(), location.time)) return

    manager.removeUpdates(this)
    activity.publishLocation(location, manualStatus)
  }
}
