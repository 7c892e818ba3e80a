// Stand-in for Shaolib Munitions' FinStabilizedBombProjectile: the library's bomb templates and types of fin-stabilised bombs.
package com.brabefen.shaolib.munitions.projectile.bomb;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.FinStabilizedBombProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class FinStabilizedBombProjectile {
    public static final MunitionProjectileTemplateSettings<FinStabilizedBombProperties> DEFAULT_APHE_TEMPLATE =
            defaultTemplate("aphe_bomb", FinStabilizedBombProperties::apheFallback);
    public static final MunitionProjectileTemplateSettings<FinStabilizedBombProperties> DEFAULT_HE_TEMPLATE =
            defaultTemplate("he_bomb", FinStabilizedBombProperties::heFallback);

    private FinStabilizedBombProjectile() {
    }

    /** A new template that takes the base template's sync and lifetime settings. */
    public static MunitionProjectileTemplateSettings.Builder<FinStabilizedBombProperties> builder(
            MunitionProjectileTemplateSettings<FinStabilizedBombProperties> base, ResourceLocation id,
            MunitionPropertyType<FinStabilizedBombProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).copyFrom(base);
    }

    public static ProjectileType<FinStabilizedBombState> createType(MunitionProjectileTemplateSettings<FinStabilizedBombProperties> settings) {
        MunitionPropertyResolver<FinStabilizedBombProperties> resolver = MunitionPropertyResolver.configured(settings.propertyType());
        return MunitionProjectileUtil.createType(settings, FinStabilizedBombState::new, FuzedShellData.SCHEMA, resolver, new MunitionBehavior<>(resolver));
    }

    private static MunitionProjectileTemplateSettings<FinStabilizedBombProperties> defaultTemplate(
            String path, java.util.function.Supplier<FinStabilizedBombProperties> fallback) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shaolib_munitions", path);
        return MunitionProjectileTemplateSettings.builder(id, FinStabilizedBombProperties.createType(id, fallback))
                .orientationSync(true)
                .maxLifetimeTicks(600)
                .buildSettings();
    }
}
