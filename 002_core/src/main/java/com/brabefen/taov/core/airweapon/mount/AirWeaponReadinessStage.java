/*
 * Readiness stages that AirWeaponReadinessSnapshot.stage can report.
 */
package com.brabefen.taov.core.airweapon.mount;

public enum AirWeaponReadinessStage {
    READY,
    CYCLING,
    RELOADING,
    DEPLETED,
    UNAVAILABLE,
    MISSING_DEFINITION,
    MISSING_RECIPE
}
