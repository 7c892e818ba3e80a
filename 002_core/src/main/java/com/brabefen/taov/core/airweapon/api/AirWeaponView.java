/*
 * Describes an air weapon for readers: its identity, display name and role, plus mount, readiness
 * and physics snapshots, all declared non-null.
 */
package com.brabefen.taov.core.airweapon.api;

import com.brabefen.taov.core.airweapon.identity.AirWeaponId;
import com.brabefen.taov.core.airweapon.identity.AirWeaponRole;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountSnapshot;
import com.brabefen.taov.core.airweapon.mount.AirWeaponReadinessSnapshot;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;

import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public interface AirWeaponView {
    @NotNull
    AirWeaponId id();

    @NotNull
    Component displayName();

    @NotNull
    AirWeaponRole role();

    @NotNull
    AirWeaponMountSnapshot mount();

    @NotNull
    AirWeaponReadinessSnapshot readiness();

    @NotNull
    AirWeaponPhysics physics();

    /**
     * Typed extension lookup; the default has no extras and returns empty for every type, and
     * implementations may override it to expose extras.
     */
    @NotNull
    default <T> Optional<T> property(@NotNull final Class<T> type) {
        return Optional.empty();
    }
}
