/*
 * Lists the physics kinds that the physics records report from type().
 */
package com.brabefen.taov.core.airweapon.physics;

public enum AirWeaponPhysicsType {
    BALLISTIC,
    ROCKET,
    TORPEDO,
    UNKNOWN
}
