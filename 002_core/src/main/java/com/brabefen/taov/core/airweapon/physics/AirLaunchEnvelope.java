/*
 * Holds a weapon's launch parameters, raising negative muzzle velocity and spread to zero.
 */
package com.brabefen.taov.core.airweapon.physics;

public record AirLaunchEnvelope(
    double muzzleVelocity,
    double spread,
    boolean addBodyVelocity,
    boolean addBodyAngularVelocity
) {
    public AirLaunchEnvelope {
        muzzleVelocity = Math.max(0d, muzzleVelocity);
        spread = Math.max(0d, spread);
    }
}
