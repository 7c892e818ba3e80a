/*
 * Finds a launch direction and flight time so that a damped projectile fired from a moving muzzle
 * meets a target that follows a given trajectory. solve checks its inputs and picks a starting
 * point: a usable warm-start Guess, or otherwise a straight-line intercept estimate. It converts
 * that point to yaw, pitch and time and hands residual and project to the Levenberg-Marquardt
 * routine. The answer is re-projected and its miss distance recomputed; only misses within the
 * acceptance residual yield a Solution, whose Guess can seed the next call. The class keeps no
 * state between calls.
 */
package com.brabefen.taov.core.firecontrol;

import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.ballistics.StandardBallistics;
import com.brabefen.taov.core.math.numeric.LeastSquaresSolvers;
import com.brabefen.taov.core.math.numeric.SolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Levenberg-Marquardt solver for intercepting a target with a damped projectile trajectory.
 */
public final class DampedLmInterceptSolver {
    /**
     * Lower bound, in ticks, for every intercept time considered; it also rejects near-zero roots
     * in the initial guess.
     */
    private static final double MIN_TIME = 0.05D;
    /**
     * Threshold for squared vector lengths and for near-zero polynomial coefficients.
     */
    private static final double EPSILON = 1.0e-8D;

    public record Config(
            int maxIterations,
            double lossTolerance,
            double lambda,
            double finiteDifferenceStep,
            double acceptanceResidual
    ) {
        /**
         * Floors each setting so no value reaches zero or goes negative; for example,
         * maxIterations 0 becomes 1 and lambda 0 becomes 1e-12.
         */
        public Config {
            maxIterations = Math.max(1, maxIterations);
            lossTolerance = Math.max(1.0e-14D, lossTolerance);
            lambda = Math.max(1.0e-12D, lambda);
            finiteDifferenceStep = Math.max(1.0e-8D, finiteDifferenceStep);
            acceptanceResidual = Math.max(1.0e-8D, acceptanceResidual);
        }

        /**
         * Defaults are 20 iterations, loss tolerance 1e-12, damping 0.1, finite-difference step
         * 1e-5, and an accepted miss of at most 1e-3.
         */
        public static Config standard() {
            return new Config(20, 1.0e-12D, 0.1D, 1.0e-5D, 1.0e-3D);
        }
    }

    public record Guess(@NotNull Vector3d direction, double timeTicks) {
        /**
         * Copies the direction so later changes to the caller's vector do not reach the guess;
         * null becomes a zero vector, which usable then rejects.
         */
        public Guess {
            direction = direction == null ? new Vector3d() : new Vector3d(direction);
        }

        /**
         * A warm start is accepted only with a finite, non-degenerate direction and a finite time
         * from MIN_TIME to maximumTime; otherwise solve builds a fresh linear guess.
         */
        public boolean usable(double maximumTime) {
            return finite(direction)
                    && direction.lengthSquared() >= EPSILON
                    && Double.isFinite(timeTicks)
                    && timeTicks >= MIN_TIME
                    && timeTicks <= maximumTime;
        }

        public static Guess from(DampedParabolicBallistics.Solution solution) {
            return new Guess(solution.launchDirection(), solution.interceptTime());
        }
    }

    public record Result(
            @Nullable DampedParabolicBallistics.Solution solution,
            @Nullable Guess nextGuess,
            double residual,
            @NotNull String reason
    ) {
        /**
         * Failures carry no solution or guess and an infinite residual, so usable returns false; a
         * null or blank reason becomes lm_failed.
         */
        public static Result failed(String reason) {
            return new Result(null, null, Double.POSITIVE_INFINITY,
                    reason == null || reason.isBlank() ? "lm_failed" : reason);
        }

        public boolean usable() {
            return solution != null && nextGuess != null && Double.isFinite(residual);
        }
    }

    @NotNull
    public Result solve(
            @NotNull Vector3dc muzzlePosition,
            @NotNull Vector3dc muzzleVelocity,
            @NotNull DampedParabolicBallistics.TargetTrajectory targetTrajectory,
            @NotNull Vector3dc initialTargetPosition,
            @NotNull Vector3dc initialTargetVelocity,
            @NotNull DampedParabolicBallistics.Profile profile,
            @Nullable Guess warmStart
    ) {
        return solve(
                muzzlePosition,
                muzzleVelocity,
                targetTrajectory,
                initialTargetPosition,
                initialTargetVelocity,
                profile,
                warmStart,
                Config.standard()
        );
    }

    @NotNull
    public Result solve(
            @NotNull Vector3dc muzzlePosition,
            @NotNull Vector3dc muzzleVelocity,
            @NotNull DampedParabolicBallistics.TargetTrajectory targetTrajectory,
            @NotNull Vector3dc initialTargetPosition,
            @NotNull Vector3dc initialTargetVelocity,
            @NotNull DampedParabolicBallistics.Profile profile,
            @Nullable Guess warmStart,
            @NotNull Config config
    ) {
        // The initial target position and velocity only feed the starting guess and the fallback
        // direction; the residual itself follows targetTrajectory.
        if (!profile.usable() || !finite(muzzlePosition) || !finite(muzzleVelocity)
                || !finite(initialTargetPosition) || !finite(initialTargetVelocity)) {
            return Result.failed("invalid_query");
        }

        Guess initial = warmStart != null && warmStart.usable(profile.maxFlightTicks())
                ? warmStart
                : linearInitialGuess(muzzlePosition, muzzleVelocity,
                initialTargetPosition, initialTargetVelocity, profile);
        Vector3d direction = normalizeOrLineOfSight(initial.direction(), muzzlePosition, initialTargetPosition);
        // Unknowns: yaw, pitch and intercept time in ticks.
        double[] variables = new double[]{
                StandardBallistics.yawOf(direction),
                StandardBallistics.pitchOf(direction),
                clamp(initial.timeTicks(), MIN_TIME, profile.maxFlightTicks())
        };

        // Each residual evaluation is a 3-vector of projectile minus target position. project,
        // which wraps yaw and clamps pitch and time, is supplied as the candidate mapping.
        SolveResult<double[]> solved = LeastSquaresSolvers.levenbergMarquardt(
                candidate -> residual(muzzlePosition, muzzleVelocity, targetTrajectory, profile, candidate),
                variables,
                candidate -> project(candidate, profile.maxFlightTicks()),
                config.lossTolerance,
                config.lambda,
                config.finiteDifferenceStep,
                config.maxIterations
        );
        // A missing or wrongly sized answer is reported with the solver's own reason.
        if (solved.value() == null || solved.value().length != 3) {
            return Result.failed(solved.reason());
        }
        // Projects again so the reported direction and time lie in range whatever the solver
        // returned; the miss is then recomputed directly rather than taken from the solver's loss.
        double[] value = project(solved.value(), profile.maxFlightTicks());
        Vector3d solvedDirection = StandardBallistics.directionFromYawPitch(value[0], value[1]);
        double time = value[2];
        // The muzzle's own velocity is added to the launch velocity, so a moving platform carries
        // the projectile.
        Vector3d initialVelocity = new Vector3d(solvedDirection)
                .mul(profile.muzzleSpeed())
                .add(muzzleVelocity);
        Vector3d projectile = DampedParabolicBallistics.positionAt(muzzlePosition, initialVelocity, time, profile, new Vector3d());
        Vector3d target = targetTrajectory.positionAt(time);
        double residual = finite(projectile) && finite(target)
                ? projectile.distance(target)
                : Double.POSITIVE_INFINITY;
        // Convergence alone is not enough: with the standard config, a miss above 1e-3 fails as
        // lm_residual with the distance appended.
        if (!Double.isFinite(residual) || residual > config.acceptanceResidual) {
            return Result.failed("lm_residual:" + residual);
        }

        DampedParabolicBallistics.Solution solution = new DampedParabolicBallistics.Solution(
                solvedDirection, target, time, residual);
        // The solution's direction and time become nextGuess, so callers can warm-start the next
        // solve.
        return new Result(solution, Guess.from(solution), residual, solved.reason());
    }

    /**
     * Miss vector at the candidate time: projectile position minus target position. A wrong-length
     * input yields NaN components instead of throwing.
     */
    private static double[] residual(
            Vector3dc muzzlePosition,
            Vector3dc muzzleVelocity,
            DampedParabolicBallistics.TargetTrajectory targetTrajectory,
            DampedParabolicBallistics.Profile profile,
            double[] variables
    ) {
        if (variables.length != 3) {
            return new double[]{Double.NaN, Double.NaN, Double.NaN};
        }
        Vector3d direction = StandardBallistics.directionFromYawPitch(variables[0], variables[1]);
        Vector3d velocity = direction.mul(profile.muzzleSpeed()).add(muzzleVelocity);
        Vector3d projectile = DampedParabolicBallistics.positionAt(
                muzzlePosition, velocity, variables[2], profile, new Vector3d());
        Vector3d target = targetTrajectory.positionAt(variables[2]);
        Vector3d delta = projectile.sub(target, new Vector3d());
        return new double[]{delta.x, delta.y, delta.z};
    }

    /**
     * Wraps yaw with TaovMath.wrapRadians, clamps pitch to ±π/2 and clamps time to the range from
     * MIN_TIME to maximumTime.
     */
    private static double[] project(double[] variables, double maximumTime) {
        return new double[]{
                TaovMath.wrapRadians(variables[0]),
                clamp(variables[1], -Math.PI / 2.0D, Math.PI / 2.0D),
                clamp(variables[2], MIN_TIME, maximumTime)
        };
    }

    /**
     * Ignores gravity and drag. It solves |r + v·t| = s·t, where r and v are the target's position
     * and velocity relative to the muzzle and s is the muzzle speed. Squaring gives (|v|² − s²)t²
     * + 2(r·v)t + |r|² = 0.
     */
    private static Guess linearInitialGuess(
            Vector3dc muzzlePosition,
            Vector3dc muzzleVelocity,
            Vector3dc targetPosition,
            Vector3dc targetVelocity,
            DampedParabolicBallistics.Profile profile
    ) {
        Vector3d relativePosition = new Vector3d(targetPosition).sub(muzzlePosition);
        Vector3d relativeVelocity = new Vector3d(targetVelocity).sub(muzzleVelocity);
        double speed = profile.muzzleSpeed();
        double quadraticCoefficient = relativeVelocity.lengthSquared() - speed * speed;
        double linearCoefficient = 2.0D * relativePosition.dot(relativeVelocity);
        double constantTerm = relativePosition.lengthSquared();
        double time = earliestPositiveRoot(quadraticCoefficient, linearCoefficient, constantTerm);
        // Without a valid root, the time falls back to straight-line distance divided by speed.
        if (!Double.isFinite(time)) {
            time = Math.sqrt(constantTerm) / Math.max(speed, EPSILON);
        }
        time = clamp(time, MIN_TIME, profile.maxFlightTicks());
        // Aims at the point r + v·t, where the target will be after that time. Example: r =
        // (100,0,0), v = 0 and s = 10 give coefficients −100, 0 and 10000, a time of 10 and a
        // direction of (1,0,0).
        Vector3d direction = relativePosition.fma(time, relativeVelocity, new Vector3d());
        if (direction.lengthSquared() < EPSILON) {
            direction.set(0.0D, 0.0D, 1.0D);
        } else {
            direction.normalize();
        }
        return new Guess(direction, time);
    }

    /**
     * Returns the smallest root above MIN_TIME, or NaN when there is none. A near-zero quadratic
     * coefficient falls back to the linear root −c/b. For −100, 0 and 10000 the discriminant is
     * 4,000,000, the roots are 10 and −10, and 10 is chosen.
     */
    private static double earliestPositiveRoot(
            double quadraticCoefficient,
            double linearCoefficient,
            double constantTerm
    ) {
        if (Math.abs(quadraticCoefficient) <= EPSILON) {
            double root = Math.abs(linearCoefficient) <= EPSILON
                    ? Double.NaN
                    : -constantTerm / linearCoefficient;
            return root > MIN_TIME ? root : Double.NaN;
        }
        double discriminant = linearCoefficient * linearCoefficient
                - 4.0D * quadraticCoefficient * constantTerm;
        if (discriminant < 0.0D || !Double.isFinite(discriminant)) {
            return Double.NaN;
        }
        double squareRoot = Math.sqrt(discriminant);
        double first = (-linearCoefficient - squareRoot) / (2.0D * quadraticCoefficient);
        double second = (-linearCoefficient + squareRoot) / (2.0D * quadraticCoefficient);
        double earliest = Double.POSITIVE_INFINITY;
        if (first > MIN_TIME) {
            earliest = first;
        }
        if (second > MIN_TIME) {
            earliest = Math.min(earliest, second);
        }
        return Double.isFinite(earliest) ? earliest : Double.NaN;
    }

    /**
     * Falls back to the muzzle-to-target line when the guess direction is non-finite or near zero,
     * and to +Z when muzzle and target coincide.
     */
    private static Vector3d normalizeOrLineOfSight(
            Vector3dc direction,
            Vector3dc muzzlePosition,
            Vector3dc targetPosition
    ) {
        if (!finite(direction) || direction.lengthSquared() < EPSILON) {
            Vector3d lineOfSight = new Vector3d(targetPosition).sub(muzzlePosition);
            return lineOfSight.lengthSquared() >= EPSILON
                    ? lineOfSight.normalize()
                    : new Vector3d(0.0D, 0.0D, 1.0D);
        }
        return new Vector3d(direction).normalize();
    }

    private static boolean finite(Vector3dc vector) {
        return vector != null
                && Double.isFinite(vector.x())
                && Double.isFinite(vector.y())
                && Double.isFinite(vector.z());
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
