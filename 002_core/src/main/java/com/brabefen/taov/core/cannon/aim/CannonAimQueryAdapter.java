/*
 * Builds a projectile intercept query for a cannon from its world position, velocity and aim, a
 * tracked target, and an aim policy. Ballistic parameters come from the battery's standard
 * ballistics when those exist and are usable; otherwise all three are zero. A shooter position or
 * velocity that is not finite is replaced by the zero vector. The aim point is the target's
 * position shifted vertically according to the policy.
 */
package com.brabefen.taov.core.cannon.aim;

import com.brabefen.taov.core.cannon.ballistics.CannonBallistics;
import com.brabefen.taov.core.cannon.ballistics.CannonStandardBallistics;
import com.brabefen.taov.core.cannon.order.CannonAimPolicy;
import com.brabefen.taov.core.cannon.order.CannonTargetTrack;
import com.brabefen.taov.core.math.TaovVectors;
import com.brabefen.taov.core.math.ballistics.BallisticParameters;
import com.brabefen.taov.core.math.ballistics.ProjectileInterceptQuery;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class CannonAimQueryAdapter {

    private CannonAimQueryAdapter() {}

    public static @NotNull ProjectileInterceptQuery from(
            long gameTime,
            @NotNull Vector3dc shooterPositionWorld,
            @NotNull Vector3dc shooterVelocityWorld,
            @NotNull Vector3dc currentAimDirectionWorld,
            @NotNull CannonTargetTrack target,
            @NotNull CannonAimPolicy aimPolicy,
            @NotNull CannonBallistics ballistics
    ) {
        // standardBallistics is empty both for non-standard types and for unusable parameters, and
        // both cases fall back to zero muzzle velocity, drag and gravity.
        BallisticParameters parameters = ballistics.standardBallistics()
                .map(CannonStandardBallistics::parameters)
                .orElseGet(() -> new BallisticParameters(0.0, 0.0, 0.0));
        Vector3d shooterPosition = TaovVectors.isFinite(shooterPositionWorld) ? new Vector3d(shooterPositionWorld) : new Vector3d();
        Vector3d shooterVelocity = TaovVectors.isFinite(shooterVelocityWorld) ? new Vector3d(shooterVelocityWorld) : new Vector3d();
        Vector3d aimPoint = targetPoint(target, aimPolicy);
        // Each vector is wrapped in a new Vector3d, so the query does not share the caller's
        // vector objects.
        return new ProjectileInterceptQuery(
                gameTime,
                shooterPosition,
                shooterVelocity,
                aimPoint,
                new Vector3d(target.velocity()),
                new Vector3d(currentAimDirectionWorld),
                parameters
        );
    }

    /**
     * Offsets are 35% of the target bounds' height, with a negative height treated as zero. For
     * bounds 10 tall, WATERLINE aims 3.5 below the track position and SUPERSTRUCTURE 3.5 above it;
     * the other three policies aim at the position itself.
     */
    public static @NotNull Vector3d targetPoint(@NotNull CannonTargetTrack target, @NotNull CannonAimPolicy aimPolicy) {
        Vector3d position = new Vector3d(target.position());
        return switch (aimPolicy) {
            case CENTER_MASS, LEAD_CENTER, BRACKET -> position;
            case WATERLINE -> position.add(0.0, -Math.max(0.0, target.bounds().getYsize()) * 0.35, 0.0);
            case SUPERSTRUCTURE -> position.add(0.0, Math.max(0.0, target.bounds().getYsize()) * 0.35, 0.0);
        };
    }
}
