package com.brabefen.taov.core.foundation.runtime.collision.body;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Collision sample reported by the native collision channel.
 *
 * The first endpoint is always a Body. The second endpoint is either another
 * Body or the Minecraft world. Vector fields are defensively copied.
 */
public record BodyCollisionEvent(
        BodyCollisionEndpoint.Body first,
        BodyCollisionEndpoint second,
        Vector3dc pointWorld,
        Vector3dc normalWorld,
        Vector3dc relativeVelocityWorld,
        double normalClosingSpeed,
        double normalImpulse
) {
    public BodyCollisionEvent {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        // Each vector is copied, so later changes to the caller's vectors do not show through.
        pointWorld = new Vector3d(Objects.requireNonNull(pointWorld, "pointWorld"));
        normalWorld = new Vector3d(Objects.requireNonNull(normalWorld, "normalWorld"));
        relativeVelocityWorld = new Vector3d(
                Objects.requireNonNull(relativeVelocityWorld, "relativeVelocityWorld")
        );
        // isFinite rejects NaN and both infinities. 0.0 is the smallest accepted value for both
        // scalars.
        if (!Double.isFinite(normalClosingSpeed) || normalClosingSpeed < 0.0D) {
            throw new IllegalArgumentException("normalClosingSpeed must be finite and non-negative");
        }
        if (!Double.isFinite(normalImpulse) || normalImpulse < 0.0D) {
            throw new IllegalArgumentException("normalImpulse must be finite and non-negative");
        }
    }

    /**
     * The sealed interface permits only Body and World, so exactly one of these two predicates is
     * true.
     */
    public boolean isBodyToWorld() {
        return second instanceof BodyCollisionEndpoint.World;
    }

    public boolean isBodyToBody() {
        return second instanceof BodyCollisionEndpoint.Body;
    }
}
