package com.brabefen.taov.core.foundation.runtime.collision.impact;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Ordered native impact events drained from one dimension during one game tick.
 */
public record ImpactEventContext(ServerLevel level, long gameTime, List<ImpactEvent> events) {
    public ImpactEventContext {
        // Makes an immutable copy; List.copyOf rejects a null list and null elements.
        events = List.copyOf(events);
    }
}
