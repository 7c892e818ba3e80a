// Stand-in for Shaolib Munitions' ShrapnelShellProperties: the properties of a shrapnel shell that bursts into pellets.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record ShrapnelShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        int pelletCount,
        double pelletSpread,
        double pelletSpeed
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<ShrapnelShellProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.recordType(id, ShrapnelShellProperties.class, ShrapnelShellProperties::fallback);
    }

    public static ShrapnelShellProperties fallback() {
        return new ShrapnelShellProperties(ballisticsOf(-0.05D, 0.01D, 6.0D, 1.0D), runtimeOf(200), impactOf(0), effectsOf("shrapnel_shell", false, 1.0F), damageOf(10.0F), 40, 0.25D, 2.0D);
    }
}
