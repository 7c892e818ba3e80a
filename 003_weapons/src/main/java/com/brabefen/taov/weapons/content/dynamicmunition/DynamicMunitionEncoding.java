/*
 * Serialises a spec into a JSON string with a "template" id and an "overrides" object converted
 * from the NBT tag; install stores this string on projectiles.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.nbt.NbtOps;

public final class DynamicMunitionEncoding {
    private DynamicMunitionEncoding() {
    }

    public static String encode(DynamicMunitionSpec spec) {
        JsonObject root = new JsonObject();
        root.addProperty("template", spec.template().toString());
        root.add(
            "overrides",
            NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, spec.overrides()).getAsJsonObject()
        );
        return root.toString();
    }
}
