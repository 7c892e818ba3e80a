/*
 * Identifies a view slot by id and fixes the data type of the value stored there.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ViewSlotKey<T>(
        ResourceLocation id,
        ViewDataType<T> dataType
) {
    public ViewSlotKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(dataType, "dataType");
    }

    /**
     * Reuses the data type's id as the slot id, giving one slot per data type within a view.
     */
    public static <T> ViewSlotKey<T> singleton(ViewDataType<T> dataType) {
        return new ViewSlotKey<>(dataType.id(), dataType);
    }
}
