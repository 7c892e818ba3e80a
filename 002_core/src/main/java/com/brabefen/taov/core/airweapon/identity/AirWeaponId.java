/*
 * String identifier of an air weapon instance; null or blank values become "unknown", anything
 * else is trimmed.
 */
package com.brabefen.taov.core.airweapon.identity;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record AirWeaponId(String value) {
    /**
     * For example, "  gun " is stored as "gun".
     */
    public AirWeaponId {
        value = value == null || value.isBlank() ? "unknown" : value.trim();
    }

    public static @NotNull AirWeaponId unknown() {
        return new AirWeaponId("unknown");
    }

    @Override
    public @NotNull String toString() {
        return Objects.toString(value, "unknown");
    }
}
