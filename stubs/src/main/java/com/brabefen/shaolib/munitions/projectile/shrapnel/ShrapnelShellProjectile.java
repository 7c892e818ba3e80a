// Stand-in for Shaolib Munitions' ShrapnelShellProjectile: templates and types of shrapnel shells that burst into pellets.
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.ShrapnelShellProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.FragmentingBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class ShrapnelShellProjectile {
    private ShrapnelShellProjectile() {
    }

    public static <F extends ProjectileServerState> FragmentingMunitionTemplateSettings.Builder<ShrapnelShellProperties, F> builder(
            ResourceLocation id, MunitionPropertyType<ShrapnelShellProperties> propertyType, ProjectileType<F> fragmentType) {
        return FragmentingMunitionTemplateSettings.builder(id, propertyType, fragmentType);
    }

    public static <F extends ProjectileServerState> ProjectileType<ShrapnelShellState> createType(
            FragmentingMunitionTemplateSettings<ShrapnelShellProperties, F> settings) {
        MunitionPropertyResolver<ShrapnelShellProperties> resolver = MunitionPropertyResolver.configured(settings.projectile().propertyType());
        return MunitionProjectileUtil.createType(settings.projectile(), ShrapnelShellState::new, FuzedShellData.SCHEMA, resolver,
                new FragmentingBehavior<>(resolver, settings.fragmentType(), ShrapnelShellProperties::pelletCount,
                        ShrapnelShellProperties::pelletSpread, ShrapnelShellProperties::pelletSpeed));
    }
}
