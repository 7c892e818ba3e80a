/*
 * Extends ballistic physics with a steady-state velocity, but has no thrust time.
 */
package com.brabefen.taov.core.airweapon.physics;

public interface AirTorpedoPhysics extends AirBallisticPhysics {
    double steadyStateVelocity();
}
