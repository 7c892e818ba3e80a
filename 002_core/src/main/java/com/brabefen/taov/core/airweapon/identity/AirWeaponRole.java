/*
 * Role category of an air weapon; definitions default to UNKNOWN.
 */
package com.brabefen.taov.core.airweapon.identity;

public enum AirWeaponRole {
    BOMB,
    ROCKET,
    TORPEDO,
    BOUNCER,
    AUTOCANNON,
    CANNON,
    DUAL_CANNON,
    UNKNOWN
}
