// Stand-in for Shaolib Munitions' MunitionConfigManager: the active properties per munition property type.
package com.brabefen.shaolib.munitions.config;

import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Each type's properties are its defaults, made on first request. */
public final class MunitionConfigManager {
    private static final Map<ResourceLocation, MunitionProperties> ACTIVE = new HashMap<>();

    private MunitionConfigManager() {
    }

    public static synchronized <P extends MunitionProperties> P properties(MunitionPropertyType<P> type) {
        return type.propertiesClass().cast(ACTIVE.computeIfAbsent(type.id(), id -> type.defaults()));
    }

    /** The properties configured under templateId when they are of type's kind, else type's own. */
    public static <P extends MunitionProperties> P properties(ResourceLocation templateId, MunitionPropertyType<P> type) {
        return MunitionPropertyTypes.get(templateId)
                .filter(template -> template.propertiesClass() == type.propertiesClass())
                .map(template -> type.propertiesClass().cast(properties(template)))
                .orElseGet(() -> properties(type));
    }
}
