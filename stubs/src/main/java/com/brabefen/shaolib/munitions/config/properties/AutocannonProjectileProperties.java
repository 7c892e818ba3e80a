// Stand-in for Shaolib Munitions' AutocannonProjectileProperties: the properties of an autocannon round or machine-gun bullet.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record AutocannonProjectileProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EffectProperties effects,
        EntityDamageProperties damage
) implements BallisticMunitionProperties, EffectMunitionProperties {
    public static MunitionPropertyType<AutocannonProjectileProperties> createType(ResourceLocation id, Supplier<AutocannonProjectileProperties> fallback) {
        return MunitionPropertyTypes.recordType(id, AutocannonProjectileProperties.class, fallback);
    }

    public static AutocannonProjectileProperties machineGunFallback() {
        return new AutocannonProjectileProperties(ballisticsOf(-0.025D, 0.01D, 0.1D, 0.5D), runtimeOf(60), impactOf(0), effectsOf("machine_gun_bullet", false, 0.0F), damageOf(4.0F));
    }

    public static AutocannonProjectileProperties apFallback() {
        return new AutocannonProjectileProperties(ballisticsOf(-0.025D, 0.01D, 0.5D, 2.0D), runtimeOf(60), impactOf(1), effectsOf("ap_autocannon", false, 0.0F), damageOf(8.0F));
    }
}
