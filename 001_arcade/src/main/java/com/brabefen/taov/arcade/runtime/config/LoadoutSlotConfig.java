/*
 * One loadout slot: a non-negative slot index and an item stack as JSON, deep-copied in and out,
 * with null becoming an empty object.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.google.gson.JsonObject;

public record LoadoutSlotConfig(
        int slot,
        JsonObject itemStack
) {
    public LoadoutSlotConfig {
        if (slot < 0) {
            throw new IllegalArgumentException("slot must not be negative");
        }
        itemStack = itemStack == null ? new JsonObject() : itemStack.deepCopy();
    }

    public JsonObject itemStack() {
        return itemStack.deepCopy();
    }
}
