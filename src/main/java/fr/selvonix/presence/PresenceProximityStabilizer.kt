/*
 * Decides whether the two phones count as together. It computes their distance from a session
 * snapshot and passes it to PresenceWidgetPolicy together with accuracies, location ages and the
 * stored state. observe reads the previous decision, the far-reading count and two timestamps from
 * preferences, then either resets an expired far candidate or calls stabilize, and writes the
 * result back. Calls must therefore follow the order in which snapshots arrive. clear removes all
 * four keys.
 */
package fr.selvonix.presence

import android.content.Context
import org.json.JSONObject

/**
 * Turns each /api/session snapshot, in order, into the widget's steady together/apart decision
 * with PresenceWidgetPolicy's rules; the previous state lives in the app's preferences.
 */
object PresenceProximityStabilizer {
    private const val PREFS = "presence-native"
    private const val TOGETHER = "proximityTogether"
    private const val FAR_READINGS = "proximityFarReadings"
    private const val CONFIRMED_AT = "proximityConfirmedAt"
    private const val FAR_CANDIDATE_AT = "proximityFarCandidateAt"

    fun observe(context: Context, device: JSONObject?, partner: JSONObject?): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val myLocation = device?.optJSONObject("location")
        val partnerLocation = partner?.optJSONObject("location")
        // Distance only counts when both sides share and have a location.
        val distance = if (
            myLocation != null && partnerLocation != null &&
            device.optBoolean("sharing", true) && partner.optBoolean("sharing", true)
        ) {
            PresenceWidgetPolicy.distanceMeters(
                myLocation.optDouble("lat"),
                myLocation.optDouble("lng"),
                partnerLocation.optDouble("lat"),
                partnerLocation.optDouble("lng"),
            )
        } else null
        // A first call starts from apart, with no far readings and no pending candidate.
        val previouslyTogether = prefs.getBoolean(TOGETHER, false)
        val previousFarReadings = prefs.getInt(FAR_READINGS, 0)
        val farCandidateAt = prefs.getLong(FAR_CANDIDATE_AT, 0L)

        // An expired far candidate resets straight to apart with zero readings and skips
        // stabilize; with no candidate stored, this check is never made.
        val decision = if (
            farCandidateAt > 0L &&
            PresenceWidgetPolicy.shouldExpireFarCandidate(
                previouslyTogether, previousFarReadings, now - farCandidateAt, distance,
            )
        ) {
            PresenceWidgetPolicy.StableDecision(together = false, farReadings = 0, confirmedNow = false)
        } else {
            // Missing accuracies default to 50 m. With no confirmation stored, the elapsed time is
            // now minus 0, the full epoch time.
            PresenceWidgetPolicy.stabilize(
                distance,
                myLocation?.optDouble("accuracy", 50.0) ?: 50.0,
                partnerLocation?.optDouble("accuracy", 50.0) ?: 50.0,
                PresenceWidgetPolicy.locationAgeMs(myLocation?.optString("updatedAt", "").orEmpty(), now),
                PresenceWidgetPolicy.locationAgeMs(partnerLocation?.optString("updatedAt", "").orEmpty(), now),
                previouslyTogether,
                previousFarReadings,
                now - prefs.getLong(CONFIRMED_AT, 0L),
            )
        }

        val editor = prefs.edit()
            .putBoolean(TOGETHER, decision.together)
            .putInt(FAR_READINGS, decision.farReadings)
        // The confirmation time moves only when the decision reports a confirmation made now.
        if (decision.confirmedNow) editor.putLong(CONFIRMED_AT, now)
        // The pending far reading keeps the time it was first seen until the count drops to zero.
        when {
            // Example: readings going 0, 1, 2 store the time of the first far reading and keep it;
            // a drop to 0 removes it, so the next far reading starts a new clock.
            decision.farReadings == 0 -> editor.remove(FAR_CANDIDATE_AT)
            farCandidateAt == 0L -> editor.putLong(FAR_CANDIDATE_AT, now)
        }
        editor.apply()
        return decision.together
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(TOGETHER)
            .remove(FAR_READINGS)
            .remove(CONFIRMED_AT)
            .remove(FAR_CANDIDATE_AT)
            .apply()
    }
}
