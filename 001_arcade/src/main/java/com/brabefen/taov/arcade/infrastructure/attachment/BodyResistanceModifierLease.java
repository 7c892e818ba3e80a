/*
 * Immutable lease asking that a body's explosion and penetration resistance be scaled, published
 * from a marker position and stamped with the tick it was last seen. The constructor normalizes
 * its inputs: a missing marker becomes the origin, and an unusable multiplier becomes 1.0. A lease
 * whose multipliers both sit within 1e-9 of 1.0 reports no effect.
 */
package com.brabefen.taov.arcade.infrastructure.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;

public record BodyResistanceModifierLease(
        BodyId bodyId,
        BlockPos markerPos,
        double explosionResistanceMultiplier,
        double penetrationResistanceMultiplier,
        long lastSeenTick
) {
    
    public static final double DEFAULT_MULTIPLIER = 1.0D;

    private static final double IDENTITY_EPSILON = 1.0E-9D;

    public BodyResistanceModifierLease {
        Objects.requireNonNull(bodyId, "bodyId");
        // Stored as an immutable copy, so later changes to a mutable position cannot change the
        // map key this lease is stored under.
        markerPos = markerPos == null ? BlockPos.ZERO : markerPos.immutable();
        // Invalid values fall back to 1.0 instead of throwing. For example, NaN or -2.0 become
        // 1.0, while 0.0 and 3.5 are kept.
        explosionResistanceMultiplier = sanitizeMultiplier(explosionResistanceMultiplier);
        penetrationResistanceMultiplier = sanitizeMultiplier(penetrationResistanceMultiplier);
    }

    public boolean hasEffect() {
        return hasEffect(explosionResistanceMultiplier, penetrationResistanceMultiplier);
    }

    public static boolean hasEffect(double explosionMultiplier, double penetrationMultiplier) {
        // True when either multiplier departs from 1.0. For example, (1.0, 0.5) has an effect,
        // while (1.0, 1.0 + 1e-10) does not.
        return !isIdentity(explosionMultiplier) || !isIdentity(penetrationMultiplier);
    }

    public static boolean isValidMultiplier(Double multiplier) {
        // Rejects null, NaN, infinities and negatives. Zero is accepted.
        return multiplier != null && Double.isFinite(multiplier) && multiplier >= 0.0D;
    }

    public static double sanitizeMultiplier(Double multiplier) {
        return isValidMultiplier(multiplier) ? multiplier : DEFAULT_MULTIPLIER;
    }

    private static boolean isIdentity(double multiplier) {
        return Math.abs(multiplier - DEFAULT_MULTIPLIER) <= IDENTITY_EPSILON;
    }
    
}
