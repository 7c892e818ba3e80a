/*
 * Read-only readiness summary for a mount, which maps its counters to a single stage. The
 * constructor clamps counts to zero and clears available unless rounds remain and no cooldown is
 * running. An override stage, used by the three constants, takes priority over the computed stage.
 */
package com.brabefen.taov.core.airweapon.mount;

public record AirWeaponReadinessSnapshot(int remain, int maxRemain, int cooldownTicks, int fireCooldownTicks, int reloadCooldownTicks, boolean available, AirWeaponReadinessStage overrideStage) {
    public static final AirWeaponReadinessSnapshot UNAVAILABLE = new AirWeaponReadinessSnapshot(0, 0, 0, 0, 0, false, AirWeaponReadinessStage.UNAVAILABLE);
    public static final AirWeaponReadinessSnapshot MISSING_DEFINITION = new AirWeaponReadinessSnapshot(0, 0, 0, 0, 0, false, AirWeaponReadinessStage.MISSING_DEFINITION);
    public static final AirWeaponReadinessSnapshot MISSING_RECIPE = new AirWeaponReadinessSnapshot(0, 0, 0, 0, 0, false, AirWeaponReadinessStage.MISSING_RECIPE);

    public AirWeaponReadinessSnapshot {
        remain = Math.max(0, remain);
        maxRemain = Math.max(0, maxRemain);
        cooldownTicks = Math.max(0, cooldownTicks);
        fireCooldownTicks = Math.max(0, fireCooldownTicks);
        reloadCooldownTicks = Math.max(0, reloadCooldownTicks);
        // After this line available already implies remain > 0 and zero cooldown, so isReadyToFire
        // returns the same value as available.
        available = available && remain > 0 && cooldownTicks <= 0;
    }

    /**
     * Leaves the override null, so stage() is always computed from the counters.
     */
    public AirWeaponReadinessSnapshot(
            int remain,
            int maxRemain,
            int cooldownTicks,
            int fireCooldownTicks,
            int reloadCooldownTicks,
            boolean available
    ) {
        this(remain, maxRemain, cooldownTicks, fireCooldownTicks, reloadCooldownTicks, available, null);
    }

    public boolean isReadyToFire() {
        return available && remain > 0 && cooldownTicks <= 0;
    }

    /**
     * Checks run in order: override, zero capacity, ready, then by counters. For example remain 0,
     * maxRemain 10 and cooldown 40 gives RELOADING; remain 3 and cooldown 2 gives CYCLING; remain
     * 0 with no cooldown gives DEPLETED.
     */
    public AirWeaponReadinessStage stage() {
        if (overrideStage != null) {
            return overrideStage;
        }
        if (maxRemain <= 0) {
            return AirWeaponReadinessStage.UNAVAILABLE;
        }
        if (isReadyToFire()) {
            return AirWeaponReadinessStage.READY;
        }
        if (remain <= 0 && cooldownTicks > 0) {
            return AirWeaponReadinessStage.RELOADING;
        }
        if (cooldownTicks > 0 && remain > 0) {
            return AirWeaponReadinessStage.CYCLING;
        }
        if (remain <= 0) {
            return AirWeaponReadinessStage.DEPLETED;
        }
        // Reached when rounds remain and no cooldown runs but available was passed as false.
        return AirWeaponReadinessStage.UNAVAILABLE;
    }
}
