/*
 * Numeric and flag defaults a definition supplies for new mount configs, with negatives clamped to
 * zero in the constructor.
 */
package com.brabefen.taov.core.airweapon.mount;

public record AirWeaponMountDefaults(
        double muzzleVelocity,
        boolean addBodyVelocity,
        boolean addBodyAngularVelocity,
        double spread,
        boolean noGravity,
        int lifeTime,
        int maxRemain,
        int fireCooldownTicks,
        int reloadCooldownTicks
) {
    public AirWeaponMountDefaults {
        muzzleVelocity = Math.max(0.0, muzzleVelocity);
        spread = Math.max(0.0, spread);
        lifeTime = Math.max(0, lifeTime);
        maxRemain = Math.max(0, maxRemain);
        fireCooldownTicks = Math.max(0, fireCooldownTicks);
        reloadCooldownTicks = Math.max(0, reloadCooldownTicks);
    }

    /**
     * Muzzle velocity 1.0, both body-velocity flags on, no spread, gravity on, lifetime 200,
     * capacity 10, fire cooldown 1, reload cooldown 100.
     */
    public static AirWeaponMountDefaults standard() {
        return new AirWeaponMountDefaults(1.0, true, true, 0.0, false, 200, 10, 1, 100);
    }
}
