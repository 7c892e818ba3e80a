/*
 * Standard ballistics for rockets, adding a thrust time in ticks and a steady-state velocity.
 */
package com.brabefen.taov.core.cannon.ballistics;

public interface CannonRocketBallistics extends CannonStandardBallistics {

    double thrustTimeTicks();

    double steadyStateVelocity();
}
