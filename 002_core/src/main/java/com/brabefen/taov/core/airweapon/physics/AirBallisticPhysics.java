/*
 * Adds gravity and drag values to the base weapon physics contract.
 */
package com.brabefen.taov.core.airweapon.physics;

public interface AirBallisticPhysics extends AirWeaponPhysics {
    double gravity();

    double drag();
}
