/*
 * Reads terrain colors from the minimap mod's loaded chunk grid. snapshot walks from the session
 * through the processor and writer down to the grid, returning empty if any step is null. It
 * indexes each non-null chunk that reports content into a fresh map, keyed by packed coordinates.
 * The returned Cache looks colors up in that map; each chunk covers 64 by 64 blocks as a 4 by 4
 * grid of 16-block tiles. Any runtime or linkage error gives empty.
 */
package com.brabefen.taov.core.foundation.client.minimap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.jetbrains.annotations.NotNull;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.region.MinimapChunk;
import xaero.common.minimap.region.MinimapTile;
import xaero.common.minimap.write.MinimapWriter;

public final class XaeroMinimapTerrainMapSource {
    private static final int TILE_SIZE = 16;
    private static final int CHUNK_GROUP_SIZE = TILE_SIZE * 4;
    /**
     * A tile color equal to this opaque value is reported as no color.
     */
    private static final int EMPTY_COLOR = 0xFF20272B;

    private XaeroMinimapTerrainMapSource() {

    }

    @NotNull
    public static Optional<TerrainMapColorCache> snapshot() {
        try {
            XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
            if (session == null) {
                return Optional.empty();
            }

            MinimapProcessor processor = session.getMinimapProcessor();
            if (processor == null) {
                return Optional.empty();
            }

            MinimapWriter writer = processor.getMinimapWriter();
            if (writer == null) {
                return Optional.empty();
            }

            MinimapChunk[][] loaded = writer.getLoadedBlocks();
            if (loaded == null) {
                return Optional.empty();
            }

            Map<Long, MinimapChunk> chunks = new HashMap<>();
            for (MinimapChunk[] row : loaded) {
                if (row == null) {
                    continue;
                }

                for (MinimapChunk chunk : row) {
                    if (chunk != null && chunk.isHasSomething()) {
                        chunks.put(XaeroMinimapTerrainMapSource.chunkKey(chunk.getX(), chunk.getZ()), chunk);
                    }
                }
            }

            // An empty map gives empty rather than a cache that never answers, so
            // ClientTerrainMapSources leaves this source out.
            return chunks.isEmpty() ? Optional.empty() : Optional.of(new Cache(chunks));
        } catch (RuntimeException | LinkageError ignored) {
            // Xaero integration is optional and runtime API details can change between versions.
            return Optional.empty();
        }
    }

    private record Cache(Map<Long, MinimapChunk> chunks) implements TerrainMapColorCache {
        @Override
        public @NotNull OptionalInt colorAt(int worldX, int worldZ) {
            // For example, worldX -1 gives groupX -1, localX 63, tileX 3 and pixelX 15. floorDiv
            // and floorMod keep negative coordinates inside their own chunk.
            int groupX = Math.floorDiv(worldX, CHUNK_GROUP_SIZE);
            int groupZ = Math.floorDiv(worldZ, CHUNK_GROUP_SIZE);
            MinimapChunk chunk = chunks.get(chunkKey(groupX, groupZ));
            if (chunk == null) {
                return OptionalInt.empty();
            }

            int localX = Math.floorMod(worldX, CHUNK_GROUP_SIZE);
            int localZ = Math.floorMod(worldZ, CHUNK_GROUP_SIZE);
            int tileX = localX / TILE_SIZE;
            int tileZ = localZ / TILE_SIZE;
            int pixelX = localX % TILE_SIZE;
            int pixelZ = localZ % TILE_SIZE;
            return tileColor(chunk, tileX, tileZ, pixelX, pixelZ);
        }

        /**
         * A missing tile, a tile without terrain, or any runtime or linkage error while reading it
         * all give empty.
         */
        private static @NotNull OptionalInt tileColor(@NotNull MinimapChunk chunk, int tileX, int tileZ, int pixelX, int pixelZ) {
            try {
                MinimapTile tile = chunk.getTile(tileX, tileZ);
                if (tile == null || !tile.hasTerrain()) {
                    return OptionalInt.empty();
                }

                // Channels are read from layer 0 and clamped to 0..255 before packing, so an
                // out-of-range value cannot spill into a neighbouring channel of the opaque ARGB
                // result.
                int red = clampColor(tile.getRed(0, pixelX, pixelZ));
                int green = clampColor(tile.getGreen(0, pixelX, pixelZ));
                int blue = clampColor(tile.getBlue(0, pixelX, pixelZ));
                int color = 0xFF000000 | red << 16 | green << 8 | blue;
                return color == EMPTY_COLOR ? OptionalInt.empty() : OptionalInt.of(color);
            } catch (RuntimeException | LinkageError ignored) {
                return OptionalInt.empty();
            }
        }
    }

    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * x fills the high 32 bits and z the low 32 bits, with z masked to drop sign extension. For
     * example, x 1 and z -1 give 0x00000001FFFFFFFF; without the mask, a negative z would
     * overwrite x's bits.
     */
    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
