/*
 * Calls PresenceProximityStabilizer.observe directly with a fixed own position and partner JSON
 * shaped like the session response, then checks the together-or-apart answer. The stabilizer keeps
 * its confirmed state and its pending far candidate in shared preferences. backdate rewrites those
 * timestamps to simulate elapsed time, so the order of observe calls within a test matters.
 */
package fr.selvonix.presence

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceProximityStabilizerTest {
  private val me = device(48.8566, 10.0)

  /**
   * Builds a partner snapshot whose updatedAt is ageMs before now, written in the given pattern. A
   * null accuracy leaves the field out.
   */
  private fun device(lat: Double, accuracy: Double?, ageMs: Long = 0, sharing: Boolean = true, pattern: String = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX") =
    JSONObject().put("sharing", sharing).put("location", JSONObject().put("lat", lat).put("lng", 2.3522)
      .put("updatedAt", SimpleDateFormat(pattern, Locale.US).format(Date(System.currentTimeMillis() - ageMs)))
      .apply { if (accuracy != null) put("accuracy", accuracy) })

  private fun observe(partner: JSONObject) = PresenceProximityStabilizer.observe(context, me, partner)

  private fun backdate(key: String, ms: Long) = prefs().edit().putLong(key, System.currentTimeMillis() - ms).commit()

  @Test
  fun unreliableReadingsHoldTogetherForTenMinutesOnly() {
    // Accuracy defaults to 50 m; seconds-only times parse too.
    assertEquals(true, observe(device(48.85696, null, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")))
    // Stale, inaccurate or unparsable partner positions keep the confirmed state.
    assertEquals(listOf(true, true, true), listOf(
      device(48.8666, 10.0, ageMs = 6 * 60 * 1000),
      device(48.8666, 150.0),
      device(48.8666, 10.0).apply { getJSONObject("location").put("updatedAt", "hier") },
    ).map(::observe))
    // Eleven minutes after the last confirmation, an inaccurate far reading no longer holds the
    // couple together.
    backdate("proximityConfirmedAt", 11 * 60 * 1000)
    assertEquals(false, observe(device(48.8666, 150.0)))
    // Apart, a close reading with 250 m accuracy, above the 200 m entry limit, does not join.
    assertEquals(false, observe(device(48.85696, 250.0)))
  }

  @Test
  fun lonePendingFarReadingExpiresAfterTwentySeconds() {
    observe(device(48.85696, 10.0))
    // A latitude of 48.8666 lies about 1.1 km from me. This single far reading is only pending, so
    // the answer is still together.
    assertEquals(true, observe(device(48.8666, 10.0)))
    // Within 20 s a missing distance (partner not sharing) holds; past 20 s it separates.
    assertEquals(true, observe(device(48.8666, 10.0, sharing = false)))
    backdate("proximityFarCandidateAt", 20_000)
    assertEquals(false, observe(device(48.8666, 10.0, sharing = false)))

    // A close reading, even late, cancels the pending far reading; the next far one starts afresh.
    observe(device(48.85696, 10.0))
    observe(device(48.8666, 10.0))
    // 60 s is well past the 20 s window, yet the close reading that follows clears the candidate.
    // The next far reading is then only pending again.
    backdate("proximityFarCandidateAt", 60_000)
    assertEquals(listOf(true, true), listOf(device(48.85696, 10.0), device(48.8666, 10.0)).map(::observe))
  }

  @Test
  fun clearForgetsTheHistory() {
    observe(device(48.85696, 10.0))
    PresenceProximityStabilizer.clear(context)
    // After clear there is no confirmed state, so an inaccurate far reading counts as apart.
    assertEquals(false, observe(device(48.8666, 150.0)))
  }
}
