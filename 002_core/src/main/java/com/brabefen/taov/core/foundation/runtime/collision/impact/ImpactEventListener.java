package com.brabefen.taov.core.foundation.runtime.collision.impact;

/**
 * Receives all native impact events captured during one server tick and dimension.
 */
@FunctionalInterface
public interface ImpactEventListener {
    /**
     * A thrown RuntimeException is logged, and later listeners still run.
     */
    void onImpactEvents(ImpactEventContext context);
}
