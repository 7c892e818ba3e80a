/*
 * Declares firing at a world-space point for a named consumer, returning the attempt's result.
 */
package com.brabefen.taov.core.airweapon.api;

import com.brabefen.taov.core.airweapon.fire.AirWeaponFireResult;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3dc;

public interface AirWeaponController {
    @NotNull
    AirWeaponFireResult tryFireAt(@NotNull Vector3dc targetWorld, @NotNull String consumerId);
}
