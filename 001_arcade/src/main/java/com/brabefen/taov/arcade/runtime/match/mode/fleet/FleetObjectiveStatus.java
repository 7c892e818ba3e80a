package com.brabefen.taov.arcade.runtime.match.mode.fleet;

/**
 * Objective lifecycle; objectives move from ACTIVE to DESTROYED.
 */
public enum FleetObjectiveStatus {
    ACTIVE,
    DESTROYED
}
