// Stand-in for Synaxis' PhysicsBodyLookup: finds the current view of a body.
package com.brabefen.synaxis.foundation.physics;

import java.util.Optional;

@FunctionalInterface
public interface PhysicsBodyLookup {
    Optional<PhysicsBodyView> view(BodyId bodyId);
}
