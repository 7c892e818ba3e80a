// Stand-in for Synaxis' PhysicsSpatialQueries: point transforms and point velocities of live bodies.
package com.brabefen.synaxis.foundation.physics;

import java.util.Optional;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PhysicsSpatialQueries {
    PhysicsSpatialQueries() {
    }

    public Optional<Vector3d> localToWorld(Level level, BodyId bodyId, Vector3dc local, Vector3d dest) {
        return view(level, bodyId).map(view -> view.modelToWorldPosition(dest.set(local)));
    }

    /** Velocity of the body's material at a world point, in blocks per second. */
    public Optional<Vector3d> velocityAt(Level level, BodyId bodyId, Vector3dc worldPoint, Vector3d dest) {
        return view(level, bodyId).map(view -> dest.set(worldPoint).sub(view.positionWorld())
            .set(new Vector3d(view.omega()).cross(dest)).add(view.velocity()));
    }

    private static Optional<PhysicsBodyView> view(Level level, BodyId bodyId) {
        return level.dimension().equals(bodyId.dimension()) ? SynaxisPhysics.body(bodyId) : Optional.empty();
    }
}
