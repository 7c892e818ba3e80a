package com.brabefen.taov.core.foundation.runtime.collision.body;

import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/**
 * A batch of body collisions drained from the native collision channel.
 *
 * The event list is copied at construction time.
 */
public record BodyCollisionEventContext(
        ServerLevel level,
        long gameTime,
        List<BodyCollisionEvent> events
) {
    public BodyCollisionEventContext {
        Objects.requireNonNull(level, "level");
        // List.copyOf throws on a null list or null elements and yields an unmodifiable list.
        events = List.copyOf(events);
    }
}
