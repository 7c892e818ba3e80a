// Stand-in for Shaolib Munitions' APShellProperties: the properties of an armour-piercing big-cannon shell.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record APShellProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<APShellProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.recordType(id, APShellProperties.class, APShellProperties::fallback);
    }

    public static APShellProperties fallback() {
        return new APShellProperties(ballisticsOf(-0.05D, 0.01D, 10.0D, 8.0D), runtimeOf(200), impactOf(4), effectsOf("ap_shell", false, 2.0F), damageOf(30.0F));
    }
}
