/*
 * Bus event for one collision of a body against the world, holding the batch context, the raw
 * collision and the world endpoint already narrowed from the collision's second endpoint.
 */
package com.brabefen.taov.arcade.infrastructure.collision;

import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEndpoint;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEvent;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEventContext;

import java.util.Objects;

import net.neoforged.bus.api.Event;

public final class BodyToWorldCollisionEvent extends Event {
    private final BodyCollisionEventContext context;
    private final BodyCollisionEvent collision;
    private final BodyCollisionEndpoint.World world;

    /**
     * Package-private, so only this package creates it; each null argument throws
     * NullPointerException with the argument's name.
     */
    BodyToWorldCollisionEvent(
            BodyCollisionEventContext context,
            BodyCollisionEvent collision,
            BodyCollisionEndpoint.World world
    ) {
        this.context = Objects.requireNonNull(context, "context");
        this.collision = Objects.requireNonNull(collision, "collision");
        this.world = Objects.requireNonNull(world, "world");
    }

    public BodyCollisionEventContext context() {
        return context;
    }

    public BodyCollisionEvent collision() {
        return collision;
    }

    /**
     * The colliding body is always the collision's first endpoint.
     */
    public BodyCollisionEndpoint.Body body() {
        return collision.first();
    }

    public BodyCollisionEndpoint.World world() {
        return world;
    }
}
