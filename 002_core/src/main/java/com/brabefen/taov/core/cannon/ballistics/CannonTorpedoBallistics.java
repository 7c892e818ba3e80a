/*
 * Torpedo ballistics: launch and steady-state speed, running depth and arming distance.
 */
package com.brabefen.taov.core.cannon.ballistics;

public interface CannonTorpedoBallistics extends CannonBallistics {

    double launchVelocity();

    double steadyStateVelocity();

    double runDepth();

    double armingDistance();
}
