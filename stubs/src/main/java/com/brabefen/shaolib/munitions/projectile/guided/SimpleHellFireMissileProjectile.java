// Stand-in for Shaolib Munitions' SimpleHellFireMissileProjectile: templates and types of Hellfire-style guided missiles.
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.munitions.config.properties.CommandGuidedMissileProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import net.minecraft.resources.ResourceLocation;

public final class SimpleHellFireMissileProjectile {
    private SimpleHellFireMissileProjectile() {
    }

    public static MunitionProjectileTemplateSettings.Builder<CommandGuidedMissileProperties> builder(
            ResourceLocation id, MunitionPropertyType<CommandGuidedMissileProperties> propertyType) {
        return MunitionProjectileTemplateSettings.builder(id, propertyType).orientationSync(true).maxLifetimeTicks(400);
    }

    public static ProjectileType<GuidedMissileState> createType(MunitionProjectileTemplateSettings<CommandGuidedMissileProperties> settings) {
        MunitionPropertyResolver<CommandGuidedMissileProperties> resolver = MunitionPropertyResolver.configured(settings.propertyType());
        return MunitionProjectileUtil.createType(settings, GuidedMissileState::new, FuzedShellData.SCHEMA, resolver, new GuidedMissileBehavior(resolver));
    }
}
