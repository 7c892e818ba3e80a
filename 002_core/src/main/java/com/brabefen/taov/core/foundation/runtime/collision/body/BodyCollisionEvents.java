/*
 * Drains collision samples from the native channel once per process call and maps each sample's
 * runtime IDs to sub-levels to build endpoints. It then hands the surviving events to the
 * listeners as one batch. Registration, removal and threshold changes run under the class lock and
 * push state to the native side. process runs without the lock and reads the listener list as a
 * snapshot.
 */
package com.brabefen.taov.core.foundation.runtime.collision.body;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.TaovCore;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntFunction;

import net.minecraft.server.level.ServerLevel;

/**
 * Server-side body collision event dispatcher.
 *
 * The native collision channel is enabled only while at least one listener is
 * registered.
 */
public final class BodyCollisionEvents {
    public static final double DEFAULT_MINIMUM_CLOSING_SPEED = 0.1D;

    /**
     * Copy-on-write lets process iterate without locking; a listener added during dispatch first
     * sees the next batch.
     */
    private static final CopyOnWriteArrayList<BodyCollisionEventListener> LISTENERS =
            new CopyOnWriteArrayList<>();

    /**
     * Kept even while no listener exists, so it can be pushed when the channel is next enabled.
     */
    private static volatile double minimumClosingSpeed = DEFAULT_MINIMUM_CLOSING_SPEED;

    private BodyCollisionEvents() {
    }

    public static synchronized void register(BodyCollisionEventListener listener) {
        Objects.requireNonNull(listener, "listener");
        // A listener already present is ignored, so a repeated register neither duplicates
        // delivery nor re-enables the channel.
        if (!LISTENERS.addIfAbsent(listener)) {
            return;
        }
        // Only the first listener turns the channel on, and the threshold is pushed before
        // enabling so the earliest drained samples are already filtered by it.
        if (LISTENERS.size() == 1) {
            SableRapierBodyCollisionNative.setMinimumClosingSpeed(minimumClosingSpeed);
            SableRapierBodyCollisionNative.setEnabled(true);
        }
    }

    /**
     * A null or unknown listener just returns false; the channel is switched off only when the
     * last listener leaves.
     */
    public static synchronized boolean unregister(BodyCollisionEventListener listener) {
        boolean removed = LISTENERS.remove(listener);
        if (removed && LISTENERS.isEmpty()) {
            SableRapierBodyCollisionNative.setEnabled(false);
        }
        return removed;
    }

    public static double minimumClosingSpeed() {
        return minimumClosingSpeed;
    }

    public static synchronized void setMinimumClosingSpeed(double value) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException(
                    "minimum closing speed must be finite and non-negative"
            );
        }
        minimumClosingSpeed = value;
        // With no listeners the value is only stored. For example, setting 0.5 and then
        // registering a listener sends 0.5 before the channel is enabled.
        if (!LISTENERS.isEmpty()) {
            SableRapierBodyCollisionNative.setMinimumClosingSpeed(value);
        }
    }

    public static void process(
            ServerLevel level,
            IntFunction<ServerSubLevel> bodyResolver
    ) {
        // Avoids any native call while the channel is off.
        if (LISTENERS.isEmpty()) {
            return;
        }
        List<NativeBodyCollisionEvent> nativeEvents =
                SableRapierBodyCollisionNative.drain(level);
        if (nativeEvents.isEmpty()) {
            return;
        }

        List<BodyCollisionEvent> events = new ArrayList<>(nativeEvents.size());
        for (NativeBodyCollisionEvent nativeEvent : nativeEvents) {
            // Samples whose bodies no longer resolve are dropped instead of failing the whole
            // batch.
            BodyCollisionEvent event = resolve(level, bodyResolver, nativeEvent);
            if (event != null) {
                events.add(event);
            }
        }
        if (events.isEmpty()) {
            return;
        }

        BodyCollisionEventContext context = new BodyCollisionEventContext(
                level,
                level.getGameTime(),
                events
        );
        // A listener that throws is logged, and the remaining listeners still receive the same
        // context.
        for (BodyCollisionEventListener listener : LISTENERS) {
            try {
                listener.onBodyCollisionEvents(context);
            } catch (RuntimeException exception) {
                TaovCore.LOGGER.error(
                        "Taov body collision event listener failed: {}",
                        listener,
                        exception
                );
            }
        }
    }

    /**
     * Returns null when the first runtime ID maps to no sub-level, when a body endpoint's second
     * ID maps to none, or when the kind is neither 0 (world) nor 1 (body). Body identity pairs the
     * level's dimension with the sub-level's unique ID.
     */
    private static BodyCollisionEvent resolve(
            ServerLevel level,
            IntFunction<ServerSubLevel> bodyResolver,
            NativeBodyCollisionEvent nativeEvent
    ) {
        ServerSubLevel firstSubLevel = bodyResolver.apply(nativeEvent.firstBodyRuntimeId());
        if (firstSubLevel == null) {
            return null;
        }
        BodyCollisionEndpoint.Body first = new BodyCollisionEndpoint.Body(
                new BodyId(level.dimension(), firstSubLevel.getUniqueId()),
                nativeEvent.firstBodyRuntimeId()
        );

        BodyCollisionEndpoint second;
        if (nativeEvent.endpointKind() == NativeBodyCollisionEvent.ENDPOINT_WORLD) {
            second = new BodyCollisionEndpoint.World(nativeEvent.worldBlock());
        } else if (nativeEvent.endpointKind() == NativeBodyCollisionEvent.ENDPOINT_BODY) {
            ServerSubLevel secondSubLevel = bodyResolver.apply(nativeEvent.secondBodyRuntimeId());
            if (secondSubLevel == null) {
                return null;
            }
            second = new BodyCollisionEndpoint.Body(
                    new BodyId(level.dimension(), secondSubLevel.getUniqueId()),
                    nativeEvent.secondBodyRuntimeId()
            );
        } else {
            TaovCore.LOGGER.warn(
                    "Ignoring body collision event with unknown endpoint kind {}",
                    nativeEvent.endpointKind()
            );
            return null;
        }

        // The event constructor rejects negative or non-finite closing speed and impulse. That
        // exception is not caught here and leaves process before any listener runs.
        return new BodyCollisionEvent(
                first,
                second,
                nativeEvent.pointWorld(),
                nativeEvent.normalWorld(),
                nativeEvent.relativeVelocityWorld(),
                nativeEvent.normalClosingSpeed(),
                nativeEvent.normalImpulse()
        );
    }
}
