// Stand-in for Shaolib Munitions' APHERocketProjectile: templates and types of unguided rockets.
package com.brabefen.shaolib.munitions.projectile.rocket;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.APHERocketProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class APHERocketProjectile {
    private APHERocketProjectile() {
    }

    public static MunitionProjectileTemplateSettings.Builder<APHERocketProperties> builder(ResourceLocation id, MunitionPropertyType<APHERocketProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(true).maxLifetimeTicks(400);
    }

    public static ProjectileType<APHERocketState> createType(MunitionProjectileTemplateSettings<APHERocketProperties> settings) {
        MunitionPropertyResolver<APHERocketProperties> resolver = MunitionPropertyResolver.configured(settings.propertyType());
        return MunitionProjectileUtil.createType(settings, APHERocketState::new, FuzedShellData.SCHEMA, resolver, new MunitionBehavior<>(resolver));
    }
}
