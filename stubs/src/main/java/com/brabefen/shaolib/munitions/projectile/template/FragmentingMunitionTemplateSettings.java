// Stand-in for Shaolib Munitions' FragmentingMunitionTemplateSettings: template settings of rounds that burst into fragments of another type.
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import net.minecraft.resources.ResourceLocation;

public record FragmentingMunitionTemplateSettings<P extends MunitionProperties, F extends ProjectileServerState>(
        MunitionProjectileTemplateSettings<P> projectile,
        ProjectileType<F> fragmentType
) {
    public static <P extends MunitionProperties, F extends ProjectileServerState> Builder<P, F> builder(
            ResourceLocation id, MunitionPropertyType<P> propertyType, ProjectileType<F> fragmentType) {
        return new Builder<>(MunitionProjectileTemplateSettings.builder(id, propertyType), fragmentType);
    }

    public static final class Builder<P extends MunitionProperties, F extends ProjectileServerState> {
        private final MunitionProjectileTemplateSettings.Builder<P> projectile;
        private final ProjectileType<F> fragmentType;

        private Builder(MunitionProjectileTemplateSettings.Builder<P> projectile, ProjectileType<F> fragmentType) {
            this.projectile = projectile;
            this.fragmentType = fragmentType;
        }

        public FragmentingMunitionTemplateSettings<P, F> buildSettings() {
            return new FragmentingMunitionTemplateSettings<>(projectile.buildSettings(), fragmentType);
        }
    }
}
