// Stand-in for Shaolib Munitions' MachineGunBulletProjectile: templates and types of machine-gun bullets.
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.AutocannonProjectileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class MachineGunBulletProjectile {
    private MachineGunBulletProjectile() {
    }

    public static PelletMunitionTemplateSettings.Builder<AutocannonProjectileProperties> builder(
            ResourceLocation id, MunitionPropertyType<AutocannonProjectileProperties> propertyType) {
        return PelletMunitionTemplateSettings.builder(id, propertyType);
    }

    public static ProjectileType<MachineGunBulletState> createType(PelletMunitionTemplateSettings<AutocannonProjectileProperties> settings) {
        MunitionPropertyResolver<AutocannonProjectileProperties> resolver = MunitionPropertyResolver.configured(settings.projectile().propertyType());
        return MunitionProjectileUtil.createType(settings.projectile(), MachineGunBulletState::new, FuzedShellData.SCHEMA, resolver,
                new MunitionBehavior<>(resolver));
    }
}
