// Stand-in for Shaolib Munitions' MunitionPropertyTypes: the registry of munition property types by id.
package com.brabefen.shaolib.munitions.config.properties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class MunitionPropertyTypes {
    private static final Map<ResourceLocation, MunitionPropertyType<?>> TYPES = new LinkedHashMap<>();

    private MunitionPropertyTypes() {
    }

    public static synchronized <P extends MunitionProperties> MunitionPropertyType<P> register(MunitionPropertyType<P> type) {
        TYPES.put(type.id(), type);
        return type;
    }

    public static synchronized Optional<MunitionPropertyType<?>> get(ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }

    /** A type for a record of components: JSON sections and buffer fields follow the record's components. */
    static <P extends Record & MunitionProperties> MunitionPropertyType<P> recordType(
            ResourceLocation id, Class<P> type, Supplier<P> fallback) {
        return register(new MunitionPropertyType<>(
                id,
                type,
                fallback,
                (json, base) -> MunitionPropertyComponents.fromJson(json, type.cast(base)),
                (buffer, properties) -> MunitionPropertyComponents.write(buffer, type.cast(properties)),
                buffer -> MunitionPropertyComponents.read(buffer, type)
        ));
    }
}
