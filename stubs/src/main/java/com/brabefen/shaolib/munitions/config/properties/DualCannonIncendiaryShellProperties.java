// Stand-in for Shaolib Munitions' DualCannonIncendiaryShellProperties: the properties of an incendiary cbcmoreshells dual-cannon shell.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record DualCannonIncendiaryShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        DualCannonLaunchProperties dualCannon,
        DualCannonImpactProperties dualImpact,
        double fireRadius
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<DualCannonIncendiaryShellProperties> createType(ResourceLocation id, Supplier<DualCannonIncendiaryShellProperties> fallback) {
        return MunitionPropertyTypes.recordType(id, DualCannonIncendiaryShellProperties.class, fallback);
    }

    public static DualCannonIncendiaryShellProperties normalIncendiaryHeFallback() {
        return new DualCannonIncendiaryShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 1.0D), runtimeOf(200), impactOf(0), effectsOf("normal_incendiary_he_shell", false, 4.0F),
                damageOf(20.0F), dualCannonOf(4.0D, 1.0D), dualImpactOf(6.0D, 2.0D), 3.0D);
    }
}
