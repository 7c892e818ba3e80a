/*
 * Computes where and how fast a guided missile leaves a launcher block mounted on a physics body,
 * and offers small vector helpers. launchKinematics moves from the launcher's model position along
 * its front axis to the muzzle, then converts that point to body space and to world space. Launch
 * velocity is the muzzle speed along the world front direction, plus the body's linear velocity,
 * plus the tangential speed that the body's spin gives the muzzle. Linear and angular velocities
 * are scaled from per-second to per-tick before they are returned.
 */
package com.brabefen.taov.weapons.content.guided;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class GuidedMissileLaunchUtil {
    /**
     * Per-second to per-tick factor, from 20 ticks per second (1 / 20 = 0.05).
     */
    private static final double SECONDS_TO_TICKS = 0.05d;
    private static final double DIRECTION_EPSILON = 1.0E-8d;

    private GuidedMissileLaunchUtil() {
    }

    public static @NotNull LaunchKinematics launchKinematics(
            @NotNull OnPhysicsBodyBlockEntity launcher,
            double muzzleOffset,
            double muzzleVelocityBlocksPerSecond
    ) {
        PhysicsBodyView view = launcher.readSelfPhysics();
        Vector3d baseModel = launcher.positionModel();
        Vector3d muzzleModel = new Vector3d(baseModel).add(launcher.frontLocal().mul(muzzleOffset, new Vector3d()));
        Vector3d muzzleBody = view.modelToBodyPosition(muzzleModel, new Vector3d());
        Vector3d position = view.bodyToWorld().transformPosition(muzzleBody, new Vector3d());
        Vector3d direction = view.bodyToWorld().transformDirection(new Vector3d(launcher.frontLocal()), new Vector3d());
        // A front axis of near-zero length falls back to +Z instead of being normalised into NaN.
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(0.0d, 0.0d, 1.0d);
        } else {
            direction.normalize();
        }

        // Angular velocity is only rescaled to per-tick here; the unscaled omega is what feeds the
        // tangential term below.
        Vector3d angularVelocity = new Vector3d(view.omega()).mul(SECONDS_TO_TICKS);
        Vector3d velocity = new Vector3d(direction).mul(muzzleVelocityBlocksPerSecond);
        // This is the lever arm from the body's centre of mass (the body-space origin) to the
        // muzzle, in world space. omega × r adds the tangential speed of the muzzle on a spinning
        // body.
        Vector3d radiusWorld = view.bodyToWorld().transformDirection(new Vector3d(muzzleBody), new Vector3d());
        velocity.add(new Vector3d(view.omega()).cross(radiusWorld));
        velocity.add(view.velocity());
        // Example: a muzzle speed of 200 blocks per second along +Z on a body at rest gives (0, 0,
        // 10) blocks per tick.
        velocity.mul(SECONDS_TO_TICKS);

        return new LaunchKinematics(
                toVec3(position),
                toVec3(velocity),
                toVec3(angularVelocity),
                toVec3(direction)
        );
    }

    public static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Returns the normalised direction, otherwise the normalised fallback, otherwise +Z when both
     * have a squared length under 1e-8.
     */
    public static @NotNull Vec3 safeDirection(@NotNull Vec3 direction, @NotNull Vec3 fallback) {
        if (direction.lengthSqr() < DIRECTION_EPSILON) {
            return fallback.lengthSqr() < DIRECTION_EPSILON ? new Vec3(0.0d, 0.0d, 1.0d) : fallback.normalize();
        }
        return direction.normalize();
    }

    public record LaunchKinematics(
            Vec3 position,
            Vec3 velocity,
            Vec3 angularVelocity,
            Vec3 direction
    ) {
    }
}
