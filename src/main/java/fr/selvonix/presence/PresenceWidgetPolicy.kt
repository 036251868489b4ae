/*
 * Decides whether two people count as together from the distance between their positions, their
 * accuracies and the ages of their fixes, and formats distances for display. A distance from
 * distanceMeters goes either to areTogether for a one-off check or to stabilize, which adds
 * hysteresis. The caller stores the returned together and farReadings and passes them back on the
 * next call, along with the time since the last confirmation. locationAgeMs supplies the ages that
 * both checks compare against the five-minute limit.
 */
package fr.selvonix.presence

import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object PresenceWidgetPolicy {
    const val TOGETHER_RADIUS_METERS = 100.0
    const val TOGETHER_EXIT_RADIUS_METERS = 100.0
    const val MAX_TOGETHER_ENTRY_ACCURACY_METERS = 200.0
    const val RECENT_LOCATION_MS = 5 * 60 * 1000L
    const val UNCERTAIN_HOLD_MS = 10 * 60 * 1_000L
    const val FAR_READING_GRACE_MS = 20_000L
    const val FAR_READINGS_TO_SEPARATE = 2

    /**
     * together and farReadings are the state to feed back; confirmedNow is true only when this
     * reading itself showed proximity.
     */
    data class StableDecision(
        val together: Boolean,
        val farReadings: Int,
        val confirmedNow: Boolean,
    )

    // Haversine great-circle distance between two coordinates.
    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2).pow(2)
        /**
         * Clamping to 1.0 keeps rounding error from giving asin an argument above 1, which would
         * return NaN.
         */
        return earthRadius * 2 * asin(min(1.0, sqrt(a)))
    }

    fun areTogether(
        distanceMeters: Double,
        myAccuracy: Double,
        partnerAccuracy: Double,
        myLocationAgeMs: Long,
        partnerLocationAgeMs: Long,
    ): Boolean {
        // A stale or imprecise fix on either side gives false whatever the distance.
        if (
            myLocationAgeMs > RECENT_LOCATION_MS
            || partnerLocationAgeMs > RECENT_LOCATION_MS
            || myAccuracy > MAX_TOGETHER_ENTRY_ACCURACY_METERS
            || partnerAccuracy > MAX_TOGETHER_ENTRY_ACCURACY_METERS
        ) return false

        return distanceMeters <= TOGETHER_RADIUS_METERS
    }

    fun stabilize(
        distanceMeters: Double?,
        myAccuracy: Double,
        partnerAccuracy: Double,
        myLocationAgeMs: Long,
        partnerLocationAgeMs: Long,
        previouslyTogether: Boolean,
        previousFarReadings: Int,
        timeSinceConfirmationMs: Long,
    ): StableDecision {
        val hasRecentBothLocations = distanceMeters != null
            && myLocationAgeMs <= RECENT_LOCATION_MS
            && partnerLocationAgeMs <= RECENT_LOCATION_MS

        // Example: distance 80 m, accuracies 150 m and 50 m, both fixes fresh: together, far count
        // reset to 0.
        val confirmedNow = hasRecentBothLocations
            && distanceMeters!! <= TOGETHER_RADIUS_METERS
            && myAccuracy <= MAX_TOGETHER_ENTRY_ACCURACY_METERS
            && partnerAccuracy <= MAX_TOGETHER_ENTRY_ACCURACY_METERS
        if (confirmedNow) return StableDecision(true, 0, true)

        // Reliability needs accuracy within 100 m, which is stricter than the 200 m entry limit. A
        // 150 m-accuracy reading farther than 100 m is held as uncertain instead of counting as
        // far.
        val isReliable = hasRecentBothLocations
            && myAccuracy <= TOGETHER_RADIUS_METERS
            && partnerAccuracy <= TOGETHER_RADIUS_METERS
        if (!isReliable) {
            // Unreliable reading: keep the previous state for a limited time.
            val keepAsEstimate = previouslyTogether && timeSinceConfirmationMs <= UNCERTAIN_HOLD_MS
            // The far count survives only while the hold lasts, so an uncertain gap keeps progress
            // toward separation.
            return StableDecision(
                together = keepAsEstimate,
                farReadings = if (keepAsEstimate) previousFarReadings else 0,
                confirmedNow = false,
            )
        }

        // Reliable far readings never bring a separated pair together; only confirmedNow does.
        if (!previouslyTogether) return StableDecision(false, 0, false)
        if (distanceMeters!! <= TOGETHER_EXIT_RADIUS_METERS) {
            return StableDecision(true, 0, true)
        }

        // Example: together with 0 far readings, a reliable 150 m reading gives 1 and still
        // together. A second such reading gives 2, and the pair is separated.
        val nextFarReadings = previousFarReadings + 1
        return StableDecision(
            together = nextFarReadings < FAR_READINGS_TO_SEPARATE,
            farReadings = nextFarReadings,
            confirmedNow = false,
        )
    }

    /**
     * True only for a together pair with a pending far count, at least 20 s elapsed, and no
     * distance or one beyond the exit radius.
     */
    fun shouldExpireFarCandidate(
        previouslyTogether: Boolean,
        farReadings: Int,
        elapsedMs: Long,
        distanceMeters: Double?,
    ): Boolean = previouslyTogether &&
        farReadings > 0 &&
        elapsedMs >= FAR_READING_GRACE_MS &&
        (distanceMeters == null || distanceMeters > TOGETHER_EXIT_RADIUS_METERS)

    /**
     * Age of an ISO-8601 updatedAt with offset, with or without milliseconds. Blank or unparsable
     * input gives Long.MAX_VALUE, which is never recent.
     */
    fun locationAgeMs(updatedAt: String, nowMs: Long): Long {
        listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX").forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(updatedAt)
            }.getOrNull()
            // A future timestamp gives a negative age, which passes the recency checks.
            if (parsed != null) return nowMs - parsed.time
        }
        return Long.MAX_VALUE
    }

    fun formatDistance(distanceMeters: Double): String {
        if (distanceMeters < 1_000.0) {
            // 999.6 m rounds to "1000 m", and negative input shows as "0 m".
            return "${distanceMeters.roundToInt().coerceAtLeast(0)} m"
        }
        val kilometers = distanceMeters / 1_000.0
        // The French locale uses a decimal comma: 2345 m gives "2,3 km" and 12600 m gives "13 km".
        return if (kilometers < 10.0) {
            String.format(Locale.FRANCE, "%.1f km", kilometers)
        } else {
            String.format(Locale.FRANCE, "%.0f km", kilometers)
        }
    }
}
