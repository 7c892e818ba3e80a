// Stand-in for Shaolib Munitions' built-in property defaults: shared section presets for the properties' fallbacks.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.BallisticsProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.DualCannonImpactProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.DualCannonLaunchProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EffectProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.EntityDamageProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionKind;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ExplosionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.ImpactProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.RuntimeProperties;

import net.minecraft.resources.ResourceLocation;

final class MunitionDefaults {
    private MunitionDefaults() {
    }

    /** Gravity is per tick (negative is down); penetration is the hardest block the round breaks through. */
    static BallisticsProperties ballisticsOf(double gravity, double drag, double mass, double penetration) {
        return new BallisticsProperties(gravity, drag, false, mass, penetration, 1.0D, 0.1D);
    }

    static RuntimeProperties runtimeOf(int terminalTtlTicks) {
        return new RuntimeProperties(1024.0D, terminalTtlTicks, 12);
    }

    static ImpactProperties impactOf(int maxPenetrations) {
        return new ImpactProperties(0.25D, maxPenetrations, 0, false, true, 0.0D, 5.0D, 0.1D, 0.45D, 0.75D, 0.2D, 0.05D, 0.24D);
    }

    /** An explosion power of zero means the round does not explode. */
    static EffectProperties effectsOf(String effect, boolean trailSmoke, float explosionPower) {
        return new EffectProperties(trailSmoke, true, explosionPower > 0.0F, ResourceLocation.fromNamespaceAndPath("shaolib_munitions", effect),
                new ExplosionProperties(ExplosionKind.CBC_SHELL, explosionPower, false, false));
    }

    static EntityDamageProperties damageOf(float amount) {
        return new EntityDamageProperties(amount, false, false, false, 1.0F);
    }

    static DualCannonLaunchProperties dualCannonOf(double initialVelocity, double spread) {
        return new DualCannonLaunchProperties(1.0D, 0.5D, true, 1.0D, initialVelocity, spread, spread * 0.25D, 1.0D, 0.5D);
    }

    static DualCannonImpactProperties dualImpactOf(double smashToughness, double spallExplosionPower) {
        return new DualCannonImpactProperties(smashToughness, 1000.0D, spallExplosionPower);
    }
}
