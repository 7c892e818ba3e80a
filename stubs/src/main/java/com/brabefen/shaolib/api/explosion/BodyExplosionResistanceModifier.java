// Stand-in for Shaolib's BodyExplosionResistanceModifier: scales how well a body's blocks resist an explosion.
package com.brabefen.shaolib.api.explosion;

@FunctionalInterface
public interface BodyExplosionResistanceModifier {
    BodyExplosionResistanceModifier NEUTRAL = context -> 1.0D;

    double multiplier(BodyExplosionResistanceModifierContext context);
}
