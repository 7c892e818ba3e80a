/*
 * Heat rules for an autocannon, kept as pure functions. Callers hold the heat and latched values,
 * pass them in and store the returned Update. A shot adds heat, and that heat is doubled once heat
 * reaches the slowdown threshold while unlatched. That same condition also doubles the fire
 * interval. Reaching the limit latches the gun. While latched, canFire is false. Cooling removes a
 * fixed amount per tick and clears the latch only once heat reaches zero.
 */
package com.brabefen.taov.weapons.content.machinegun;

import org.jetbrains.annotations.NotNull;

public record AutocannonHeatProfile(
    int heatPerShot,
    int cooldownPerTick,
    int heatLimit,
    double slowdownThresholdRatio,
    int overheatPenalty
) {
    public AutocannonHeatProfile {
        heatPerShot = Math.max(0, heatPerShot);
        cooldownPerTick = Math.max(1, cooldownPerTick);
        heatLimit = Math.max(1, heatLimit);
        // The ratio is clamped into [0, 1], so the slowdown threshold never exceeds heatLimit.
        slowdownThresholdRatio = Math.max(0.0, Math.min(1.0, slowdownThresholdRatio));
        overheatPenalty = Math.max(0, overheatPenalty);
    }

    public boolean canFire(int heat, boolean latched) {
        return !latched && heat < heatLimit;
    }

    public int effectiveFireIntervalTicks(int baseIntervalTicks, int heat, boolean latched) {
        int base = Math.max(1, baseIntervalTicks);
        return slowed(heat, latched) ? base * 2 : base;
    }

    public @NotNull Update addShot(int heat, boolean latched) {
        return addShot(heat, latched, heatPerShot);
    }

    public @NotNull Update addShot(int heat, boolean latched, int shotHeat) {
        int safeShotHeat = Math.max(0, shotHeat);
        // Example: heatLimit 100, ratio 0.5 and shotHeat 10, with heat 60 unlatched. The threshold
        // is 50, so delta is 20 and next is 80.
        int delta = slowed(heat, latched) ? safeShotHeat * 2 : safeShotHeat;
        long next = (long) Math.max(0, heat) + delta;
        // Reaching or passing the limit latches the gun and sets heat to heatLimit plus
        // overheatPenalty, capped at Integer.MAX_VALUE. The penalty adds extra cooling ticks
        // before the latch clears.
        if (next >= heatLimit) {
            return new Update(safeInt((long) heatLimit + overheatPenalty), true);
        }
        return new Update((int) next, latched);
    }

    public @NotNull Update coolDown(int heat, boolean latched) {
        int next = Math.max(0, heat - cooldownPerTick);
        return new Update(next, latched && next > 0);
    }

    public double ratio(int heat) {
        return Math.max(0.0, Math.min(1.0, (double) heat / heatLimit));
    }

    private boolean slowed(int heat, boolean latched) {
        return !latched && heat >= slowdownThreshold();
    }

    private int slowdownThreshold() {
        return Math.max(0, (int) Math.ceil(heatLimit * slowdownThresholdRatio));
    }

    private static int safeInt(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    public record Update(int heat, boolean latched) {
    }
}
