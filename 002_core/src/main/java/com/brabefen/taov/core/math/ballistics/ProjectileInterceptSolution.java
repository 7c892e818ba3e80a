/*
 * Immutable result of an intercept solve. The constructor normalizes the aim, clamps time to
 * non-negative, passes both residuals through TaovMath.finiteNonNegativeOrInfinity, and replaces a
 * blank reason with the lowercased status name. empty builds a failure with a zero aim and
 * infinite residuals.
 */
package com.brabefen.taov.core.math.ballistics;

import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.TaovVectors;
import com.brabefen.taov.core.math.numeric.SolveStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import java.util.Locale;

public record ProjectileInterceptSolution(
    @NotNull SolveStatus status,
    Vector3d aimDirectionWorld,
    Vector3d projectileVelocityWorld,
    double timeToImpact,
    double speedResidual,
    double spatialResidual,
    @NotNull String reason
) {
    public ProjectileInterceptSolution {
        status = status == null ? SolveStatus.INVALID : status;
        aimDirectionWorld = TaovVectors.normalizeOrZero(aimDirectionWorld);
        projectileVelocityWorld = TaovVectors.copyOrZero(projectileVelocityWorld);
        timeToImpact = Math.max(0.0, timeToImpact);
        speedResidual = TaovMath.finiteNonNegativeOrInfinity(speedResidual);
        spatialResidual = TaovMath.finiteNonNegativeOrInfinity(spatialResidual);
        // E.g. status INVALID with a null reason yields "invalid".
        reason = reason == null || reason.isBlank() ? status.name().toLowerCase(Locale.ROOT) : reason;
    }

    @NotNull
    public static ProjectileInterceptSolution empty(@NotNull SolveStatus status, @Nullable String reason) {
        return new ProjectileInterceptSolution(
            status,
            new Vector3d(),
            new Vector3d(),
            0.0,
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            reason
        );
    }

    public boolean usable() {
        // Needs a non-zero aim as well as a usable status, so a result built by empty is never
        // usable, even when given a usable status.
        return status.isUsable() && aimDirectionWorld.lengthSquared() >= 1.0E-8;
    }

    @NotNull
    public SolveStatus status() {
        return status;
    }

    @NotNull
    public String reason() {
        return reason;
    }
}
