/*
 * Refines an intercept by treating yaw, pitch and flight time as three unknowns.
 * Levenberg–Marquardt least squares drives the 3D miss vector between the simulated projectile and
 * the extrapolated target toward zero. solve seeds the variables from a caller direction and time.
 * residual simulates one shot per evaluation through StandardBallistics.position, and project is
 * passed as the projection that wraps yaw, clamps pitch and floors time. The final variables are
 * simulated once more to report the miss distance.
 */
package com.brabefen.taov.core.math.ballistics;

import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.numeric.LeastSquaresSolvers;
import com.brabefen.taov.core.math.numeric.SolveResult;
import com.brabefen.taov.core.math.numeric.SolveStatus;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class ProjectileFineInterceptSolver {
    /**
     * In Config order: 20 iterations, tolerance 0.1, lambda 0.1 and a finite-difference step of
     * 1e-6.
     */
    public static final Config STANDARD = new Config(20, 0.1, 0.1, 1.0E-6d);

    @NotNull
    public ProjectileInterceptSolution solve(
        @NotNull ProjectileInterceptQuery query,
        @NotNull Vector3d initialDirection,
        double initialTime
    ) {
        return solve(query, initialDirection, initialTime, STANDARD);
    }

    @NotNull
    public ProjectileInterceptSolution solve(
        @NotNull ProjectileInterceptQuery query,
        @NotNull Vector3d initialDirection,
        double initialTime,
        @NotNull Config config
    ) {
        if (!query.isValid())
            return ProjectileInterceptSolution.empty(SolveStatus.INVALID, "invalid_query");

        // A degenerate initialDirection is replaced by the query's default guess before being
        // turned into angles.
        Vector3d direction = StandardBallistics.normalizeOrDefault(initialDirection, query.defaultInitialGuess());
        double yaw = StandardBallistics.yawOf(direction);
        double pitch = StandardBallistics.pitchOf(direction);
        // A non-positive initialTime is replaced by distance over muzzle speed, e.g. 120 units at
        // 40 gives 3.0. The 0.01 floor matches the one used by residual and project.
        double time = Math.max(
            0.01,
            initialTime > 0.0
                ? initialTime
                : query.relativeTargetPosition().length() / Math.max(query.parameters().muzzleSpeed(), 1.0E-6)
        );

        SolveResult<double[]> solved = LeastSquaresSolvers.levenbergMarquardt(
            variables -> residual(query, variables),
            new double[] { yaw, pitch, time },
            ProjectileFineInterceptSolver::project,
            config.tolerance(),
            config.lambda(),
            config.finiteDifferenceStep(),
            config.maxIterations()
        );
        // A failure keeps the least-squares solver's own status and reason.
        if (!solved.usable() || solved.value() == null)
            return ProjectileInterceptSolution.empty(solved.status(), solved.reason());

        double[] value = solved.value();
        Vector3d aimDirection = StandardBallistics.directionFromYawPitch(value[0], value[1]);
        // Time is floored at 0.01 exactly as in residual, so the reported shot is the same one
        // that was evaluated.
        double impactTime = Math.max(0.01, value[2]);
        Vector3d projectileVelocity = new Vector3d(aimDirection)
            .mul(query.parameters().muzzleSpeed())
            .add(query.shooterVelocityWorld());
        Vector3d projectilePosition = StandardBallistics.position(
            impactTime,
            query.parameters(),
            query.shooterPositionWorld(),
            projectileVelocity
        );
        Vector3d targetPosition = query.targetPositionWorld().fma(impactTime, query.targetVelocityWorld(), new Vector3d());
        // Speed residual is 0 because this shot always uses exactly the muzzle speed. Accuracy
        // shows only in the miss distance, and the status comes from the solver.
        return new ProjectileInterceptSolution(
            solved.status(),
            aimDirection,
            projectileVelocity,
            impactTime,
            0.0,
            projectilePosition.distance(targetPosition),
            "lm_refined"
        );
    }

    /**
     * Returns one value per axis, so the solver minimizes the squared miss distance. Flooring time
     * keeps a negative iterate from simulating backward flight.
     */
    private static double @NotNull [] residual(@NotNull ProjectileInterceptQuery query, double @NotNull [] variables) {
        Vector3d aimDirection = StandardBallistics.directionFromYawPitch(variables[0], variables[1]);
        double time = Math.max(0.01, variables[2]);
        Vector3d projectileVelocity = new Vector3d(aimDirection)
            .mul(query.parameters().muzzleSpeed())
            .add(query.shooterVelocityWorld());
        Vector3d projectilePosition = StandardBallistics.position(
            time,
            query.parameters(),
            query.shooterPositionWorld(),
            projectileVelocity
        );
        Vector3d targetPosition = query.targetPositionWorld().fma(time, query.targetVelocityWorld(), new Vector3d());
        return new double[] {
            projectilePosition.x() - targetPosition.x(),
            projectilePosition.y() - targetPosition.y(),
            projectilePosition.z() - targetPosition.z()
        };
    }

    /**
     * Pitch is clamped to ±π/2 so yaw and pitch keep mapping to a direction, yaw is wrapped to
     * keep it bounded, and time keeps its 0.01 floor.
     */
    private static double @NotNull [] project(double @NotNull [] variables) {
        return new double[] {
            TaovMath.wrapRadians(variables[0]),
            TaovMath.clamp(variables[1], -Math.PI / 2.0, Math.PI / 2.0),
            Math.max(0.01, variables[2])
        };
    }

    public record Config(
        int maxIterations,
        double tolerance,
        double lambda,
        double finiteDifferenceStep
    ) {
        public Config {
            // Every field has a positive floor, so even an all-zero config runs at least one
            // iteration with non-zero lambda and step.
            maxIterations = Math.max(1, maxIterations);
            tolerance = Math.max(1.0E-8, tolerance);
            lambda = Math.max(1.0E-8, lambda);
            finiteDifferenceStep = Math.max(1.0E-8, finiteDifferenceStep);
        }
    }
}
