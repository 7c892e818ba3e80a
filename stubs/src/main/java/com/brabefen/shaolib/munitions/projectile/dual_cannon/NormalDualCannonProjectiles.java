// Stand-in for Shaolib Munitions' NormalDualCannonProjectiles: templates and types of the normal cbcmoreshells dual-cannon shells.
package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.munitions.config.properties.DualCannonIncendiaryShellProperties;
import com.brabefen.shaolib.munitions.config.properties.DualCannonShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class NormalDualCannonProjectiles {
    private NormalDualCannonProjectiles() {
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonShellProperties> normalApShotBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return shell(id, propertyType);
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonShellProperties> normalHeShellBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return shell(id, propertyType);
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonShellProperties> normalAntiairHeShellBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return shell(id, propertyType).maxLifetimeTicks(120);
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonShellProperties> normalApShellBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return shell(id, propertyType);
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonShellProperties> normalApbcShellBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return shell(id, propertyType);
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonShellProperties> normalSapShellBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonShellProperties> propertyType) {
        return shell(id, propertyType);
    }

    public static MunitionProjectileTemplateSettings.Builder<DualCannonIncendiaryShellProperties> normalIncendiaryHeShellBuilder(
            ResourceLocation id, MunitionPropertyType<DualCannonIncendiaryShellProperties> propertyType) {
        return shell(id, propertyType);
    }

    public static <P extends MunitionProperties> ProjectileType<DualCannonShellState> createType(
            MunitionProjectileTemplateSettings<P> settings, DualCannonShellBehavior.Kind kind) {
        return createType(settings, kind, FuzedShellData.SCHEMA, MunitionPropertyResolver.configured(settings.propertyType()));
    }

    public static <P extends MunitionProperties> ProjectileType<DualCannonShellState> createType(
            MunitionProjectileTemplateSettings<P> settings, DualCannonShellBehavior.Kind kind, ProjectileDataSchema schema,
            MunitionPropertyResolver<P> resolver) {
        return MunitionProjectileUtil.createType(settings, DualCannonShellState::new, schema, resolver, new DualCannonShellBehavior<>(resolver, kind));
    }

    private static <P extends MunitionProperties> MunitionProjectileTemplateSettings.Builder<P> shell(
            ResourceLocation id, MunitionPropertyType<P> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(true).maxLifetimeTicks(200);
    }
}
