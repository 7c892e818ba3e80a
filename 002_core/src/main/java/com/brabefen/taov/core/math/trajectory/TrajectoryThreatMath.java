/*
 * Computes collision figures for two swept spheres that move linearly: the surface gap at closest
 * approach, the time of that approach, and the earliest time the spheres touch. Each public method
 * first intersects the two time intervals. It then takes the relative position at the start of
 * that window and the difference of the constant velocities. This makes the squared centre
 * distance a quadratic in the time offset from the window start.
 */
package com.brabefen.taov.core.math.trajectory;

import java.util.Objects;
import java.util.OptionalDouble;

import org.joml.Vector3d;

public final class TrajectoryThreatMath {

    /**
     * Relative motion whose squared speed is at or below this counts as no motion.
     */
    private static final double RELATIVE_SPEED_EPSILON_SQUARED = 1e-12;
    /**
     * Tolerance used both when intersecting intervals and when bounding the contact roots.
     */
    private static final double WINDOW_EPSILON_SECONDS = 1e-9;

    private TrajectoryThreatMath() {
    }

    /**
     * The gap is the centre distance at closest approach minus both radii, floored at 0, so
     * overlapping spheres give 0. It is positive infinity when the intervals do not overlap.
     */
    public static double closestApproachDistance(SweptSphereSegment first, SweptSphereSegment second) {
        Window window = commonWindow(first, second);
        if (window == null) {
            return Double.POSITIVE_INFINITY;
        }
        ClosestApproach approach = closestApproach(first, second, window);
        return Math.max(0.0, approach.centerDistance() - first.radius() - second.radius());
    }

    /**
     * Returns an absolute time inside the common window, not an offset from its start. It is
     * positive infinity when there is no window.
     */
    public static double timeToClosestApproachSeconds(SweptSphereSegment first, SweptSphereSegment second) {
        Window window = commonWindow(first, second);
        if (window == null) {
            return Double.POSITIVE_INFINITY;
        }
        return closestApproach(first, second, window).timeSeconds();
    }

    /**
     * Solves |p + v t|^2 = (r1 + r2)^2 for the offset t, where p is the relative position at the
     * window start and v is the relative velocity. Returns the absolute entry time, or empty when
     * the spheres never touch within the window.
     */
    public static OptionalDouble earliestOverlapTimeSeconds(SweptSphereSegment first, SweptSphereSegment second) {
        Window window = commonWindow(first, second);
        if (window == null) {
            return OptionalDouble.empty();
        }

        Vector3d relativePosition = relativePositionAt(first, second, window.startSeconds());
        double combinedRadius = first.radius() + second.radius();
        double combinedRadiusSquared = combinedRadius * combinedRadius;
        double constantTerm = relativePosition.lengthSquared() - combinedRadiusSquared;
        // The spheres already touch or overlap at the window start.
        if (constantTerm <= 0.0) {
            return OptionalDouble.of(window.startSeconds());
        }

        double duration = window.durationSeconds();
        // A window of zero length that did not start in contact cannot reach contact.
        if (duration <= WINDOW_EPSILON_SECONDS) {
            return OptionalDouble.empty();
        }

        Vector3d relativeVelocity = relativeVelocity(first, second);
        double quadraticTerm = relativeVelocity.lengthSquared();
        // Without meaningful relative motion the distance stays at its separated starting value.
        if (quadraticTerm <= RELATIVE_SPEED_EPSILON_SQUARED) {
            return OptionalDouble.empty();
        }

        double linearTerm = 2.0 * relativePosition.dot(relativeVelocity);
        // Example: p = (10,0,0), v = (-2,0,0) and a combined radius of 2 give a = 4, b = -40 and c
        // = 96. The discriminant is 1600 - 1536 = 64, so enter = (40 - 8) / 8 = 4 and exit = 6.
        double discriminant = linearTerm * linearTerm - 4.0 * quadraticTerm * constantTerm;
        if (discriminant < 0.0) {
            return OptionalDouble.empty();
        }

        double sqrt = Math.sqrt(Math.max(0.0, discriminant));
        double enter = (-linearTerm - sqrt) / (2.0 * quadraticTerm);
        double exit = (-linearTerm + sqrt) / (2.0 * quadraticTerm);
        // Rejects contact intervals that end before the window or begin after it, within the
        // tolerance.
        if (exit < -WINDOW_EPSILON_SECONDS || enter > duration + WINDOW_EPSILON_SECONDS) {
            return OptionalDouble.empty();
        }
        // An entry slightly below zero is clamped to the window start, and min keeps the returned
        // time inside the window.
        double offset = Math.max(0.0, enter);
        if (offset > duration + WINDOW_EPSILON_SECONDS) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(window.startSeconds() + Math.min(duration, offset));
    }

    /**
     * Minimises |p + v t| with t = -(p·v) / |v|^2, clamped to [0, duration]. With negligible
     * relative speed the window start is used. Example: p = (10,3,0) and v = (-2,0,0) give t = 5
     * and a distance of 3.
     */
    private static ClosestApproach closestApproach(SweptSphereSegment first, SweptSphereSegment second, Window window) {
        Vector3d relativePosition = relativePositionAt(first, second, window.startSeconds());
        Vector3d relativeVelocity = relativeVelocity(first, second);
        double relativeSpeedSquared = relativeVelocity.lengthSquared();
        double offset = 0.0;
        if (relativeSpeedSquared > RELATIVE_SPEED_EPSILON_SQUARED) {
            offset = clamp(-relativePosition.dot(relativeVelocity) / relativeSpeedSquared, 0.0, window.durationSeconds());
        }
        // relativePosition is a fresh vector, so fma can safely overwrite it with p + offset * v.
        Vector3d closest = relativePosition.fma(offset, relativeVelocity);
        return new ClosestApproach(window.startSeconds() + offset, closest.length());
    }

    private static Vector3d relativePositionAt(SweptSphereSegment first, SweptSphereSegment second, double timeSeconds) {
        return first.positionAt(timeSeconds).sub(second.positionAt(timeSeconds));
    }

    /**
     * Uses each segment's constant velocity over its whole interval, which keeps the relative
     * motion linear across the common window.
     */
    private static Vector3d relativeVelocity(SweptSphereSegment first, SweptSphereSegment second) {
        return first.velocity().sub(second.velocity());
    }

    /**
     * Intersects the two intervals and accepts a gap up to the tolerance. A small negative overlap
     * becomes a zero-length window at the start time. Null segments throw NullPointerException.
     */
    private static Window commonWindow(SweptSphereSegment first, SweptSphereSegment second) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        double start = Math.max(first.startTimeSeconds(), second.startTimeSeconds());
        double end = Math.min(first.endTimeSeconds(), second.endTimeSeconds());
        if (end + WINDOW_EPSILON_SECONDS < start) {
            return null;
        }
        return new Window(start, Math.max(start, end));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record Window(double startSeconds, double endSeconds) {

        private double durationSeconds() {
            return endSeconds - startSeconds;
        }
    }

    private record ClosestApproach(double timeSeconds, double centerDistance) {
    }
}
