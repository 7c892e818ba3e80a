// Stand-in for Shaolib's ShaolibCache: a per-level block cache view; prefetch records the requested chunks.
package com.brabefen.shaolib.api.cache;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class ShaolibCache {
    private static final Map<ServerLevel, View> VIEWS = new WeakHashMap<>();

    private ShaolibCache() {
    }

    public static synchronized Optional<View> view(ServerLevel level) {
        return Optional.of(VIEWS.computeIfAbsent(level, ignored -> new View()));
    }

    public static final class View {
        private final Set<ChunkPrefetchRequest.ChunkPos> requested = new LinkedHashSet<>();

        public synchronized void prefetch(ChunkPrefetchRequest request) {
            requested.addAll(request.chunks());
        }

        /** True once the chunk was asked for; the cache then answers for it. */
        public synchronized boolean contains(int chunkX, int chunkZ) {
            return requested.contains(new ChunkPrefetchRequest.ChunkPos(chunkX, chunkZ));
        }
    }
}
