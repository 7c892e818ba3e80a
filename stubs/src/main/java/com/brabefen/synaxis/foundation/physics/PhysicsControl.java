// Stand-in for Synaxis' PhysicsControl: code run on a body every physics step.
package com.brabefen.synaxis.foundation.physics;

@FunctionalInterface
public interface PhysicsControl {
    void tick(PhysicsStepContext context);
}
