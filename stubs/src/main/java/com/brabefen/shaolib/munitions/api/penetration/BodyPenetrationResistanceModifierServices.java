// Stand-in for Shaolib Munitions' BodyPenetrationResistanceModifierServices: holds the installed penetration resistance modifier.
package com.brabefen.shaolib.munitions.api.penetration;

public final class BodyPenetrationResistanceModifierServices {
    private static volatile BodyPenetrationResistanceModifier modifier = BodyPenetrationResistanceModifier.NEUTRAL;

    private BodyPenetrationResistanceModifierServices() {
    }

    public static BodyPenetrationResistanceModifier get() {
        return modifier;
    }

    public static void set(BodyPenetrationResistanceModifier next) {
        modifier = next == null ? BodyPenetrationResistanceModifier.NEUTRAL : next;
    }

    /** NaN, infinite or negative multipliers become the neutral 1.0. */
    public static double sanitize(double multiplier) {
        return Double.isFinite(multiplier) && multiplier >= 0.0D ? multiplier : 1.0D;
    }

    public static double multiplier(BodyPenetrationResistanceModifierContext context) {
        return sanitize(modifier.multiplier(context));
    }
}
