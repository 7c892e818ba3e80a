/*
 * Mutable-looking but immutable mount counters: rounds remaining, ticks of cooldown left and a
 * powered flag. Every constructor and with-method clamps negative counts to zero.
 */
package com.brabefen.taov.core.airweapon.mount;

import org.jetbrains.annotations.Nullable;

public record AirWeaponMountState(int remain, int cooldownTicks, boolean powered) {
    public AirWeaponMountState {
        remain = Math.max(0, remain);
        cooldownTicks = Math.max(0, cooldownTicks);
    }

    /**
     * A full mount with no cooldown and no power; a null config gives zero rounds.
     */
    public static AirWeaponMountState ready(@Nullable AirWeaponMountConfig config) {
        return new AirWeaponMountState(config == null ? 0 : config.maxRemain(), 0, false);
    }

    /**
     * Goes through the clamping constructor, so withRemain(-1) yields remain 0.
     */
    public AirWeaponMountState withRemain(int value) {
        return new AirWeaponMountState(value, cooldownTicks, powered);
    }

    public AirWeaponMountState withCooldownTicks(int value) {
        return new AirWeaponMountState(remain, value, powered);
    }

    public AirWeaponMountState withPowered(boolean value) {
        return new AirWeaponMountState(remain, cooldownTicks, value);
    }
}
