/*
 * Hardware family of an air weapon; definitions default to UNKNOWN.
 */
package com.brabefen.taov.core.airweapon.identity;

public enum AirWeaponFamily {
    RACKED_BOMB,
    RACKED_ROCKET,
    RACKED_TORPEDO,
    BOUNCING_BOMB,
    AUTOCANNON,
    BIG_CANNON,
    DUAL_CANNON,
    UNKNOWN
}
