/*
 * Keeps a list of impact listeners. Each call to process drains one level's native impact queue
 * and hands the same immutable context to every listener, in registration order. The same listener
 * may be registered more than once and then receives the batch once per registration. An empty
 * drain publishes nothing.
 */
package com.brabefen.taov.core.foundation.runtime.collision.impact;

import com.brabefen.taov.core.TaovCore;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

/**
 * Server-side registry for event-driven responses to native Rapier impacts.
 */
public final class ImpactEvents {
    /**
     * Copy-on-write lets register or unregister run during a dispatch without disturbing the
     * iteration already in progress.
     */
    private static final CopyOnWriteArrayList<ImpactEventListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ImpactEvents() {}

    /**
     * Registers one listener.
     */
    public static void register(ImpactEventListener listener) {
        LISTENERS.add(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * Removes one previously registered listener.
     */
    public static boolean unregister(ImpactEventListener listener) {
        return LISTENERS.remove(listener);
    }

    /**
     * Drains {@code level} and publishes a snapshot when events are present.
     */
    public static void process(ServerLevel level) {
        List<ImpactEvent> events = SableRapierImpactNative.drain(level);
        if (events.isEmpty()) {
            return;
        }
        ImpactEventContext context = new ImpactEventContext(level, level.getGameTime(), events);
        for (ImpactEventListener listener : LISTENERS) {
            try {
                listener.onImpactEvents(context);
            } catch (RuntimeException exception) {
                TaovCore.LOGGER.error("Taov impact event listener failed: {}", listener, exception);
            }
        }
    }
}
