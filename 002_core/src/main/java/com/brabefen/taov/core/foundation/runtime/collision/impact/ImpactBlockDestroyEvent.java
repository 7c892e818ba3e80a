/*
 * Carries the tick's impact context and the single impact whose block is about to be removed;
 * cancelling it makes ImpactDestructionService skip that block and leave it standing.
 */
package com.brabefen.taov.core.foundation.runtime.collision.impact;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Cancellable game-thread hook posted immediately before Taov destroys a voxel.
 */
public final class ImpactBlockDestroyEvent extends Event implements ICancellableEvent {
    private final ImpactEventContext context;
    private final ImpactEvent impact;

    public ImpactBlockDestroyEvent(ImpactEventContext context, ImpactEvent impact) {
        this.context = context;
        this.impact = impact;
    }

    public ImpactEventContext context() {
        return context;
    }

    public ImpactEvent impact() {
        return impact;
    }
}
