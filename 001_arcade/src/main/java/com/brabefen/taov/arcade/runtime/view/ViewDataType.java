package com.brabefen.taov.arcade.runtime.view;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * A typed kind of view slot value with its JSON codec. Record equality matters: ViewPatch.diff
 * compares slots, and slots compare their data types.
 */
public record ViewDataType<T>(
        ResourceLocation id,
        Class<T> valueType,
        ViewCodec<T> codec
) {
    public ViewDataType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(valueType, "valueType");
        Objects.requireNonNull(codec, "codec");
    }

    /**
     * Rejects null and values of another class, so a slot never holds a value its codec cannot
     * encode.
     */
    public T requireValue(Object value) {
        return valueType.cast(Objects.requireNonNull(value, "value"));
    }
}
