// Stand-in for Shaolib Munitions' HEShellProjectile: templates and types of high-explosive big-cannon shells.
package com.brabefen.shaolib.munitions.projectile.he;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.HEShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class HEShellProjectile {
    private HEShellProjectile() {
    }

    public static MunitionProjectileTemplateSettings.Builder<HEShellProperties> builder(ResourceLocation id, MunitionPropertyType<HEShellProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(true).maxLifetimeTicks(200);
    }

    public static ProjectileType<HEShellState> createType(MunitionProjectileTemplateSettings<HEShellProperties> settings) {
        MunitionPropertyResolver<HEShellProperties> resolver = MunitionPropertyResolver.configured(settings.propertyType());
        return MunitionProjectileUtil.createType(settings, HEShellState::new, FuzedShellData.SCHEMA, resolver, new MunitionBehavior<>(resolver));
    }
}
