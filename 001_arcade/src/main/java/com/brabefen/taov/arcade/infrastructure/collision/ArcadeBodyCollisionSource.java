/*
 * Fans each batch of body collisions out as individual bus events, posting a
 * BodyToWorldCollisionEvent or a BodyToBodyCollisionEvent according to the type of the second
 * endpoint, each carrying the shared batch context.
 */
package com.brabefen.taov.arcade.infrastructure.collision;

import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEndpoint;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEvent;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEventContext;
import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEvents;

import net.neoforged.neoforge.common.NeoForge;

public final class ArcadeBodyCollisionSource {
    private static boolean registered;

    private ArcadeBodyCollisionSource() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        // The flag is set only after the callback is registered, so if registration throws, a
        // later call tries again.
        BodyCollisionEvents.register(ArcadeBodyCollisionSource::onBodyCollisionEvents);
        registered = true;
    }

    private static void onBodyCollisionEvents(BodyCollisionEventContext context) {
        for (BodyCollisionEvent collision : context.events()) {
            // World is tested first; an endpoint that is neither World nor Body posts nothing.
            if (collision.second() instanceof BodyCollisionEndpoint.World world) {
                NeoForge.EVENT_BUS.post(new BodyToWorldCollisionEvent(context, collision, world));
                continue;
            }
            if (collision.second() instanceof BodyCollisionEndpoint.Body body) {
                NeoForge.EVENT_BUS.post(new BodyToBodyCollisionEvent(context, collision, body));
            }
        }
    }
}
