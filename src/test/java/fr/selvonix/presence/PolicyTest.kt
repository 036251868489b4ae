/*
 * Pins the pure tracking and widget policy rules with table-driven checks. Each test maps a list
 * of inputs through one PresenceTrackingPolicy or PresenceWidgetPolicy function and compares the
 * whole result list at once, so a failure shows every case together. No Android context or shared
 * state is involved, so the tests can run in any order.
 */
package fr.selvonix.presence

import fr.selvonix.presence.PresenceTrackingPolicy.isFreshLocation
import fr.selvonix.presence.PresenceTrackingPolicy.movementDetected
import fr.selvonix.presence.PresenceTrackingPolicy.requestInterval
import fr.selvonix.presence.PresenceTrackingPolicy.shouldUpload
import fr.selvonix.presence.PresenceTrackingPolicy.speedBand
import org.junit.Assert.assertEquals
import org.junit.Test

class PresenceTrackingPolicyTest {
  @Test
  fun modesSetTheRequestInterval() {
    // A null mode and an unrecognised one both give 90 000 ms when still. Each listed mode polls
    // faster while moving: precise 10 s against 30 s, and economy 60 s against 180 s.
    assertEquals(
      listOf(10_000L, 30_000L, 60_000L, 180_000L, 30_000L, 90_000L, 90_000L),
      listOf("precise" to true, "precise" to false, "economy" to true, "economy" to false, "balanced" to true, null to false, "turbo" to false)
        .map { (mode, moving) -> requestInterval(mode, moving) },
    )
  }

  @Test
  fun movementNeedsReliableSpeedOrTwelveMetresWithinTwoMinutes() {
    // A reliable 1.2 counts as movement, but an unreliable 5 does not. By distance, 12 m within
    // exactly 120 000 ms counts. One millisecond more does not, nor does zero elapsed time, nor
    // 11.9 m.
    assertEquals(
      listOf(true, false, true, false, false, false),
      listOf(
        movementDetected(true, 1.2f, 0f, 0),
        movementDetected(false, 5f, 0f, 0),
        movementDetected(false, 0f, 12f, 120_000),
        movementDetected(false, 0f, 15f, 120_001),
        movementDetected(false, 0f, 15f, 0),
        movementDetected(false, 0f, 11.9f, 60_000),
      ),
    )
  }

  @Test
  fun freshnessAllowsTenSecondsOfSkewAndTwoMinutesOfAge() {
    val now = 1_000_000L
    // A timestamp up to 10 000 ms ahead of now passes, and so does one up to 120 000 ms old. One
    // millisecond past either bound fails, and a zero time is stale.
    assertEquals(
      listOf(true, false, true, false, false),
      listOf(now + 10_000, now + 10_001, now - 120_000, now - 120_001, 0L).map { isFreshLocation(now, it) },
    )
  }

  @Test
  fun speedBands() {
    // An unreliable 20 still gives band 0. Reliable speeds fall as 1.1 in band 0, 6.9 in band 1,
    // 44.9 in band 2 and 45 in band 3.
    assertEquals(listOf(0, 0, 1, 2, 3), listOf(false to 20f, true to 1.1f, true to 6.9f, true to 44.9f, true to 45f).map { (reliable, speed) -> speedBand(reliable, speed) })
  }

  @Test
  fun uploadThrottleWithHeartbeat() {
    val last = 1_000_000L
    // Measures time from a fixed last upload, so each case only states how long ago it was and how
    // far the device moved.
    fun upload(mode: String, elapsedMs: Long, metres: Float, bandChanged: Boolean = false) = shouldUpload(mode, last + elapsedMs, last, metres, bandChanged)
    // A zero last upload always sends. In balanced mode, 20 s is too soon even for 500 m, and a
    // clock behind the last upload sends nothing. At 40 s it needs 15 m or a band change, and at
    // 180 s it sends with no movement. Precise mode takes 8 m but not 7 m after 10 s, and sends
    // unconditionally at 120 s.
    assertEquals(
      listOf(true, false, false, true, false, true, true, false, true, false, true, true),
      listOf(
        shouldUpload("balanced", last, 0, 0f, false),
        upload("balanced", 20_000, 500f),
        upload("balanced", -5_000, 500f),
        upload("balanced", 40_000, 15f),
        upload("balanced", 40_000, 14.9f),
        upload("balanced", 40_000, 0f, bandChanged = true),
        upload("balanced", 180_000, 0f),
        upload("precise", 9_999, 100f),
        upload("precise", 10_000, 8f),
        upload("precise", 119_999, 7f),
        upload("precise", 120_000, 0f),
        upload("economy", 60_000, 30f),
      ),
    )
  }
}

class PresenceWidgetPolicyTest {
  @Test
  fun distanceIsTheGreatCircle() {
    // The expected values assume a sphere of radius 6 371 000 m, which is why the antipodal case
    // equals pi times that radius.
    assertEquals(0.0, PresenceWidgetPolicy.distanceMeters(48.8566, 2.3522, 48.8566, 2.3522), 1e-9)
    assertEquals(391_500.0, PresenceWidgetPolicy.distanceMeters(48.8566, 2.3522, 45.764, 4.8357), 1_000.0)
    // Antipodes stay defined: half the circumference.
    assertEquals(Math.PI * 6_371_000.0, PresenceWidgetPolicy.distanceMeters(0.0, 0.0, 0.0, 180.0), 1.0)
  }

  @Test
  fun formatDistanceBoundaries() {
    // Negative distances clamp to 0 m. 999.6 rounds to 1000 m but stays in metres. From 1 000 m
    // one decimal with a comma is shown, so 9 960 m becomes 10,0 km. From 10 000 m whole
    // kilometres are rounded, so 15 600 m gives 16 km.
    assertEquals(
      listOf("0 m", "999 m", "1000 m", "1,0 km", "1,5 km", "10,0 km", "10 km", "16 km"),
      listOf(-5.0, 999.4, 999.6, 1_000.0, 1_530.0, 9_960.0, 10_000.0, 15_600.0).map(PresenceWidgetPolicy::formatDistance),
    )
  }
}
