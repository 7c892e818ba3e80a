/*
 * Extends ballistic physics with a thrust time and a steady-state velocity.
 */
package com.brabefen.taov.core.airweapon.physics;

public interface AirRocketPhysics extends AirBallisticPhysics {
    double thrustTime();

    double steadyStateVelocity();
}
