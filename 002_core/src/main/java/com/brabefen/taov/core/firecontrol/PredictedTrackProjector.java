/*
 * Finds the time at which a predicted track passes closest to a point, searching a window around a
 * hint time. The window from hint minus the search-back to hint plus the search-ahead is clamped
 * into the given minimum and maximum ticks. The window is sampled coarsely to pick a seed time,
 * and the seed is refined by Newton steps on squared distance using the track's velocity and
 * acceleration. Non-finite track positions make the projection invalid.
 */
package com.brabefen.taov.core.firecontrol;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PredictedTrackProjector {

    /**
     * Tolerance for a zero-width window and for a second derivative too close to zero to divide
     * by.
     */
    private static final double EPSILON = 1.0e-8;

    private PredictedTrackProjector() {
    }

    public static @NotNull Projection projectNearest(
            @NotNull PredictedTrack track,
            @NotNull Vector3dc point,
            double hintTimeTicks,
            double minimumTimeTicks,
            double maximumTimeTicks
    ) {
        return projectNearest(
                track, point, hintTimeTicks, minimumTimeTicks, maximumTimeTicks, Config.defaults());
    }

    public static @NotNull Projection projectNearest(
            @NotNull PredictedTrack track,
            @NotNull Vector3dc point,
            double hintTimeTicks,
            double minimumTimeTicks,
            double maximumTimeTicks,
            @NotNull Config config
    ) {
        // Negative times are clamped to 0, and the maximum is never below the minimum. For
        // example, with defaults, hint 10, minimum 0 and maximum 20, the window is 7 to 20.
        double minimum = Math.max(0.0, minimumTimeTicks);
        double maximum = Math.max(minimum, maximumTimeTicks);
        double start = clamp(hintTimeTicks - config.searchBackTicks(), minimum, maximum);
        double end = clamp(hintTimeTicks + config.searchAheadTicks(), minimum, maximum);
        if (end < start) {
            double swap = start;
            start = end;
            end = swap;
        }
        // The window can collapse, for example when the hint lies far beyond the maximum. The
        // single position is then valid only if it is finite.
        if (end - start <= EPSILON) {
            Vector3d projected = track.positionAt(start);
            return new Projection(start, projected, projected.distance(point), finite(projected));
        }

        // coarseSamples intervals give coarseSamples + 1 samples that include both ends. With the
        // defaults, the window 7 to 20 gives 13 samples about 1.083 ticks apart.
        double step = (end - start) / config.coarseSamples();
        double bestTime = start;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        for (int index = 0; index <= config.coarseSamples(); index++) {
            double time = start + index * step;
            Vector3d delta = track.positionAt(time).sub(point, new Vector3d());
            double distanceSquared = delta.lengthSquared();
            // Non-finite samples are skipped. The strict comparison keeps the earliest time among
            // equal distances.
            if (Double.isFinite(distanceSquared) && distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                bestTime = time;
            }
        }
        // If every sample was non-finite, no seed exists and the projection is invalid.
        if (!Double.isFinite(bestDistanceSquared)) {
            return Projection.invalid();
        }

        double projectedTime = refine(
                track, point, bestTime, start, end, config.newtonIterations());
        Vector3d projected = track.positionAt(projectedTime);
        return finite(projected)
                ? new Projection(projectedTime, projected, projected.distance(point), true)
                : Projection.invalid();
    }

    /**
     * Newton iteration on f(t) = |p(t) − q|², where f′ = 2 d·v and f″ = 2(|v|² + d·a), with each
     * step clamped to the window. It stops when f″ is non-finite or near zero, when a step moves
     * less than 1e-4 ticks, or when the iterations run out. Zero iterations return the seed
     * unchanged.
     */
    private static double refine(
            PredictedTrack track,
            Vector3dc point,
            double seedTime,
            double minimumTime,
            double maximumTime,
            int iterations
    ) {
        double time = seedTime;
        for (int iteration = 0; iteration < iterations; iteration++) {
            Vector3d position = track.positionAt(time);
            Vector3d velocity = track.velocityAt(time);
            Vector3d acceleration = track.accelerationAt(time);
            Vector3d delta = position.sub(point, new Vector3d());
            double firstDerivative = 2.0 * delta.dot(velocity);
            double secondDerivative = 2.0 * (velocity.lengthSquared() + delta.dot(acceleration));
            if (!Double.isFinite(secondDerivative) || Math.abs(secondDerivative) <= EPSILON) {
                break;
            }
            double next = clamp(
                    time - firstDerivative / secondDerivative,
                    minimumTime,
                    maximumTime);
            if (Math.abs(next - time) <= 1.0e-4) {
                return next;
            }
            time = next;
        }
        return time;
    }

    private static boolean finite(Vector3dc vector) {
        return Double.isFinite(vector.x())
                && Double.isFinite(vector.y())
                && Double.isFinite(vector.z());
    }

    /**
     * Bounds a value to the range from minimum to maximum.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Config(
            double searchBackTicks,
            double searchAheadTicks,
            int coarseSamples,
            int newtonIterations
    ) {
        /**
         * Normalises settings: search-back is at least 0, search-ahead at least 1 tick, coarse
         * samples at least 4 and Newton iterations at least 0.
         */
        public Config {
            searchBackTicks = Math.max(0.0, searchBackTicks);
            searchAheadTicks = Math.max(1.0, searchAheadTicks);
            coarseSamples = Math.max(4, coarseSamples);
            newtonIterations = Math.max(0, newtonIterations);
        }

        public static @NotNull Config defaults() {
            // Looks 3 ticks back and 16 ahead, with 12 coarse intervals and up to 4 Newton steps.
            return new Config(3.0, 16.0, 12, 4);
        }
    }

    public record Projection(
            double timeTicks,
            @NotNull Vector3d point,
            double distance,
            boolean valid
    ) {
        public Projection {
            // Copies the point so the projection does not share the track's vector.
            point = new Vector3d(point);
        }

        private static @NotNull Projection invalid() {
            // Invalid marker with time 0, a zero point and an infinite distance.
            return new Projection(0.0, new Vector3d(), Double.POSITIVE_INFINITY, false);
        }
    }
}
