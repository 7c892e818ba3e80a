// Stand-in for Shaolib Munitions' PelletMunitionTemplateSettings: template settings of small, fast pellet-like rounds.
package com.brabefen.shaolib.munitions.projectile.template;

import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;

import net.minecraft.resources.ResourceLocation;

/** Pellets are traced as points: hitboxRadius is recorded for clients, not used by the block trace. */
public record PelletMunitionTemplateSettings<P extends MunitionProperties>(MunitionProjectileTemplateSettings<P> projectile, double hitboxRadius) {
    public static <P extends MunitionProperties> Builder<P> builder(ResourceLocation id, MunitionPropertyType<P> propertyType) {
        return new Builder<>(MunitionProjectileTemplateSettings.builder(id, propertyType).maxLifetimeTicks(60));
    }

    public static final class Builder<P extends MunitionProperties> {
        private final MunitionProjectileTemplateSettings.Builder<P> projectile;
        private final double hitboxRadius = 0.05D;

        private Builder(MunitionProjectileTemplateSettings.Builder<P> projectile) {
            this.projectile = projectile;
        }

        public PelletMunitionTemplateSettings<P> buildSettings() {
            return new PelletMunitionTemplateSettings<>(projectile.buildSettings(), hitboxRadius);
        }
    }
}
