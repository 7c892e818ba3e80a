/*
 * Forwards to CbcAirWeaponPhysicsMapper.map unchanged, so cbcmoreshells properties get exactly the
 * same physics mapping as the base mapper.
 */
package com.brabefen.taov.weapons.air;

import com.brabefen.taov.core.airweapon.mount.AirWeaponMountConfig;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CbcmsAirWeaponPhysicsMapper {

    private CbcmsAirWeaponPhysicsMapper() {
    }

    public static @NotNull AirWeaponPhysics map(
            @NotNull AirWeaponMountConfig config,
            @Nullable Object property
    ) {
        return CbcAirWeaponPhysicsMapper.map(config, property);
    }
}
