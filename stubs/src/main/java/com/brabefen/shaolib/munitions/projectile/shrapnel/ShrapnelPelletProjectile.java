// Stand-in for Shaolib Munitions' ShrapnelPelletProjectile: templates and types of shrapnel pellets (the fragments of flak and shrapnel rounds).
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelPelletProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.PelletMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class ShrapnelPelletProjectile {
    private ShrapnelPelletProjectile() {
    }

    public static PelletMunitionTemplateSettings.Builder<ShrapnelPelletProperties> builder(
            ResourceLocation id, MunitionPropertyType<ShrapnelPelletProperties> propertyType) {
        return PelletMunitionTemplateSettings.builder(id, propertyType);
    }

    public static ProjectileType<ShrapnelPelletState> createType(PelletMunitionTemplateSettings<ShrapnelPelletProperties> settings) {
        MunitionPropertyResolver<ShrapnelPelletProperties> resolver = MunitionPropertyResolver.configured(settings.projectile().propertyType());
        return MunitionProjectileUtil.createType(settings.projectile(), ShrapnelPelletState::new, FuzedShellData.SCHEMA, resolver,
                new MunitionBehavior<>(resolver));
    }
}
