// Stand-in for Shaolib Munitions' ShrapnelPelletProperties: the properties of one shrapnel pellet.
package com.brabefen.shaolib.munitions.config.properties;

import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents.*;

import net.minecraft.resources.ResourceLocation;

import static com.brabefen.shaolib.munitions.config.properties.MunitionDefaults.*;

public record ShrapnelPelletProperties(
        BallisticsProperties ballistics,
        RuntimeProperties runtime,
        ImpactProperties impact,
        EntityDamageProperties damage
) implements BallisticMunitionProperties {
    public static MunitionPropertyType<ShrapnelPelletProperties> createType(ResourceLocation id) {
        return MunitionPropertyTypes.recordType(id, ShrapnelPelletProperties.class, ShrapnelPelletProperties::fallback);
    }

    public static ShrapnelPelletProperties fallback() {
        return new ShrapnelPelletProperties(ballisticsOf(-0.03D, 0.02D, 0.05D, 0.3D), runtimeOf(40), impactOf(0), damageOf(5.0F));
    }
}
