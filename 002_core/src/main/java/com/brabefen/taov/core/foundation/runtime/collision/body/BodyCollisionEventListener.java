package com.brabefen.taov.core.foundation.runtime.collision.body;

/**
 * Consumer for body collision event batches.
 *
 * A batch without entries is not emitted.
 */
@FunctionalInterface
public interface BodyCollisionEventListener {
    /**
     * Called once per drained batch. The context always holds at least one event.
     */
    void onBodyCollisionEvents(BodyCollisionEventContext context);
}
