// Stand-in for Shaolib Munitions' SmokeShellProjectile: templates of smoke shells.
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class SmokeShellProjectile {
    private SmokeShellProjectile() {
    }

    public static MunitionProjectileTemplateSettings.Builder<SmokeShellProperties> builder(
            ResourceLocation id, MunitionPropertyType<SmokeShellProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(true).maxLifetimeTicks(300);
    }
}
