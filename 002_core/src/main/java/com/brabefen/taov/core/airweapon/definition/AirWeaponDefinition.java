/*
 * Immutable description of one air weapon: its id, display name, role, family, recipe id, mount
 * defaults and source. The compact constructor requires the id and recipe id and fills every other
 * null field with a fallback, so consumers never see a null component. The factory wraps a plain
 * string as a literal chat component. Each definition can build a fresh mount configuration from
 * its defaults on demand.
 */
package com.brabefen.taov.core.airweapon.definition;

import com.brabefen.taov.core.airweapon.identity.AirWeaponFamily;
import com.brabefen.taov.core.airweapon.identity.AirWeaponRole;
import com.brabefen.taov.core.airweapon.identity.AirWeaponSource;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountConfig;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountDefaults;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record AirWeaponDefinition(
        ResourceLocation id,
        Component displayName,
        AirWeaponRole role,
        AirWeaponFamily family,
        ResourceLocation recipeId,
        AirWeaponMountDefaults defaults,
        AirWeaponSource source
) {
    /**
     * Null id or recipeId throws NullPointerException. Other nulls fall back: name to the id text,
     * role and family to UNKNOWN, defaults to the standard set, and source to an unknown source
     * pointing at this id.
     */
    public AirWeaponDefinition {
        Objects.requireNonNull(id, "id");
        displayName = displayName == null ? Component.literal(id.toString()) : displayName;
        role = role == null ? AirWeaponRole.UNKNOWN : role;
        family = family == null ? AirWeaponFamily.UNKNOWN : family;
        Objects.requireNonNull(recipeId, "recipeId");
        defaults = defaults == null ? AirWeaponMountDefaults.standard() : defaults;
        source = source == null ? AirWeaponSource.unknown(id) : source;
    }

    /**
     * Convenience factory that turns a raw display string into a literal component; a null
     * defaults argument still falls back to the standard set in the constructor.
     */
    public static @NotNull AirWeaponDefinition of(
            @NotNull ResourceLocation id,
            @NotNull String displayName,
            @NotNull AirWeaponRole role,
            @NotNull AirWeaponFamily family,
            @NotNull ResourceLocation recipeId,
            @Nullable AirWeaponMountDefaults defaults,
            @NotNull AirWeaponSource source
    ) {
        return new AirWeaponDefinition(
                id,
                Component.literal(displayName),
                role,
                family,
                recipeId,
                defaults,
                source
        );
    }

    /**
     * Builds a new config on every call, so callers can change their copy without touching the
     * definition.
     */
    public @NotNull AirWeaponMountConfig defaultMountConfig() {
        return AirWeaponMountConfig.fromDefaults(defaults);
    }
}
