// Stand-in for Shaolib Munitions' APShellProjectile: templates and types of armour-piercing big-cannon shells.
package com.brabefen.shaolib.munitions.projectile.ap;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.munitions.config.properties.APShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class APShellProjectile {
    private APShellProjectile() {
    }

    public static MunitionProjectileTemplateSettings.Builder<APShellProperties> builder(ResourceLocation id, MunitionPropertyType<APShellProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(true).maxLifetimeTicks(200);
    }

    public static ProjectileType<APShellState> createType(MunitionProjectileTemplateSettings<APShellProperties> settings) {
        return createType(settings, FuzedShellData.SCHEMA, MunitionPropertyResolver.configured(settings.propertyType()));
    }

    /** A type whose projectiles carry schema's data and take their properties from resolver. */
    public static ProjectileType<APShellState> createType(MunitionProjectileTemplateSettings<APShellProperties> settings, ProjectileDataSchema schema,
                                                    MunitionPropertyResolver<APShellProperties> resolver) {
        return MunitionProjectileUtil.createType(settings, APShellState::new, schema, resolver, new MunitionBehavior<>(resolver));
    }
}
