// Stand-in for Shaolib Munitions' FinStabilizedBombProperties: the properties of a fin-stabilised aerial bomb.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record FinStabilizedBombProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<FinStabilizedBombProperties> createType(ResourceLocation id, Supplier<FinStabilizedBombProperties> fallback) {
        return MunitionPropertyTypes.recordType(id, FinStabilizedBombProperties.class, fallback);
    }

    public static FinStabilizedBombProperties apheFallback() {
        return new FinStabilizedBombProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 6.0D), runtimeOf(200), impactOf(3), effectsOf("aphe_bomb", false, 6.0F), damageOf(20.0F));
    }

    public static FinStabilizedBombProperties heFallback() {
        return new FinStabilizedBombProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 1.0D), runtimeOf(200), impactOf(0), effectsOf("he_bomb", false, 9.0F), damageOf(20.0F));
    }
}
