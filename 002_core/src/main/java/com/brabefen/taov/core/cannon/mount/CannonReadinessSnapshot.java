/*
 * Clamped readout of a cannon's ammunition and cooldowns that derives readiness and a display
 * stage from those numbers. Negative counts become zero on construction.
 */
package com.brabefen.taov.core.cannon.mount;

public record CannonReadinessSnapshot(
        int remain,
        int maxRemain,
        int cooldownTicks,
        int fireCooldownTicks,
        int reloadCooldownTicks,
        boolean available
) {
    public static final CannonReadinessSnapshot UNAVAILABLE =
            new CannonReadinessSnapshot(0, 0, 0, 0, 0, false);

    public CannonReadinessSnapshot {
        remain = Math.max(0, remain);
        maxRemain = Math.max(0, maxRemain);
        cooldownTicks = Math.max(0, cooldownTicks);
        fireCooldownTicks = Math.max(0, fireCooldownTicks);
        reloadCooldownTicks = Math.max(0, reloadCooldownTicks);
        // A cannon with no capacity is never available, whatever the caller passed.
        available = available && maxRemain > 0;
    }

    public boolean isReadyToFire() {
        return available && remain > 0 && cooldownTicks <= 0;
    }

    /**
     * Checks run in order, so a disabled or capacity-less cannon is reported before any ammunition
     * or cooldown state.
     */
    public Stage stage() {
        if (!available && maxRemain > 0) {
            return Stage.DISABLED;
        }
        if (maxRemain <= 0) {
            return Stage.UNAVAILABLE;
        }
        if (isReadyToFire()) {
            return Stage.READY;
        }
        // remain 0 with reloadCooldownTicks 20 gives RELOADING, and the same with 0 reload ticks
        // falls through to DEPLETED.
        if (remain <= 0 && reloadCooldownTicks > 0) {
            return Stage.RELOADING;
        }
        // remain 2 with cooldownTicks 5 gives CYCLING.
        if (cooldownTicks > 0 && remain > 0) {
            return Stage.CYCLING;
        }
        if (remain <= 0) {
            return Stage.DEPLETED;
        }
        return Stage.UNAVAILABLE;
    }

    public enum Stage {
        READY,
        CYCLING,
        RELOADING,
        DEPLETED,
        DISABLED,
        UNAVAILABLE
    }
}
