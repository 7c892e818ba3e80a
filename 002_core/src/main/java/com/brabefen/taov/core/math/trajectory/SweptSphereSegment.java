/*
 * Describes a sphere of fixed radius that moves linearly from start to end over a time interval.
 * Velocity and position at a given time are derived from these by linear interpolation. The
 * constructor cleans the inputs so the interval is finite, non-negative and never reversed.
 */
package com.brabefen.taov.core.math.trajectory;

import com.brabefen.taov.core.math.TaovVectors;

import org.joml.Vector3d;

public record SweptSphereSegment(
                                 Vector3d start,
                                 Vector3d end,
                                 double radius,
                                 double startTimeSeconds,
                                 double endTimeSeconds
) {

    /**
     * Durations at or below this count as instantaneous, so velocity and positionAt never divide
     * by a near-zero duration.
     */
    private static final double MIN_DURATION_SECONDS = 1e-9;

    public SweptSphereSegment {
        start = TaovVectors.copyFiniteOrZero(start);
        end = TaovVectors.copyFiniteOrZero(end);
        radius = finiteNonNegative(radius);
        startTimeSeconds = finiteNonNegative(startTimeSeconds);
        // An end time below the start time is raised to the start time, so durationSeconds is
        // never negative. Example: start 5, end 3 becomes the interval 5..5.
        endTimeSeconds = Math.max(startTimeSeconds, finiteNonNegative(endTimeSeconds));
    }

    public Vector3d start() {
        return new Vector3d(start);
    }

    public Vector3d end() {
        return new Vector3d(end);
    }

    public double durationSeconds() {
        return endTimeSeconds - startTimeSeconds;
    }

    /**
     * Returns the constant velocity (end - start) / duration, or zero when the segment is
     * effectively instantaneous.
     */
    public Vector3d velocity() {
        double duration = durationSeconds();
        if (duration <= MIN_DURATION_SECONDS) {
            return new Vector3d();
        }
        return new Vector3d(end).sub(start).div(duration);
    }

    /**
     * Times outside the interval are clamped to the nearest endpoint, and a NaN or infinite time
     * returns start. Example: times 0..2 with start (0,0,0) and end (4,0,0); at t = 1 the fraction
     * is 0.5, giving (2,0,0).
     */
    public Vector3d positionAt(double timeSeconds) {
        double duration = durationSeconds();
        if (duration <= MIN_DURATION_SECONDS || !Double.isFinite(timeSeconds)) {
            return new Vector3d(start);
        }
        double fraction = (clamp(timeSeconds, startTimeSeconds, endTimeSeconds) - startTimeSeconds) / duration;
        return new Vector3d(end).sub(start).mul(fraction).add(start);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
