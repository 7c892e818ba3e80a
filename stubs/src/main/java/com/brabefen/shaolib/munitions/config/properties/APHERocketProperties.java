// Stand-in for Shaolib Munitions' APHERocketProperties: the properties of an armour-piercing high-explosive rocket.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record APHERocketProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        RocketMotionProperties rocket
) implements BallisticMunitionProperties, RocketMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<APHERocketProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.recordType(id, APHERocketProperties.class, APHERocketProperties::fallback);
    }

    public static APHERocketProperties fallback() {
        return new APHERocketProperties(ballisticsOf(-0.03D, 0.03D, 2.0D, 4.0D), runtimeOf(80), impactOf(2), effectsOf("aphe_rocket", true, 4.0F),
                damageOf(12.0F), new RocketMotionProperties(18.0D, 60, 0.5D, 4.0D, 0.0001D, 0.02D, 1.0D, 12));
    }
}
