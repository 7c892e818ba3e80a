// Stand-in for Shaolib's BodyExplosionResistanceModifierServices: holds the installed explosion resistance modifier.
package com.brabefen.shaolib.api.explosion;

public final class BodyExplosionResistanceModifierServices {
    private static volatile BodyExplosionResistanceModifier modifier = BodyExplosionResistanceModifier.NEUTRAL;

    private BodyExplosionResistanceModifierServices() {
    }

    public static BodyExplosionResistanceModifier get() {
        return modifier;
    }

    public static void set(BodyExplosionResistanceModifier next) {
        modifier = next == null ? BodyExplosionResistanceModifier.NEUTRAL : next;
    }

    /** NaN, infinite or negative multipliers become the neutral 1.0. */
    public static double sanitize(double multiplier) {
        return Double.isFinite(multiplier) && multiplier >= 0.0D ? multiplier : 1.0D;
    }

    /** The installed modifier's answer, sanitized. */
    public static double multiplier(BodyExplosionResistanceModifierContext context) {
        return sanitize(modifier.multiplier(context));
    }
}
