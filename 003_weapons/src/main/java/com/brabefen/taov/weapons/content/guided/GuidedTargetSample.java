/*
 * An immutable aiming reading for a guided missile: either a concrete target position and
 * velocity, or a bare direction with a synthetic far-off point. The constructor replaces null
 * vectors with zero and clamps strength to zero or more.
 */
package com.brabefen.taov.weapons.content.guided;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record GuidedTargetSample(
        boolean valid,
        Vec3 position,
        Vec3 velocity,
        Vec3 rayOrigin,
        Vec3 direction,
        float strength
) {
    /**
     * Distance along the direction at which a direction-only sample places its synthetic target
     * position.
     */
    private static final double FALLBACK_DISTANCE = 10_000.0d;

    public GuidedTargetSample {
        position = position == null ? Vec3.ZERO : position;
        velocity = velocity == null ? Vec3.ZERO : velocity;
        rayOrigin = rayOrigin == null ? Vec3.ZERO : rayOrigin;
        direction = direction == null ? Vec3.ZERO : direction;
        strength = Math.max(0.0f, strength);
    }

    public static @NotNull GuidedTargetSample target(@NotNull Vec3 origin, @NotNull Vec3 targetPosition, @NotNull Vec3 targetVelocity, float strength) {
        // If the target sits exactly on the origin, both the difference and the zero fallback are
        // below the epsilon, so the direction becomes +Z.
        Vec3 direction = GuidedMissileLaunchUtil.safeDirection(targetPosition.subtract(origin), Vec3.ZERO);
        return new GuidedTargetSample(true, targetPosition, targetVelocity, origin, direction, strength);
    }

    public static @NotNull GuidedTargetSample direction(@NotNull Vec3 origin, @NotNull Vec3 direction, float strength) {
        Vec3 normalized = GuidedMissileLaunchUtil.safeDirection(direction, Vec3.ZERO);
        return new GuidedTargetSample(
                true,
                origin.add(normalized.scale(FALLBACK_DISTANCE)),
                Vec3.ZERO,
                origin,
                normalized,
                strength
        );
    }

    public static @NotNull GuidedTargetSample fallback(@NotNull Vec3 origin, @NotNull Vec3 direction) {
        // A fallback is a direction sample with a fixed, reduced strength of 0.35.
        return direction(origin, direction, 0.35f);
    }
}
