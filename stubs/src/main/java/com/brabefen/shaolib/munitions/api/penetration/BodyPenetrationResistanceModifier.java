// Stand-in for Shaolib Munitions' BodyPenetrationResistanceModifier: scales how well a body's blocks resist penetration.
package com.brabefen.shaolib.munitions.api.penetration;

@FunctionalInterface
public interface BodyPenetrationResistanceModifier {
    BodyPenetrationResistanceModifier NEUTRAL = context -> 1.0D;

    double multiplier(BodyPenetrationResistanceModifierContext context);
}
