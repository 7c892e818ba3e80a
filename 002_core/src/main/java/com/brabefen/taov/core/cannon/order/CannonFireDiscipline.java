/*
 * Fire disciplines for an order, with checks for autonomous release and holding fire.
 */
package com.brabefen.taov.core.cannon.order;

public enum CannonFireDiscipline {
    HOLD_FIRE,
    MANUAL_RELEASE,
    OPPORTUNISTIC,
    SUSTAINED,
    SALVO_SYNC;

    /**
     * CannonBatteryOrder clears autoFire unless this returns true.
     */
    public boolean allowsAutonomousRelease() {
        return this == OPPORTUNISTIC || this == SUSTAINED || this == SALVO_SYNC;
    }

    public boolean holdsFire() {
        return this == HOLD_FIRE;
    }
}
