// Stand-in for Synaxis' PhysicsStepContext: what a physics control sees during one step of its body.
package com.brabefen.synaxis.foundation.physics;

public interface PhysicsStepContext {
    PhysicsBodyView self();

    PhysicsForceSink forces();

    /** Seconds. */
    double timeStep();
}
