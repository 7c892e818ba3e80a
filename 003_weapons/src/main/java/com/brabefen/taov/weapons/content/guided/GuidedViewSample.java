/*
 * A view pose made of an origin, a world forward vector, a strength and an active flag, as
 * produced by the guided view providers. The constructor replaces a null origin with zero and
 * normalises the forward vector, falling back to +Z when it is null or near zero. It also clamps
 * strength to zero or more. The active factories always set the flag to true.
 */
package com.brabefen.taov.weapons.content.guided;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3dc;

public record GuidedViewSample(
        Vec3 origin,
        Vec3 absForward,
        float strength,
        boolean active
) {
    public GuidedViewSample {
        origin = origin == null ? Vec3.ZERO : origin;
        absForward = GuidedMissileLaunchUtil.safeDirection(absForward == null ? Vec3.ZERO : absForward, new Vec3(0.0d, 0.0d, 1.0d));
        strength = Math.max(0.0f, strength);
    }

    public static @NotNull GuidedViewSample active(@NotNull Vec3 origin, @NotNull Vec3 absForward, float strength) {
        return new GuidedViewSample(origin, absForward, strength, true);
    }

    public static @NotNull GuidedViewSample active(@NotNull Vector3dc origin, @NotNull Vector3dc absForward, float strength) {
        return active(
                GuidedMissileLaunchUtil.toVec3(origin),
                GuidedMissileLaunchUtil.toVec3(absForward),
                strength
        );
    }
}
