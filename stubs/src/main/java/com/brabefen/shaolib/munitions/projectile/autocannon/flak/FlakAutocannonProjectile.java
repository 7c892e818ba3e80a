// Stand-in for Shaolib Munitions' FlakAutocannonProjectile: templates and types of flak rounds that burst into pellets.
package com.brabefen.shaolib.munitions.projectile.autocannon.flak;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.FlakAutocannonProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.FragmentingBehavior;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.FragmentingMunitionTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class FlakAutocannonProjectile {
    private FlakAutocannonProjectile() {
    }

    public static <F extends ProjectileServerState> FragmentingMunitionTemplateSettings.Builder<FlakAutocannonProperties, F> builder(
            ResourceLocation id, MunitionPropertyType<FlakAutocannonProperties> propertyType, ProjectileType<F> fragmentType) {
        return FragmentingMunitionTemplateSettings.builder(id, propertyType, fragmentType);
    }

    public static <F extends ProjectileServerState> ProjectileType<FlakAutocannonState> createType(
            FragmentingMunitionTemplateSettings<FlakAutocannonProperties, F> settings) {
        MunitionPropertyResolver<FlakAutocannonProperties> resolver = MunitionPropertyResolver.configured(settings.projectile().propertyType());
        return MunitionProjectileUtil.createType(settings.projectile(), FlakAutocannonState::new, FuzedShellData.SCHEMA, resolver,
                new FragmentingBehavior<>(resolver, settings.fragmentType(), FlakAutocannonProperties::fragmentCount,
                        FlakAutocannonProperties::fragmentSpread, FlakAutocannonProperties::fragmentSpeed));
    }
}
