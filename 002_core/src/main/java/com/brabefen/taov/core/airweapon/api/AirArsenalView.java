/*
 * Exposes a list of air weapons; find scans snapshot() and returns the first entry whose id equals
 * the argument.
 */
package com.brabefen.taov.core.airweapon.api;

import com.brabefen.taov.core.airweapon.identity.AirWeaponId;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface AirArsenalView {
    @NotNull
    List<AirWeaponView> snapshot();

    @NotNull
    default Optional<AirWeaponView> find(@NotNull final AirWeaponId id) {
        return snapshot().stream().filter(view -> view.id().equals(id)).findFirst();
    }
}
