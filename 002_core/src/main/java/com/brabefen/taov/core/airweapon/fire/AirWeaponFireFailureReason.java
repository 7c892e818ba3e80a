/*
 * Ways an air-weapon fire attempt can fail; NONE marks a successful attempt.
 */
package com.brabefen.taov.core.airweapon.fire;

public enum AirWeaponFireFailureReason {
    NONE,
    CLIENT_LEVEL,
    NO_LEVEL,
    UNKNOWN_DEFINITION,
    UNKNOWN_RECIPE,
    NOT_READY,
    UNSUPPORTED,
    INVALID_DIRECTION,
    PROJECTILE_CREATE_FAILED,
    SPAWN_FAILED,
    EXCEPTION
}
