/*
 * Bus event for one collision between two bodies, holding the batch context, the raw collision and
 * the second endpoint already narrowed to a body, so listeners need no type check.
 */
package com.brabefen.taov.arcade.infrastructure.collision;

import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEndpoint;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEvent;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEventContext;

import java.util.Objects;

import net.neoforged.bus.api.Event;

public final class BodyToBodyCollisionEvent extends Event {
    private final BodyCollisionEventContext context;
    private final BodyCollisionEvent collision;
    private final BodyCollisionEndpoint.Body otherBody;

    /**
     * Package-private, so only code in this package creates it; a null argument throws
     * NullPointerException carrying that argument's name.
     */
    BodyToBodyCollisionEvent(
            BodyCollisionEventContext context,
            BodyCollisionEvent collision,
            BodyCollisionEndpoint.Body otherBody
    ) {
        this.context = Objects.requireNonNull(context, "context");
        this.collision = Objects.requireNonNull(collision, "collision");
        this.otherBody = Objects.requireNonNull(otherBody, "otherBody");
    }

    public BodyCollisionEventContext context() {
        return context;
    }

    public BodyCollisionEvent collision() {
        return collision;
    }

    public BodyCollisionEndpoint.Body firstBody() {
        return collision.first();
    }

    /**
     * Comes from the narrowed endpoint passed to the constructor, not from collision.second().
     */
    public BodyCollisionEndpoint.Body secondBody() {
        return otherBody;
    }
}
