// Stand-in for Shaolib Munitions' HEShellProperties: the properties of a high-explosive big-cannon shell.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record HEShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<HEShellProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.recordType(id, HEShellProperties.class, HEShellProperties::fallback);
    }

    public static HEShellProperties fallback() {
        return new HEShellProperties(ballisticsOf(-0.05D, 0.01D, 8.0D, 1.0D), runtimeOf(200), impactOf(0), effectsOf("he_shell", false, 5.0F), damageOf(20.0F));
    }
}
