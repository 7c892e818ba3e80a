/*
 * Keeps a static, priority-ordered registry of targeting handlers and, once hooked to the NeoForge
 * event bus, passes each targeting event through them. Registration is synchronized and rejects
 * out-of-range priorities and duplicate ids. It then rebuilds an immutable sorted snapshot, which
 * dispatch walks until a handler takes the event or throws.
 */
package com.brabefen.taov.core.targetingactivity;

import com.brabefen.taov.core.TaovCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;

public final class TargetingActivityHandlers {
    private static final Map<ResourceLocation, Entry> ENTRIES = new LinkedHashMap<>();
    private static List<Entry> ordered = List.of();
    private static boolean listening;

    private TargetingActivityHandlers() {
    }

    /**
     * The listening flag makes repeated calls add the bus listener only once.
     */
    public static synchronized void registerEventListener() {
        if (listening) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(TargetingActivityHandlers::dispatch);
        listening = true;
    }

    public static synchronized void register(
            @NotNull ResourceLocation id,
            int priority,
            @NotNull TargetingActivityHandler handler
    ) {
        // Allowed priorities run from -1,000,000 to 1,000,000 inclusive.
        if (priority < -1_000_000 || priority > 1_000_000) {
            throw new IllegalArgumentException("Targeting activity priority is out of range: " + priority);
        }
        Entry entry = new Entry(id, priority, handler);
        if (ENTRIES.putIfAbsent(id, entry) != null) {
            throw new IllegalStateException("Duplicate targeting activity handler: " + id);
        }
        ArrayList<Entry> sorted = new ArrayList<>(ENTRIES.values());
        // The highest priority runs first, and ties are broken by id string. For example, 10 runs
        // before 0, and at equal priority a:x runs before b:y.
        sorted.sort(Comparator
                .comparingInt(Entry::priority).reversed()
                .thenComparing(value -> value.id().toString()));
        ordered = List.copyOf(sorted);
    }

    public static boolean dispatch(@NotNull TargetingActivityEvent event) {
        for (Entry entry : ordered) {
            try {
                if (entry.handler().handle(event) == TargetingActivityHandler.Result.TAKEN) {
                    return true;
                }
            } catch (RuntimeException exception) {
                TaovCore.LOGGER.error(
                        "Targeting activity handler {} failed",
                        entry.id(),
                        exception
                );
                return true;
            }
        }
        // Returned when every handler passed or none are registered. When called as the bus
        // listener, this value is discarded.
        return false;
    }

    private record Entry(
            @NotNull ResourceLocation id,
            int priority,
            @NotNull TargetingActivityHandler handler
    ) {
    }
}
