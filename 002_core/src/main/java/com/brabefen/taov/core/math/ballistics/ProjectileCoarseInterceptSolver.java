/*
 * Estimates an intercept by searching over flight time rather than aim angles. For a candidate
 * time, computeVelocityComponents finds the launch velocity that would reach the target's
 * extrapolated position, and speedLoss compares that speed with the muzzle speed. solve samples
 * the loss across a window around the straight-line flight time and bisects the first sign change.
 * If that fails it runs a secant solve from the lowest-loss sample, then accepts that sample if
 * close enough, and otherwise uses a straight-aim fallback. buildSolution turns the chosen time
 * into an aim direction and a measured miss distance.
 */
package com.brabefen.taov.core.math.ballistics;

import com.brabefen.taov.core.math.numeric.RootSolvers;
import com.brabefen.taov.core.math.numeric.SolveResult;
import com.brabefen.taov.core.math.numeric.SolveStatus;

import java.util.function.DoubleUnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class ProjectileCoarseInterceptSolver {
    /**
     * In Config order: 18 samples; a window of at least 0.05 and from 0.25× to 4× the nominal time
     * plus 1.5, capped at 20; root tolerance 0.1; approximate speed tolerance 3.0; secant argument
     * 0.05; 8 refine iterations.
     */
    public static final Config STANDARD = new Config(18, 0.05, 0.25, 4.0, 1.5, 20.0, 0.1d, 3.0, 0.05, 8);

    @NotNull
    public ProjectileInterceptSolution solve(@NotNull ProjectileInterceptQuery query) {
        return solve(query, STANDARD);
    }

    @NotNull
    public ProjectileInterceptSolution solve(@NotNull ProjectileInterceptQuery query, @NotNull Config config) {
        if (!query.isValid())
            return ProjectileInterceptSolution.empty(SolveStatus.INVALID, "invalid_query");

        // Nominal time is straight-line distance over muzzle speed, with no gravity or drag; e.g.
        // 100 units at speed 50 gives 2.0.
        double nominalTime = query.relativeTargetPosition().length() / Math.max(query.parameters().muzzleSpeed(), 1.0E-6);
        // With STANDARD and a nominal time of 2.0: minTime = max(0.05, 0.5) = 0.5 and maxTime =
        // min(20, 8 + 1.5) = 9.5.
        double minTime = Math.max(config.minTime(), nominalTime * config.minTimeScale());
        double maxTime = Math.min(config.maxTime(), nominalTime * config.maxTimeScale() + config.extraTime());
        // A far target can push minTime past the maxTime cap (nominal 100 gives minTime 25 against
        // a cap of 20), so the window is reopened above minTime by at least 0.25 (1.5 with
        // STANDARD, giving 26.5).
        if (maxTime <= minTime + 1.0E-6)
            maxTime = minTime + Math.max(0.25, config.extraTime());

        DoubleUnaryOperator speedLoss = candidateTime -> speedLoss(query, candidateTime);
        // The sample with the smallest |loss| seeds the secant solve and is the candidate for an
        // approximate answer when no sign change is found.
        double bestTime = minTime;
        double bestLoss = Double.POSITIVE_INFINITY;
        double previousTime = minTime;
        double previousLoss = Double.NaN;
        boolean hasPrevious = false;
        Bracket bracket = null;
        for (int i = 0; i < config.sampleCount(); i++) {
            // Samples are evenly spaced and include both ends of the window.
            double alpha = config.sampleCount() <= 1 ? 0.0 : (double) i / (config.sampleCount() - 1);
            double time = minTime + alpha * (maxTime - minTime);
            double loss = speedLoss.applyAsDouble(time);
            // A skipped sample does not replace the previous one, so a bracket may span a time
            // whose components were invalid.
            if (!Double.isFinite(loss))
                continue;
            double absLoss = Math.abs(loss);
            if (absLoss < bestLoss) {
                bestLoss = absLoss;
                bestTime = time;
            }
            // A product ≤ 0 means the loss changed sign or hit zero, so the required speed crossed
            // the muzzle speed between the two times. Only the first, earliest crossing is kept.
            if (hasPrevious && previousLoss * loss <= 0.0) {
                bracket = new Bracket(previousTime, time);
                break;
            }
            hasPrevious = true;
            previousTime = time;
            previousLoss = loss;
        }

        double solvedTime = Double.NaN;
        SolveStatus status = SolveStatus.NO_SOLUTION;
        String reason = "coarse_no_solution";
        if (bracket != null) {
            SolveResult<Double> root = RootSolvers.bisection(
                speedLoss,
                bracket.left(),
                bracket.right(),
                config.rootTolerance(),
                config.refineIterations()
            );
            // The residual check rejects a result whose reported residual is still above
            // tolerance.
            if (root.usable() && root.value() != null && root.residual() <= config.rootTolerance()) {
                solvedTime = root.value();
                status = SolveStatus.VALID;
                reason = "coarse_bracket_root";
            }
        }

        if (!Double.isFinite(solvedTime)) {
            // Without a root from the bracket, a secant solve seeded at the best sample is tried
            // instead.
            SolveResult<Double> refined = RootSolvers.secant(
                speedLoss,
                bestTime,
                config.refineGradient(),
                config.rootTolerance(),
                config.refineIterations()
            );
            if (refined.usable() && refined.value() != null && refined.residual() <= config.rootTolerance()) {
                solvedTime = refined.value();
                status = SolveStatus.VALID;
                reason = "coarse_refined_root";
            }
        }

        if (!Double.isFinite(solvedTime)) {
            // Last stage before the fallback: the best sample is accepted if its required launch
            // speed is within approximateSpeedTolerance of the muzzle speed.
            VelocityComponents approximate = computeVelocityComponents(query, bestTime);
            if (approximate.valid() && approximate.speedResidual() <= config.approximateSpeedTolerance()) {
                solvedTime = bestTime;
                status = SolveStatus.APPROXIMATE;
                reason = "coarse_approximate";
            }
        }

        if (!status.isUsable())
            return directAimFallback(query, reason);

        return buildSolution(query, solvedTime, status, reason);
    }

    @NotNull
    private static ProjectileInterceptSolution buildSolution(
        @NotNull ProjectileInterceptQuery query,
        double time,
        @NotNull SolveStatus status,
        @NotNull String reason
    ) {
        // Components are recomputed at the chosen time. The aim is the normalized relative launch
        // velocity, and the projectile is fired at the real muzzle speed along it, not at the
        // required speed.
        VelocityComponents components = computeVelocityComponents(query, time);
        if (!components.valid())
            return ProjectileInterceptSolution.empty(SolveStatus.INVALID, "coarse_invalid_components");
        Vector3d relativeMuzzleVelocity = components.relativeMuzzleVelocity();
        if (relativeMuzzleVelocity.lengthSquared() < 1.0E-8)
            return ProjectileInterceptSolution.empty(SolveStatus.INVALID, "coarse_zero_direction");

        Vector3d aimDirection = new Vector3d(relativeMuzzleVelocity).normalize();
        // Shooter velocity is added back, mirroring the subtraction in computeVelocityComponents.
        Vector3d projectileVelocity = new Vector3d(aimDirection)
            .mul(query.parameters().muzzleSpeed())
            .add(query.shooterVelocityWorld());
        Vector3d projectilePosition = StandardBallistics.position(
            time,
            query.parameters(),
            query.shooterPositionWorld(),
            projectileVelocity
        );
        // The target is extrapolated linearly as position + time × velocity. spatialResidual is
        // the simulated miss distance, which is not forced to zero even for a VALID time.
        Vector3d targetPosition = query.targetPositionWorld().fma(time, query.targetVelocityWorld(), new Vector3d());
        double spatialResidual = projectilePosition.distance(targetPosition);
        return new ProjectileInterceptSolution(
            status,
            aimDirection,
            projectileVelocity,
            time,
            components.speedResidual(),
            spatialResidual,
            reason
        );
    }

    // Difference of squared speeds between the required muzzle velocity and the available muzzle speed.
    private static double speedLoss(@NotNull ProjectileInterceptQuery query, double time) {
        // Positive when the required launch speed exceeds the muzzle speed and negative when below
        // it; e.g. 60 against 50 gives 3600 − 2500 = 1100. NaN for invalid times makes the sampler
        // skip them.
        VelocityComponents components = computeVelocityComponents(query, time);
        if (!components.valid())
            return Double.NaN;
        double speed = components.relativeMuzzleVelocity().length();
        return speed * speed - query.parameters().muzzleSpeed() * query.parameters().muzzleSpeed();
    }

    @NotNull
    private static ProjectileInterceptSolution directAimFallback(
        @NotNull ProjectileInterceptQuery query,
        @NotNull String failedReason
    ) {
        Vector3d relative = query.relativeTargetPosition();
        // Aims along the line of sight, or the query's default guess when shooter and target
        // coincide, ignoring target motion and gravity.
        Vector3d aimDirection = relative.lengthSquared() >= 1.0E-8
            ? relative.normalize(new Vector3d())
            : query.defaultInitialGuess();
        double muzzleSpeed = query.parameters().muzzleSpeed();
        double time = relative.length() / Math.max(muzzleSpeed, 1.0E-6);
        Vector3d projectileVelocity = new Vector3d(aimDirection)
            .mul(muzzleSpeed)
            .add(query.shooterVelocityWorld());
        Vector3d projectilePosition = StandardBallistics.position(
            time,
            query.parameters(),
            query.shooterPositionWorld(),
            projectileVelocity
        );
        Vector3d targetPosition = query.targetPositionWorld().fma(time, query.targetVelocityWorld(), new Vector3d());
        double spatialResidual = projectilePosition.distance(targetPosition);
        // Always APPROXIMATE with a zero speed residual; the "direct_fallback:" prefix keeps the
        // failed stage's reason visible.
        return new ProjectileInterceptSolution(
            SolveStatus.APPROXIMATE,
            aimDirection,
            projectileVelocity,
            time,
            0.0,
            spatialResidual,
            "direct_fallback:" + failedReason
        );
    }

    @NotNull
    private static VelocityComponents computeVelocityComponents(@NotNull ProjectileInterceptQuery query, double time) {
        // Written as !(time > 0.0) so that NaN is rejected too.
        if (!(time > 0.0))
            return VelocityComponents.invalid();

        double drag = query.parameters().dragCoefficient();
        // With negligible drag, displacement per unit launch velocity equals time. Otherwise the
        // flatDistance result for unit speed is used, so dividing a displacement by it yields a
        // velocity component.
        double horizontalScale = drag <= 1.0E-8
            ? time
            : StandardBallistics.flatDistance(1.0, time, drag);
        if (horizontalScale <= 1.0E-8 || !Double.isFinite(horizontalScale))
            return VelocityComponents.invalid();

        Vector3d futureTarget = query.targetPositionWorld().fma(time, query.targetVelocityWorld(), new Vector3d());
        Vector3d relative = futureTarget.sub(query.shooterPositionWorld(), new Vector3d());
        // The dropDistance offset, taken with zero initial speed, is removed from the y
        // displacement before scaling.
        double gravityOffset = StandardBallistics.dropDistance(time, 0.0, drag, query.parameters().gravity());

        Vector3d requiredWorldVelocity = new Vector3d(
            relative.x() / horizontalScale,
            (relative.y() - gravityOffset) / horizontalScale,
            relative.z() / horizontalScale
        );
        // Subtracting shooter velocity leaves what the muzzle itself must supply. Its length
        // against the muzzle speed feeds both speedLoss and speedResidual.
        Vector3d relativeMuzzleVelocity = requiredWorldVelocity.sub(query.shooterVelocityWorld(), new Vector3d());
        double speedResidual = Math.abs(relativeMuzzleVelocity.length() - query.parameters().muzzleSpeed());
        return new VelocityComponents(requiredWorldVelocity, relativeMuzzleVelocity, speedResidual, true);
    }

    public record Config(
        int sampleCount,
        double minTime,
        double minTimeScale,
        double maxTimeScale,
        double extraTime,
        double maxTime,
        double rootTolerance,
        double approximateSpeedTolerance,
        double refineGradient,
        int refineIterations
    ) {
        public Config {
            // Floors guarantee at least 4 samples, a positive minimum time, maxTimeScale above
            // minTimeScale, and at least one refine iteration.
            sampleCount = Math.max(4, sampleCount);
            minTime = Math.max(0.01, minTime);
            minTimeScale = Math.max(0.05, minTimeScale);
            maxTimeScale = Math.max(minTimeScale + 0.05, maxTimeScale);
            extraTime = Math.max(0.0, extraTime);
            maxTime = Math.max(minTime, maxTime);
            rootTolerance = Math.max(1.0E-8, rootTolerance);
            approximateSpeedTolerance = Math.max(0.0, approximateSpeedTolerance);
            refineGradient = Math.max(1.0E-5, refineGradient);
            refineIterations = Math.max(1, refineIterations);
        }
    }

    private record Bracket(double left, double right) {
    }

    private record VelocityComponents(
        Vector3d requiredWorldVelocity,
        Vector3d relativeMuzzleVelocity,
        double speedResidual,
        boolean valid
    ) {
        @NotNull
        static VelocityComponents invalid() {
            // The infinite residual also fails every tolerance comparison, on top of the false
            // valid flag.
            return new VelocityComponents(new Vector3d(), new Vector3d(), Double.POSITIVE_INFINITY, false);
        }
    }
}
