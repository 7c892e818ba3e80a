/*
 * Immutable record of per-body overrides for the diagonal inertia, the mass and the center-of-mass
 * offset, tagged with a source block position and a last-seen tick. The compact constructor
 * rejects a null id or position and checks every numeric field, even when that field's override
 * flag is false. A lease therefore never holds a non-positive or non-finite inertia or mass.
 */
package com.brabefen.taov.arcade.infrastructure.sable.mass;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public record ArcadeInertiaOverrideLease(
        BodyId bodyId,
        BlockPos sourcePos,
        boolean overrideInertia,
        double inertiaXx,
        double inertiaYy,
        double inertiaZz,
        boolean overrideMass,
        double massConstant,
        boolean overrideCenterOfMass,
        double centerOfMassOffsetX,
        double centerOfMassOffsetY,
        double centerOfMassOffsetZ,
        long lastSeenTick) {
    public ArcadeInertiaOverrideLease {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        // immutable() keeps a mutable position passed in by the caller from changing the stored
        // value later.
        sourcePos = Objects.requireNonNull(sourcePos, "sourcePos").immutable();
        if (!isValidConstant(inertiaXx)) {
            throw new IllegalArgumentException("inertiaXx must be finite and positive");
        }
        if (!isValidConstant(inertiaYy)) {
            throw new IllegalArgumentException("inertiaYy must be finite and positive");
        }
        if (!isValidConstant(inertiaZz)) {
            throw new IllegalArgumentException("inertiaZz must be finite and positive");
        }
        if (!isValidConstant(massConstant)) {
            throw new IllegalArgumentException("massConstant must be finite and positive");
        }
        // Each offset must lie within ±1,000,000. For example, 1_000_000.0 passes, while
        // 1_000_000.5 or NaN fails.
        if (!isValidCenterOfMassOffset(centerOfMassOffsetX)
                || !isValidCenterOfMassOffset(centerOfMassOffsetY)
                || !isValidCenterOfMassOffset(centerOfMassOffsetZ)) {
            throw new IllegalArgumentException("center-of-mass offsets must be finite and bounded");
        }
    }

    /// Accepts only finite, strictly positive values; zero, negative and non-finite values are rejected.
    public static boolean isValidConstant(double value) {
        return Double.isFinite(value) && value > 0.0d;
    }

    /**
     * Zero and negative offsets are allowed, unlike the constants, because an offset only shifts
     * the point.
     */
    private static boolean isValidCenterOfMassOffset(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 1_000_000.0d;
    }
}
