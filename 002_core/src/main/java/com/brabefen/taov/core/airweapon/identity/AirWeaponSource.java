/*
 * Where an air weapon definition came from, as a type label plus an id.
 */
package com.brabefen.taov.core.airweapon.identity;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record AirWeaponSource(String type, ResourceLocation id) {
    /**
     * A null or blank type becomes "unknown"; the id is kept as given and may be null.
     */
    public AirWeaponSource {
        type = type == null || type.isBlank() ? "unknown" : type;
    }

    public static @NotNull AirWeaponSource unknown(@Nullable ResourceLocation fallbackId) {
        return new AirWeaponSource("unknown", fallbackId);
    }
}
