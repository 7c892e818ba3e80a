// Stand-in for Shaolib Munitions' AutocannonProjectile: templates and types of autocannon rounds.
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class AutocannonProjectile {
    private AutocannonProjectile() {
    }

    public static MunitionProjectileTemplateSettings.Builder<AutocannonProjectileProperties> builder(ResourceLocation id, MunitionPropertyType<AutocannonProjectileProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(false).maxLifetimeTicks(60);
    }

    public static ProjectileType<AutocannonProjectileState> createType(MunitionProjectileTemplateSettings<AutocannonProjectileProperties> settings) {
        MunitionPropertyResolver<AutocannonProjectileProperties> resolver = MunitionPropertyResolver.configured(settings.propertyType());
        return MunitionProjectileUtil.createType(settings, AutocannonProjectileState::new, FuzedShellData.SCHEMA, resolver, new MunitionBehavior<>(resolver));
    }
}
