/*
 * Maps an unknown mode to balanced. Each mode then sets how often locations are requested and when
 * a fix is uploaded. Movement is inferred from a reliable speed or from displacement over a short
 * interval. A change of speed band forces an upload once the minimum interval has passed.
 */
package fr.selvonix.presence;

/**
 * Pure decisions for location request cadence and upload throttling,
 * depending on the tracking mode, motion and speed.
 */
public final class PresenceTrackingPolicy {
    static final float MOVING_SPEED_MPS = 1.2f;
    static final float MOVING_DISTANCE_METERS = 12f;
    static final float UPLOAD_DISTANCE_METERS = 15f;
    static final long MOVEMENT_GRACE_MS = 120_000L;
    static final long MAX_LOCATION_AGE_MS = 120_000L;

    static final String MODE_PRECISE = "precise";
    static final String MODE_BALANCED = "balanced";
    static final String MODE_ECONOMY = "economy";

    private PresenceTrackingPolicy() {}

    /**
     * Null, unrecognized values and "balanced" itself all resolve to balanced.
     */
    static String normalizeMode(String value) {
        return MODE_PRECISE.equals(value) || MODE_ECONOMY.equals(value) ? value : MODE_BALANCED;
    }

    static long requestInterval(String mode, boolean moving) {
        switch (normalizeMode(mode)) {
            case MODE_PRECISE:
                return moving ? 10_000L : 30_000L;
            case MODE_ECONOMY:
                return moving ? 60_000L : 180_000L;
            case MODE_BALANCED:
            default:
                return moving ? 30_000L : 90_000L;
        }
    }

    static float requestDistance(String mode, boolean moving) {
        // No minimum displacement filter in any mode.
        return 0f;
    }

    /**
     * A reliable speed of 1.2 m/s or more is enough on its own. Without one, 15 m covered over 60
     * s counts as moving, because the elapsed time lies in (0, 120000] and 15 >= 12. The same 15 m
     * over five minutes counts as still, and so does a zero or negative elapsed time.
     */
    static boolean movementDetected(
        boolean hasReliableSpeed,
        float speedMps,
        float distanceMeters,
        long elapsedMs
    ) {
        if (hasReliableSpeed && speedMps >= MOVING_SPEED_MPS) return true;
        return elapsedMs > 0L
            && elapsedMs <= MOVEMENT_GRACE_MS
            && distanceMeters >= MOVING_DISTANCE_METERS;
    }

    /**
     * A zero or negative time means no fix. A fix stamped up to 10 s ahead of now still counts,
     * and one older than two minutes does not.
     */
    static boolean isFreshLocation(long nowMs, long locationMs) {
        if (locationMs <= 0L) return false;
        long age = nowMs - locationMs;
        return age >= -10_000L && age <= MAX_LOCATION_AGE_MS;
    }

    /**
     * Band 0 means still or unknown speed, 1 is below 7 m/s, 2 is below 45 m/s, and 3 is anything
     * faster. For example, 3 m/s gives band 1.
     */
    static int speedBand(boolean hasReliableSpeed, float speedMps) {
        if (!hasReliableSpeed || speedMps < MOVING_SPEED_MPS) return 0;
        if (speedMps < 7f) return 1;
        if (speedMps < 45f) return 2;
        return 3;
    }

    static boolean shouldUpload(
        String mode,
        long nowMs,
        long lastUploadMs,
        float distanceMeters,
        boolean speedBandChanged
    ) {
        // No previous upload, marked by zero or a negative time, always uploads.
        if (lastUploadMs <= 0L) return true;

        // If the clock moved back, elapsed is negative, so it falls below minInterval and blocks
        // uploads until the time catches up.
        long elapsed = nowMs - lastUploadMs;
        long minInterval;
        long heartbeat;
        float minDistance;
        switch (normalizeMode(mode)) {
            case MODE_PRECISE:
                minInterval = 10_000L;
                heartbeat = 120_000L;
                minDistance = 8f;
                break;
            case MODE_ECONOMY:
                minInterval = 60_000L;
                heartbeat = 180_000L;
                minDistance = 30f;
                break;
            case MODE_BALANCED:
            default:
                minInterval = 30_000L;
                heartbeat = 180_000L;
                minDistance = UPLOAD_DISTANCE_METERS;
                break;
        }

        // The heartbeat wins over every other rule. In balanced mode: 20 s since the last upload
        // returns false whatever the distance; 40 s uploads only after 15 m of movement or a band
        // change; 180 s uploads regardless.
        if (elapsed >= heartbeat) return true;
        if (elapsed < minInterval) return false;
        return distanceMeters >= minDistance || speedBandChanged;
    }
}
