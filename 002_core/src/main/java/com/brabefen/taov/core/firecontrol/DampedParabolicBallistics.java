/*
 * Solves for the launch direction that lets a projectile with per-tick exponential drag and
 * constant vertical gravity meet a moving target at the earliest time within the flight limit.
 * solve wraps a constant-velocity target as a trajectory and passes it to solveTrajectory.
 * solveTrajectory scans flight times in quarter-tick steps, and at each step speedError asks
 * requiredLaunch for the launch velocity that would hit the target at that time and compares its
 * length with the muzzle speed. bisect narrows the first sign change, and solutionAt turns that
 * time into a unit direction and a miss distance. Every path uses the same closed-form
 * coefficients, so positionAt and the solver agree.
 */
package com.brabefen.taov.core.firecontrol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Closed-form projectile intercept solver for per-tick exponential drag.
 *
 * <p>Position is {@code p0 + u * v0 + w * a}. The velocity- and gravity-response coefficients have
 * closed forms for all drag values.
 */
public final class DampedParabolicBallistics {

    /**
     * Below this, drag is treated as zero, and a velocity response or required launch speed counts
     * as degenerate.
     */
    private static final double EPSILON = 1e-8;
    /**
     * Earliest flight time sampled, in ticks; requiredLaunch rejects times at or below zero.
     */
    private static final double MIN_TIME = 0.05;
    /**
     * Spacing of the coarse scan in ticks; if the error changes sign twice within one step, the
     * two changes cancel and neither is seen.
     */
    private static final double COARSE_STEP_TICKS = 0.25;
    /**
     * 48 halvings shrink a 0.25-tick bracket to 0.25 / 2^48, about 9e-16 ticks.
     */
    private static final int ROOT_ITERATIONS = 48;

    private DampedParabolicBallistics() {
    }

    /**
     * @param muzzleSpeed blocks/tick; world muzzle velocity is added separately.
     * @param gravityPerTickSquared effective acceleration, blocks/tick², usually negative.
     * @param dragPerTick fraction of velocity lost per tick.
     * @param maxFlightTicks inclusive upper search bound.
     */
    public record Profile(double muzzleSpeed, double gravityPerTickSquared, double dragPerTick, double maxFlightTicks) {
        /**
         * Non-finite inputs fall back to zero, so a NaN speed or flight limit makes the profile
         * unusable instead of spreading NaN into later math; drag is held below 1 so the base 1 -
         * drag of the power stays positive.
         */
        public Profile {
            muzzleSpeed = finiteOr(muzzleSpeed, 0.0);
            gravityPerTickSquared = finiteOr(gravityPerTickSquared, 0.0);
            dragPerTick = Math.max(0.0, Math.min(0.999999, finiteOr(dragPerTick, 0.0)));
            maxFlightTicks = Math.max(0.0, finiteOr(maxFlightTicks, 0.0));
        }

        /**
         * Requires a positive speed and room for at least one sample after MIN_TIME;
         * solveTrajectory returns null otherwise.
         */
        public boolean usable() {
            return muzzleSpeed > 0.0001 && maxFlightTicks > MIN_TIME;
        }

        public static @NotNull Profile defaults() {
            // 5 blocks/tick, gravity -0.01 blocks/tick², 0.5% drag per tick and a 160-tick window,
            // eight seconds at 20 ticks per second.
            return new Profile(5.0, -0.01, 0.005, 160.0);
        }

        private static double finiteOr(double value, double fallback) {
            return Double.isFinite(value) ? value : fallback;
        }
    }

    @FunctionalInterface
    public interface TargetTrajectory {
        @NotNull
        Vector3d positionAt(double timeTicks);
    }

    public record Solution(
        @NotNull Vector3d launchDirection,
        @NotNull Vector3d aimPoint,
        double interceptTime,
        double missDistance
    ) {
        /**
         * Copies both vectors so that later changes to the caller's vectors do not reach the
         * solution; the accessors below hand out these copies themselves, not fresh ones.
         */
        public Solution {
            launchDirection = new Vector3d(launchDirection);
            aimPoint = new Vector3d(aimPoint);
        }

        @Override
        public @NotNull Vector3d launchDirection() {
            return launchDirection;
        }

        @Override
        public @NotNull Vector3d aimPoint() {
            return aimPoint;
        }
    }

    public static @Nullable Solution solve(
        @NotNull Vector3dc muzzlePosition,
        @NotNull Vector3dc muzzleVelocity,
        @NotNull Vector3dc targetPosition,
        @NotNull Vector3dc targetVelocity,
        @NotNull Profile profile
    ) {
        // The target position is p + t * v with t in ticks, so targetVelocity must be in blocks
        // per tick.
        return solveTrajectory(
            muzzlePosition,
            muzzleVelocity,
            t -> new Vector3d(targetPosition).fma(t, targetVelocity),
            profile
        );
    }

    /**
     * Finds the earliest feasible intercept while advancing a nonlinear target trajectory in
     * lockstep. The constant-velocity case is handled by {@link #solve} above.
     */
    public static @Nullable Solution solveTrajectory(
        @NotNull Vector3dc muzzlePosition,
        @NotNull Vector3dc muzzleVelocity,
        @NotNull TargetTrajectory target,
        @NotNull Profile profile
    ) {
        // Non-finite muzzle state would make every sample NaN, so it is rejected before the scan.
        if (!profile.usable()
            || !finite(muzzlePosition)
            || !finite(muzzleVelocity)) return null;

        double previousTime = MIN_TIME;
        double previousError = speedError(previousTime, muzzlePosition, muzzleVelocity, target, profile);
        for (double candidate = previousTime + COARSE_STEP_TICKS;
             candidate < profile.maxFlightTicks() + COARSE_STEP_TICKS;
             candidate += COARSE_STEP_TICKS) {
            // The last sample is clamped onto maxFlightTicks, so the bound is inclusive. The loop
            // condition lets one candidate past the end through so that it can be clamped.
            double time = Math.min(candidate, profile.maxFlightTicks());
            double error = speedError(time, muzzlePosition, muzzleVelocity, target, profile);
            // Only a step from non-negative error to non-positive error counts. At small times the
            // distance is divided by a small velocity response, so the required speed starts high,
            // and the first such crossing is the earliest reachable intercept. A NaN sample, from
            // a non-finite target position or a zero velocity response, breaks the pair and is
            // never bracketed.
            if (Double.isFinite(previousError) && Double.isFinite(error)
                && previousError >= 0.0 && error <= 0.0) {
                // bisect keeps error(lo) > 0 and error(hi) <= 0, so it converges to the crossing
                // inside this bracket.
                double root = bisect(previousTime, time, muzzlePosition, muzzleVelocity, target, profile);
                return solutionAt(root, muzzlePosition, muzzleVelocity, target, profile);
            }
            previousTime = time;
            previousError = error;
            if (time >= profile.maxFlightTicks()) break;
        }
        // No crossing was found up to maxFlightTicks, so the muzzle speed cannot reach the target
        // within the search window.
        return null;
    }

    /** Position at {@code timeTicks} from the clamped exponential-drag solution. */
    public static @NotNull Vector3d positionAt(
        @NotNull Vector3dc initialPosition,
        @NotNull Vector3dc initialVelocity,
        double timeTicks,
        @NotNull Profile profile,
        @NotNull Vector3d destination
    ) {
        // Negative times are clamped to zero, where both coefficients are 0 and the start position
        // comes back unchanged.
        double t = Math.max(0.0, timeTicks);
        Coefficients c = coefficients(t, profile.dragPerTick());
        // Drag scales the launch velocity's contribution through the velocity response, while
        // gravity acts only on y through the gravity response.
        return destination.set(initialPosition)
            .fma(c.velocityResponse(), initialVelocity)
            .add(0.0, c.gravityResponse() * profile.gravityPerTickSquared(), 0.0);
    }

    public static @NotNull Vector3d velocityAt(
        @NotNull Vector3dc initialVelocity,
        double timeTicks,
        @NotNull Profile profile,
        @NotNull Vector3d destination
    ) {
        double t = Math.max(0.0, timeTicks);
        double drag = profile.dragPerTick();
        // Drag-free case: velocity grows linearly under gravity, v0 + g * t.
        if (drag <= EPSILON) {
            return destination.set(initialVelocity)
                .add(0.0, profile.gravityPerTickSquared() * t, 0.0);
        }
        // With 0.005 drag at t = 100, transport is 0.995^100 ≈ 0.606, so 60.6% of the launch
        // velocity remains and gravity has added (1 - 0.606) / 0.005 ≈ 78.8 times g.
        double transport = Math.pow(1.0 - drag, t);
        double gravityResponse = (1.0 - transport) / drag;
        return destination.set(initialVelocity)
            .mul(transport)
            .add(0.0, profile.gravityPerTickSquared() * gravityResponse, 0.0);
    }

    private static double bisect(
        double lower,
        double upper,
        Vector3dc muzzlePosition,
        Vector3dc muzzleVelocity,
        TargetTrajectory target,
        Profile profile
    ) {
        double lo = lower;
        double hi = upper;
        // A NaN error is not > 0, so such a midpoint moves hi down rather than lo up.
        for (int i = 0; i < ROOT_ITERATIONS; i++) {
            double middle = (lo + hi) * 0.5;
            double error = speedError(middle, muzzlePosition, muzzleVelocity, target, profile);
            if (error > 0.0) lo = middle;
            else hi = middle;
        }
        return (lo + hi) * 0.5;
    }

    private static double speedError(
        double time,
        Vector3dc muzzlePosition,
        Vector3dc muzzleVelocity,
        TargetTrajectory target,
        Profile profile
    ) {
        RequiredLaunch required = requiredLaunch(time, muzzlePosition, muzzleVelocity, target, profile);
        // Positive when the target needs more than muzzle speed at this time, and non-positive
        // when it is reachable; NaN marks a time with no answer.
        return required == null ? Double.NaN : required.velocity().length() - profile.muzzleSpeed();
    }

    private static @Nullable Solution solutionAt(
        double time,
        Vector3dc muzzlePosition,
        Vector3dc muzzleVelocity,
        TargetTrajectory target,
        Profile profile
    ) {
        // The time from bisect sits within a tiny interval of the crossing, so the required speed
        // only nearly equals the muzzle speed.
        RequiredLaunch required = requiredLaunch(time, muzzlePosition, muzzleVelocity, target, profile);
        // A near-zero required launch velocity has no direction to normalize.
        if (required == null || required.velocity().lengthSquared() < EPSILON) return null;
        // Only the direction is kept. The shot is then re-simulated at exact muzzle speed plus the
        // muzzle's own velocity, and its distance from the target point at that time is reported
        // as missDistance.
        Vector3d direction = required.velocity().normalize(new Vector3d());
        Vector3d initialVelocity = new Vector3d(direction).mul(profile.muzzleSpeed()).add(muzzleVelocity);
        Vector3d impact = positionAt(muzzlePosition, initialVelocity, time, profile, new Vector3d());
        double miss = impact.distance(required.targetPosition());
        return new Solution(direction, required.targetPosition(), time, miss);
    }

    private static @Nullable RequiredLaunch requiredLaunch(
        double time,
        Vector3dc muzzlePosition,
        Vector3dc muzzleVelocity,
        TargetTrajectory target,
        Profile profile
    ) {
        // Rejects zero and negative times, where the velocity response is zero.
        if (time <= 0.0) return null;
        Vector3d targetPosition = target.positionAt(time);
        if (!finite(targetPosition)) return null;
        Coefficients c = coefficients(time, profile.dragPerTick());
        // Guards the division by the velocity response below.
        if (Math.abs(c.velocityResponse()) < EPSILON) return null;
        // Inverts positionAt: initial velocity = (target - muzzle - gravityResponse * g on y) /
        // velocityResponse.
        Vector3d requiredInitialVelocity = new Vector3d(targetPosition)
            .sub(muzzlePosition)
            .sub(0.0, c.gravityResponse() * profile.gravityPerTickSquared(), 0.0)
            .div(c.velocityResponse());
        // The muzzle velocity is added to every shot, so only the remainder has to come from the
        // launch; sub works in place, so requiredInitialVelocity and requiredLaunchVelocity are
        // the same vector.
        Vector3d requiredLaunchVelocity = requiredInitialVelocity.sub(muzzleVelocity);
        return finite(requiredLaunchVelocity) ? new RequiredLaunch(requiredLaunchVelocity, targetPosition) : null;
    }

    private static @NotNull Coefficients coefficients(double time, double dragPerTick) {
        double drag = Math.max(0.0, Math.min(0.999999, dragPerTick));
        // Without drag the shot follows plain kinematics: displacement t * v0 + t²/2 * g.
        if (drag <= EPSILON) return new Coefficients(time, 0.5 * time * time);
        double transport = Math.pow(1.0 - drag, time);
        // firstMoment is the geometric sum of (1 - drag)^k, the share of launch velocity left at
        // each tick; for whole ticks it equals that sum over k = 0 to t - 1.
        double firstMoment = (1.0 - transport) / drag;
        // The (1 - drag/2) factor averages the velocity before and after one tick's decay: for one
        // tick at drag 0.5, firstMoment is 1 and the velocity response is 0.75, halfway between 1
        // and 0.5.
        double velocityResponse = (1.0 - 0.5 * drag) * firstMoment;
        // For the same single tick at drag 0.5, the first term is 0.75 * (2 - 2) = 0, so the
        // gravity response is 0.5, the drag-free t²/2.
        double gravityResponse = (1.0 - 0.5 * drag) * (time / drag - firstMoment / drag)
            + 0.5 * time;
        return new Coefficients(velocityResponse, gravityResponse);
    }

    private record Coefficients(double velocityResponse, double gravityResponse) {
    }

    /**
     * Holds the launch velocity relative to the muzzle and the target point it was solved for;
     * both vectors are stored as given, without copying.
     */
    private record RequiredLaunch(@NotNull Vector3d velocity, @NotNull Vector3d targetPosition) {
        @Override
        public @NotNull Vector3d velocity() {
            return velocity;
        }

        @Override
        public @NotNull Vector3d targetPosition() {
            return targetPosition;
        }
    }

    private static boolean finite(Vector3dc v) {
        return Double.isFinite(v.x()) && Double.isFinite(v.y()) && Double.isFinite(v.z());
    }
}
