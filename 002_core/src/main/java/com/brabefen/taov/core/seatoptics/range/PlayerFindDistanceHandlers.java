/*
 * Holds a static, priority-ordered registry of rangefinder handlers and runs them in turn for each
 * request. Registration is synchronized: it validates the priority, rejects duplicate ids and
 * rebuilds an immutable sorted snapshot. Dispatch reads that snapshot without locking and stops at
 * the first handler that resolves, completes the responder or throws.
 */
package com.brabefen.taov.core.seatoptics.range;

import com.brabefen.taov.core.TaovCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class PlayerFindDistanceHandlers {
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();
    /**
     * This list is replaced whole on each registration and never mutated, so a dispatch already
     * running keeps iterating the list it started with.
     */
    private static List<Entry> ordered = List.of();

    private PlayerFindDistanceHandlers() {
    }

    public static synchronized void register(
            @NotNull ResourceLocation id,
            int priority,
            @NotNull PlayerFindDistanceHandler handler
    ) {
        // Allowed priorities run from -1,000,000 to 1,000,000 inclusive.
        if (priority < -1_000_000 || priority > 1_000_000) {
            throw new IllegalArgumentException("Rangefinder priority is out of range: " + priority);
        }
        Entry entry = new Entry(id, priority, handler);
        if (ENTRIES.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate rangefinder handler: " + id);
        }
        ArrayList<Entry> sorted = new ArrayList<>(ENTRIES.values());
        // Higher priority runs first, and equal priorities fall back to id string order. For
        // example, ids a(5), b(5) and c(0) run as a, b, c.
        sorted.sort(Comparator
                .comparingInt(Entry::priority).reversed()
                .thenComparing(value -> value.id().toString()));
        ordered = List.copyOf(sorted);
    }

    public static boolean dispatch(
            @NotNull PlayerFindDistanceRequest request,
            @NotNull PlayerFindDistanceResponder responder
    ) {
        for (Entry entry : ordered) {
            try {
                PlayerFindDistanceHandler.Result result = entry.handler().handle(request, responder);
                // A handler that answers through the responder but returns PASS still ends the
                // dispatch, because completed() is checked too.
                if (result == PlayerFindDistanceHandler.Result.RESOLVED || responder.completed()) {
                    return true;
                }
            } catch (RuntimeException exception) {
                TaovCore.LOGGER.error(
                        "Seat optics rangefinder handler {} failed",
                        entry.id(),
                        exception
                );
                return true;
            }
        }
        // False means every handler passed without any response, which includes the case where
        // none are registered.
        return false;
    }

    private record Entry(
            @NotNull ResourceLocation id,
            int priority,
            @NotNull PlayerFindDistanceHandler handler
    ) {
    }
}
