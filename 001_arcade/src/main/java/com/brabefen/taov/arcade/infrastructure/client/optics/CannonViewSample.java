/*
 * An immutable world-space origin with a unit forward direction. A null origin becomes zero, and a
 * null or near-zero forward (squared length under 1e-9) becomes +Z. Any other forward is
 * normalised, so aimPoint always projects along a unit vector.
 */
package com.brabefen.taov.arcade.infrastructure.client.optics;

import net.minecraft.world.phys.Vec3;

public record CannonViewSample(Vec3 originWorld, Vec3 forwardWorld, boolean fallback) {
    private static final double EPSILON = 1.0E-9;

    public CannonViewSample {
        originWorld = originWorld == null ? Vec3.ZERO : originWorld;
        forwardWorld = sanitizeForward(forwardWorld);
    }

    public Vec3 aimPoint(double distance) {
        // A non-finite or non-positive distance falls back to 256. For example, aimPoint(0) from
        // (0, 0, 0) facing +Z gives (0, 0, 256).
        double resolvedDistance = Double.isFinite(distance) && distance > 0.0 ? distance : 256.0;
        return originWorld.add(forwardWorld.scale(resolvedDistance));
    }

    private static Vec3 sanitizeForward(Vec3 forward) {
        Vec3 value = forward == null ? new Vec3(0.0, 0.0, 1.0) : forward;
        if (value.lengthSqr() < EPSILON) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return value.normalize();
    }
}
