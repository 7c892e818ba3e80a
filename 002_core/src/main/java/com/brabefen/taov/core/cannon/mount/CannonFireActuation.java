package com.brabefen.taov.core.cannon.mount;

/**
 * CannonMountAccess.fireActuation reports PULSE unless a mount overrides it.
 */
public enum CannonFireActuation {
    /**
     * Each shot is triggered by a single rising edge of the fire signal.
     */
    PULSE,
    /**
     * The fire signal is held while fire is demanded.
     */
    HELD
}
