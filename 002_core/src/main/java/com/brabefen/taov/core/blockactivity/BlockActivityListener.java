/*
 * Implemented by block entities that name the block activity event types they want and handle
 * matching events.
 */
package com.brabefen.taov.core.blockactivity;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface BlockActivityListener {

    @NotNull Set<Class<? extends BlockActivityEvent>> activityEventTypes();

    void onBlockActivity(@NotNull BlockActivityEvent event);

}
