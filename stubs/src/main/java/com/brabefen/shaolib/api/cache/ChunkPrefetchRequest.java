// Stand-in for Shaolib's ChunkPrefetchRequest: chunk columns to load into the block cache.
package com.brabefen.shaolib.api.cache;

import java.util.List;

public record ChunkPrefetchRequest(List<ChunkPos> chunks) {
    public record ChunkPos(int x, int z) {
    }
}
