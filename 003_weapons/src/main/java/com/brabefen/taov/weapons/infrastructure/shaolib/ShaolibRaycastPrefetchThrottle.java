/*
 * Throttles chunk prefetch requests from raycasts, with one queue per server level. enqueue adds
 * chunk positions to an insertion-ordered pending set, skipping chunks sent within the cooldown
 * and stopping at the pending cap. flush, effective at most once per game tick, sends the oldest
 * positions as one request to the level's Shaolib cache view. Queues live in a WeakHashMap keyed
 * by level.
 */
package com.brabefen.taov.weapons.infrastructure.shaolib;

import com.brabefen.shaolib.api.cache.ChunkPrefetchRequest;
import com.brabefen.shaolib.api.cache.ShaolibCache;
import com.brabefen.shaolib.api.raycast.RaycastTraceChunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public final class ShaolibRaycastPrefetchThrottle {
    /**
     * Batch size per flush.
     */
    private static final int MAX_CHUNKS_PER_TICK = 16;
    /**
     * A chunk sent in a batch is not queued again until this many ticks have passed.
     */
    private static final int REQUEST_COOLDOWN_TICKS = 40;
    /**
     * Once pending reaches this size, enqueue stops taking chunks.
     */
    private static final int MAX_PENDING_CHUNKS = 512;
    private static final WeakHashMap<ServerLevel, LevelQueue> QUEUES = new WeakHashMap<>();

    private ShaolibRaycastPrefetchThrottle() {
    }

    public static void enqueue(@NotNull ServerLevel level, @NotNull Collection<RaycastTraceChunk> chunks) {
        // Returns before creating a queue for the level.
        if (chunks.isEmpty()) {
            return;
        }
        queue(level).enqueue(level.getGameTime(), chunks);
    }

    public static void flush(@NotNull ServerLevel level) {
        queue(level).flush(level);
    }

    /**
     * The lock covers only the map lookup and creation, not the queue's own state.
     */
    private static synchronized @NotNull LevelQueue queue(@NotNull ServerLevel level) {
        return QUEUES.computeIfAbsent(level, ignored -> new LevelQueue());
    }

    private static final class LevelQueue {
        /**
         * A set, so a chunk queued twice before a flush is sent once; insertion order makes flush
         * take the oldest first.
         */
        private final LinkedHashSet<ChunkPrefetchRequest.ChunkPos> pending = new LinkedHashSet<>();
        /**
         * Tick at which each position was last sent in a batch; written by flush, not by enqueue.
         */
        private final Map<ChunkPrefetchRequest.ChunkPos, Long> lastRequested = new HashMap<>();
        private long lastFlushTick = Long.MIN_VALUE;

        private void enqueue(long tick, @NotNull Collection<RaycastTraceChunk> chunks) {
            for (RaycastTraceChunk chunk : chunks) {
                final ChunkPrefetchRequest.ChunkPos pos = new ChunkPrefetchRequest.ChunkPos(chunk.chunkX(), chunk.chunkZ());
                final long last = lastRequested.getOrDefault(pos, Long.MIN_VALUE);
                // Long.MIN_VALUE marks a chunk never sent and is checked first, so the subtraction
                // is never done with it. Example: a chunk sent at tick 100 is skipped at tick 139
                // (39 < 40) and accepted at tick 140.
                if (last != Long.MIN_VALUE && tick - last < REQUEST_COOLDOWN_TICKS) {
                    continue;
                }
                // Breaks rather than continues, so the remaining chunks in this call are dropped
                // once the set is full.
                if (pending.size() >= MAX_PENDING_CHUNKS) {
                    break;
                }
                pending.add(pos);
            }
        }

        private void flush(@NotNull ServerLevel level) {
            final long tick = level.getGameTime();
            // A second flush in the same game tick does nothing.
            if (lastFlushTick == tick || pending.isEmpty()) {
                return;
            }
            lastFlushTick = tick;

            final ArrayList<ChunkPrefetchRequest.ChunkPos> batch = new ArrayList<>(MAX_CHUNKS_PER_TICK);
            // Example: with 40 pending, three flushes on successive ticks send 16, 16 and 8.
            while (!pending.isEmpty() && batch.size() < MAX_CHUNKS_PER_TICK) {
                final ChunkPrefetchRequest.ChunkPos pos = pending.iterator().next();
                pending.remove(pos);
                lastRequested.put(pos, tick);
                batch.add(pos);
            }
            if (batch.isEmpty()) {
                return;
            }
            // If the level has no cache view, the batch is dropped, but its positions were already
            // removed and still count toward the cooldown.
            ShaolibCache.view(level).ifPresent(view -> view.prefetch(new ChunkPrefetchRequest(List.copyOf(batch))));
        }
    }
}
