// Stand-in for Shaolib Munitions' FlakAutocannonProperties: the properties of a flak autocannon round that bursts into pellets.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record FlakAutocannonProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        int fragmentCount,
        double fragmentSpread,
        double fragmentSpeed
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<FlakAutocannonProperties> createType(ResourceLocation id, Supplier<FlakAutocannonProperties> fallback) {
        return MunitionPropertyTypes.recordType(id, FlakAutocannonProperties.class, fallback);
    }

    public static FlakAutocannonProperties fallback() {
        return new FlakAutocannonProperties(ballisticsOf(-0.025D, 0.01D, 0.5D, 0.5D), runtimeOf(60), impactOf(0), effectsOf("flak_autocannon", false, 1.5F), damageOf(6.0F), 10, 0.3D, 1.5D);
    }
}
