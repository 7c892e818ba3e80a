// Stand-in for Shaolib Munitions' SmokeShellProperties: the properties of a smoke shell.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record SmokeShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage,
        double smokeScale,
        int smokeDurationTicks
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<SmokeShellProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.recordType(id, SmokeShellProperties.class, SmokeShellProperties::fallback);
    }

    public static SmokeShellProperties fallback() {
        return new SmokeShellProperties(ballisticsOf(-0.05D, 0.01D, 2.0D, 0.0D), runtimeOf(200), impactOf(0), effectsOf("smoke_shell", true, 0.0F), damageOf(4.0F), 6.0D, 600);
    }
}
