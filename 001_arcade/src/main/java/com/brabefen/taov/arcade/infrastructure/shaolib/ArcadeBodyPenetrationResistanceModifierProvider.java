/*
 * Chains an arcade factor onto the munitions library's body penetration resistance modifier, in
 * the same way the explosion provider does. ArcadeBodyResistanceModifierProviders calls register
 * reflectively once the munitions mod is loaded. The shared lease computation then supplies each
 * lease's penetration factor.
 */
package com.brabefen.taov.arcade.infrastructure.shaolib;

import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifier;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierContext;
import com.brabefen.shaolib.munitions.api.penetration.BodyPenetrationResistanceModifierServices;
import com.brabefen.taov.arcade.infrastructure.attachment.BodyResistanceModifierLease;

public final class ArcadeBodyPenetrationResistanceModifierProvider {
    private ArcadeBodyPenetrationResistanceModifierProvider() {
    }

    public static void register() {
        // The current modifier is captured before it is replaced, so earlier providers keep their
        // effect. A second call would wrap the already wrapped modifier and apply the arcade
        // factor twice. The once-only guard is the registered flag in
        // ArcadeBodyResistanceModifierProviders.
        BodyPenetrationResistanceModifier upstream = BodyPenetrationResistanceModifierServices.get();
        BodyPenetrationResistanceModifierServices.set(context ->
                BodyPenetrationResistanceModifierServices.sanitize(
                        upstream.multiplier(context) * penetrationMultiplier(context)
                )
        );
    }

    private static double penetrationMultiplier(BodyPenetrationResistanceModifierContext context) {
        // A null context gives a neutral 1.0, so the upstream value goes through unchanged before
        // the final sanitize.
        if (context == null) {
            return 1.0D;
        }
        return ArcadeBodyResistanceModifierProviders.multiplier(
                context.level(),
                context.bodyId(),
                BodyResistanceModifierLease::penetrationResistanceMultiplier
        );
    }
}
