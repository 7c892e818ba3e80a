/*
 * Immutable snapshot of shooter, target and aim state, shared by both intercept solvers. The
 * constructor copies every vector (null becomes zero), normalizes the current aim, and substitutes
 * zero-speed parameters for null, which makes isValid false. defaultInitialGuess picks a direction
 * from the current aim, then the line of sight, then +Z, serving as a solver seed and fallback.
 */
package com.brabefen.taov.core.math.ballistics;

import com.brabefen.taov.core.math.TaovVectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record ProjectileInterceptQuery(
    long gameTime,
    Vector3d shooterPositionWorld,
    Vector3d shooterVelocityWorld,
    Vector3d targetPositionWorld,
    Vector3d targetVelocityWorld,
    Vector3d currentAimDirectionWorld,
    BallisticParameters parameters
) {
    public ProjectileInterceptQuery {
        gameTime = Math.max(0L, gameTime);
        shooterPositionWorld = TaovVectors.copyOrZero(shooterPositionWorld);
        shooterVelocityWorld = TaovVectors.copyOrZero(shooterVelocityWorld);
        targetPositionWorld = TaovVectors.copyOrZero(targetPositionWorld);
        targetVelocityWorld = TaovVectors.copyOrZero(targetVelocityWorld);
        // A near-zero aim stays (0,0,0), which defaultInitialGuess treats as absent.
        currentAimDirectionWorld = TaovVectors.normalizeOrZero(currentAimDirectionWorld);
        parameters = parameters == null ? new BallisticParameters(0.0, 0.0, 0.0) : parameters;
    }

    public boolean isValid() {
        return parameters.usable();
    }

    @NotNull
    public Vector3d relativeTargetPosition() {
        // Returns a new vector and leaves both position fields unchanged.
        return targetPositionWorld.sub(shooterPositionWorld, new Vector3d());
    }

    @NotNull
    public Vector3d defaultInitialGuess() {
        if (currentAimDirectionWorld.lengthSquared() >= 1.0E-8)
            return new Vector3d(currentAimDirectionWorld);
        Vector3d towardTarget = relativeTargetPosition();
        if (towardTarget.lengthSquared() >= 1.0E-8)
            return towardTarget.normalize();
        return new Vector3d(0.0, 0.0, 1.0);
    }

    public double angleToCurrentAim(@Nullable Vector3dc desiredDirection) {
        // A missing or zero desired direction yields π, the largest possible angle. Otherwise it
        // is the angle between the default guess and the normalized desired direction.
        if (desiredDirection == null || desiredDirection.lengthSquared() < 1.0E-8)
            return Math.PI;
        return defaultInitialGuess().angle(new Vector3d(desiredDirection).normalize());
    }
}
