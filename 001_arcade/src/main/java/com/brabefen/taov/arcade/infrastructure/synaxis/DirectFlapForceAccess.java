/*
 * Lets a physics step context hand out a separate force sink for flap forces.
 */
package com.brabefen.taov.arcade.infrastructure.synaxis;

import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;

public interface DirectFlapForceAccess {
    PhysicsForceSink taov$directFlapForces();
}
