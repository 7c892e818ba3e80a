/*
 * Holds a view value already encoded to JSON and tagged with its data type id, as stored in a
 * ViewPatch.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.google.gson.JsonObject;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record EncodedViewValue(
        ResourceLocation dataTypeId,
        JsonObject data
) {
    public EncodedViewValue {
        Objects.requireNonNull(dataTypeId, "dataTypeId");
        data = data == null ? new JsonObject() : data.deepCopy();
    }

    /**
     * Copies on the way out as well as in, so the stored JSON and a caller's copy can never change
     * each other.
     */
    public JsonObject data() {
        return data.deepCopy();
    }
}
