/*
 * Keeps a shared, size-bounded store of 64×64 terrain color tiles copied out of the Xaero world
 * map, and answers per-block color lookups from it. requestVisibleArea asks the map processor to
 * load regions in rings around a point. It then copies every finished leaf tile and coarser branch
 * texture in range into the store, keyed by world, dimension, multiworld, cave layer, level and
 * tile coordinates. snapshot returns a Cache bound to the current world identity, whose colorAt
 * tries the leaf level first and then levels 1 to 3. Lookups therefore only find colors after some
 * earlier requestVisibleArea call has captured them.
 */
package com.brabefen.taov.core.foundation.client.minimap;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import org.jetbrains.annotations.NotNull;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.region.BranchLeveledRegion;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;
import xaero.map.region.texture.RegionTexture;

public final class XaeroWorldMapTerrainMapSource {
    private static final int BLOCKS_PER_CHUNK = 16;
    /**
     * A tile chunk is 4×4 chunks, so 64 blocks per side, which matches the 64-pixel texture at one
     * pixel per block on level 0.
     */
    private static final int TILE_CHUNK_SIDE = 4;
    private static final int TEXTURE_SIDE = 64;
    private static final int BYTES_PER_PIXEL = 4;
    private static final int COLOR_COUNT = TEXTURE_SIDE * TEXTURE_SIDE;
    private static final int REGION_SIDE_BLOCKS = 512;
    /**
     * Each level above 0 doubles the blocks per pixel, so a level 3 texture spans 512 blocks at 8
     * blocks per pixel.
     */
    private static final int MAX_TEXTURE_LEVEL = 3;
    private static final int MAX_REQUESTED_REGIONS = 64;
    /**
     * Capture and preload reach one full region beyond the requested radius.
     */
    private static final int CAPTURE_PADDING_BLOCKS = REGION_SIDE_BLOCKS;
    private static final int MAX_CAPTURED_CHUNKS = 4096;
    private static final int MAX_CAPTURE_ATTEMPTS_PER_REQUEST = MAX_CAPTURED_CHUNKS;
    /**
     * 4096 * 9 / 10 rounds down to 3686; a texture with fewer non-zero pixels than that is not
     * stored.
     */
    private static final int MIN_CAPTURED_PIXELS = (COLOR_COUNT * 9) / 10;
    private static final int[] EMPTY_COLORS = new int[0];
    /**
     * Access-ordered LinkedHashMap acting as an LRU: once it holds more than 4096 entries, the
     * least recently accessed one is dropped. Reads through getOrDefault refresh an entry's
     * position, but containsKey does not. Every use locks the map itself because capture and
     * lookup may run on different threads.
     */
    private static final Map<ChunkKey, int[]> CAPTURED_CHUNKS = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ChunkKey, int[]> eldest) {
            return size() > MAX_CAPTURED_CHUNKS;
        }
    };

    private XaeroWorldMapTerrainMapSource() {
    }

    @NotNull
    public static Optional<TerrainMapColorCache> snapshot() {
        try {
            WorldMapSession session = WorldMapSession.getCurrentSession();
            if (session == null || !session.isUsable()) {
                return Optional.empty();
            }

            MapProcessor processor = session.getMapProcessor();
            if (processor == null || !processor.isMapWorldUsable()) {
                return Optional.empty();
            }

            String worldId = processor.getCurrentWorldId();
            String dimId = processor.getCurrentDimId();
            String multiworldId = processor.getCurrentMWId();
            if (worldId == null || dimId == null || multiworldId == null) {
                return Optional.empty();
            }

            return Optional.of(new Cache(processor.getCurrentCaveLayer(), worldId, dimId, multiworldId));
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    public static void requestVisibleArea(int centerX, int centerZ, int radiusBlocks) {
        try {
            WorldMapSession session = WorldMapSession.getCurrentSession();
            if (session == null || !session.isUsable()) {
                return;
            }

            MapProcessor processor = session.getMapProcessor();
            if (processor == null || !processor.isMapWorldUsable()) {
                return;
            }

            String worldId = processor.getCurrentWorldId();
            String dimId = processor.getCurrentDimId();
            String multiworldId = processor.getCurrentMWId();
            if (worldId == null || dimId == null || multiworldId == null) {
                return;
            }

            // Radius is clamped to at least 1 and padded by 512. For example, center (100, -50)
            // with radius 200 gives preloadRadius 712, so regions run from X -2 to 1 and from Z -2
            // to 1.
            int radius = Math.max(1, radiusBlocks);
            int preloadRadius = radius + CAPTURE_PADDING_BLOCKS;
            int minRegionX = Math.floorDiv(centerX - preloadRadius, REGION_SIDE_BLOCKS);
            int maxRegionX = Math.floorDiv(centerX + preloadRadius, REGION_SIDE_BLOCKS);
            int minRegionZ = Math.floorDiv(centerZ - preloadRadius, REGION_SIDE_BLOCKS);
            int maxRegionZ = Math.floorDiv(centerZ + preloadRadius, REGION_SIDE_BLOCKS);

            int centerRegionX = Math.floorDiv(centerX, REGION_SIDE_BLOCKS);
            int centerRegionZ = Math.floorDiv(centerZ, REGION_SIDE_BLOCKS);
            // Chebyshev ring count needed to cover the box; in the example, center region (0, -1)
            // gives max(max(2, 1), max(1, 2)) = 2.
            int maxRegionDistance = Math.max(
                    Math.max(Math.abs(centerRegionX - minRegionX), Math.abs(centerRegionX - maxRegionX)),
                    Math.max(Math.abs(centerRegionZ - minRegionZ), Math.abs(centerRegionZ - maxRegionZ))
            );
            int caveLayer = processor.getCurrentCaveLayer();
            int requested = 0;
            // Only the first region that actually gets a load request is marked next-to-load.
            // Since rings go outward, this is the nearest one needing a load.
            boolean nextToLoadMarked = false;

            // The processor's render pause lock is held for the whole request-and-capture pass,
            // including both capture methods.
            synchronized (processor.renderThreadPauseSync) {
                // Visit regions in square rings moving outward from the center.
                regionRings: for (int distance = 0; distance <= maxRegionDistance; distance++) {
                    for (int regionX = centerRegionX - distance; regionX <= centerRegionX + distance; regionX++) {
                        for (int regionZ = centerRegionZ - distance; regionZ <= centerRegionZ + distance; regionZ++) {
                            // Each ring scans its full square and keeps only cells on the
                            // perimeter, so each cell is visited at exactly one distance.
                            if (Math.max(Math.abs(regionX - centerRegionX), Math.abs(regionZ - centerRegionZ)) != distance) {
                                continue;
                            }
                            // The outer rings can extend past the box on the side nearer the
                            // center, so cells outside it are skipped.
                            if (regionX < minRegionX || regionX > maxRegionX || regionZ < minRegionZ || regionZ > maxRegionZ) {
                                continue;
                            }
                            // The counter rises before the check and also counts regions that need
                            // no load. The 65th in-range region ends the whole loop, so at most 64
                            // reach requestRegion.
                            if (requested++ >= MAX_REQUESTED_REGIONS) {
                                break regionRings;
                            }
                            if (requestRegion(processor, caveLayer, regionX, regionZ, !nextToLoadMarked)) {
                                nextToLoadMarked = true;
                            }
                        }
                    }
                }
                // Both captures use the padded radius. The leaf capture runs first with its own
                // attempt budget, and then each branch level runs with its own.
                captureVisibleTileChunks(processor, caveLayer, worldId, dimId, multiworldId, centerX, centerZ, preloadRadius);
                captureVisibleBranchTextures(processor, caveLayer, worldId, dimId, multiworldId, centerX, centerZ, preloadRadius);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Failures here only skip preloading and capturing.
        }
    }

    /**
     * Returns true only when a load was actually requested for the leaf region. The first lookup
     * does not create a region, so region objects are created only for regions the processor
     * reports as existing.
     */
    private static boolean requestRegion(@NotNull MapProcessor processor, int caveLayer, int regionX, int regionZ, boolean markNextToLoad) {
        MapRegion region = processor.getLeafMapRegion(caveLayer, regionX, regionZ, false);
        if (region == null) {
            if (!processor.regionExists(caveLayer, regionX, regionZ)) {
                return false;
            }
            region = processor.getLeafMapRegion(caveLayer, regionX, regionZ, true);
        }
        if (region == null) {
            return false;
        }

        boolean shouldRequest;
        // canRequestReload_unsynced and the load state are read while holding the region's monitor
        // so that they form one consistent check. Load states 0 and 4, or metadata not yet loaded,
        // qualify for a request.
        synchronized (region) {
            shouldRequest = region.canRequestReload_unsynced()
                    && (region.getLoadState() == 0
                    || region.getLoadState() == 4
                    || !region.isMetaLoaded());
        }

        if (shouldRequest) {
            processor.getMapSaveLoad().requestLoad(region, "taov tactical map");
            if (markNextToLoad) {
                processor.getMapSaveLoad().setNextToLoadByViewing((LeveledRegion<?>) region);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs levels 3 down to 1, coarsest first; each level gets its own budget of 4096 capture
     * attempts.
     */
    private static void captureVisibleBranchTextures(@NotNull MapProcessor processor, int caveLayer, @NotNull String worldId,
                                                     @NotNull String dimId, @NotNull String multiworldId, int centerX,
                                                     int centerZ, int radius) {
        for (int level = MAX_TEXTURE_LEVEL; level >= 1; level--) {
            requestAndCaptureBranchLevel(processor, caveLayer, worldId, dimId, multiworldId, centerX, centerZ, radius, level);
        }
    }

    private static void requestAndCaptureBranchLevel(@NotNull MapProcessor processor, int caveLayer, @NotNull String worldId,
                                                     @NotNull String dimId, @NotNull String multiworldId, int centerX,
                                                     int centerZ, int radius, int level) {
        // Level 1 covers 128 blocks per texture, level 2 covers 256 and level 3 covers 512; the
        // same ring walk as for regions is then done in texture units.
        int blocksPerTexture = BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE * (1 << level);
        int minTextureX = Math.floorDiv(centerX - radius, blocksPerTexture);
        int maxTextureX = Math.floorDiv(centerX + radius, blocksPerTexture);
        int minTextureZ = Math.floorDiv(centerZ - radius, blocksPerTexture);
        int maxTextureZ = Math.floorDiv(centerZ + radius, blocksPerTexture);

        int centerTextureX = Math.floorDiv(centerX, blocksPerTexture);
        int centerTextureZ = Math.floorDiv(centerZ, blocksPerTexture);
        int maxTextureDistance = Math.max(
                Math.max(Math.abs(centerTextureX - minTextureX), Math.abs(centerTextureX - maxTextureX)),
                Math.max(Math.abs(centerTextureZ - minTextureZ), Math.abs(centerTextureZ - maxTextureZ))
        );

        int attempts = 0;
        for (int distance = 0; distance <= maxTextureDistance; distance++) {
            for (int textureX = centerTextureX - distance; textureX <= centerTextureX + distance; textureX++) {
                for (int textureZ = centerTextureZ - distance; textureZ <= centerTextureZ + distance; textureZ++) {
                    if (Math.max(Math.abs(textureX - centerTextureX), Math.abs(textureZ - centerTextureZ)) != distance) {
                        continue;
                    }
                    if (textureX < minTextureX || textureX > maxTextureX || textureZ < minTextureZ || textureZ > maxTextureZ) {
                        continue;
                    }
                    ChunkKey key = new ChunkKey(worldId, dimId, multiworldId, caveLayer, level, textureX, textureZ);
                    // Already captured tiles are skipped without using the budget, so only
                    // uncaptured textures count toward the 4096 attempts.
                    if (isCaptured(key)) {
                        continue;
                    }
                    if (attempts++ >= MAX_CAPTURE_ATTEMPTS_PER_REQUEST) {
                        return;
                    }
                    requestAndCaptureBranchTexture(processor, caveLayer, textureX, textureZ, level, key);
                }
            }
        }
    }

    private static void requestAndCaptureBranchTexture(@NotNull MapProcessor processor, int caveLayer, int textureX,
                                                       int textureZ, int level, @NotNull ChunkKey key) {
        // A texture index splits into a region index (floorDiv by 8) and a slot within that region
        // (floorMod by 8). For example, textureX -3 gives region -1, slot 5.
        int regionX = Math.floorDiv(textureX, 8);
        int regionZ = Math.floorDiv(textureZ, 8);
        LeveledRegion<?> region = processor.getLeveledRegion(caveLayer, regionX, regionZ, level);
        if (region == null) {
            return;
        }

        // Branch cache is requested at most once per region here: setting the reload flag first
        // makes later calls fail this check.
        if (region instanceof BranchLeveledRegion branchRegion
                && !branchRegion.isLoaded()
                && !branchRegion.reloadHasBeenRequested()
                && !branchRegion.recacheHasBeenRequested()) {
            branchRegion.setReloadHasBeenRequested(true, "taov tactical map");
            processor.getMapSaveLoad().requestBranchCache(branchRegion, "taov tactical map", false);
        }

        // Textures are read under the region's monitor. A missing texture stores nothing, so the
        // same key is tried again on a later call.
        synchronized (region) {
            RegionTexture<?> texture = region.hasTextures()
                    ? region.getTexture(Math.floorMod(textureX, 8), Math.floorMod(textureZ, 8))
                    : null;
            if (texture == null) {
                return;
            }
            copyRegionTexture(texture).ifPresent(colors -> rememberColors(key, colors));
        }
    }

    private static void captureVisibleTileChunks(@NotNull MapProcessor processor, int caveLayer, @NotNull String worldId,
                                                 @NotNull String dimId, @NotNull String multiworldId, int centerX,
                                                 int centerZ, int radius) {
        // Level 0 tiles are 64 blocks wide, so block -1 falls in tile chunk -1 and block 64 in
        // tile chunk 1.
        int minTileChunkX = Math.floorDiv(centerX - radius, BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE);
        int maxTileChunkX = Math.floorDiv(centerX + radius, BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE);
        int minTileChunkZ = Math.floorDiv(centerZ - radius, BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE);
        int maxTileChunkZ = Math.floorDiv(centerZ + radius, BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE);
        int centerTileChunkX = Math.floorDiv(centerX, BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE);
        int centerTileChunkZ = Math.floorDiv(centerZ, BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE);

        int maxTileChunkDistance = Math.max(
                Math.max(Math.abs(centerTileChunkX - minTileChunkX), Math.abs(centerTileChunkX - maxTileChunkX)),
                Math.max(Math.abs(centerTileChunkZ - minTileChunkZ), Math.abs(centerTileChunkZ - maxTileChunkZ))
        );
        int attempts = 0;
        for (int distance = 0; distance <= maxTileChunkDistance; distance++) {
            for (int tileChunkX = centerTileChunkX - distance; tileChunkX <= centerTileChunkX + distance; tileChunkX++) {
                for (int tileChunkZ = centerTileChunkZ - distance; tileChunkZ <= centerTileChunkZ + distance; tileChunkZ++) {
                    if (Math.max(Math.abs(tileChunkX - centerTileChunkX), Math.abs(tileChunkZ - centerTileChunkZ)) != distance) {
                        continue;
                    }
                    if (tileChunkX < minTileChunkX || tileChunkX > maxTileChunkX || tileChunkZ < minTileChunkZ || tileChunkZ > maxTileChunkZ) {
                        continue;
                    }
                    // Level 0 keys use tile-chunk coordinates, the same values Cache.colorAtLevel
                    // computes as floorDiv(world, 64).
                    ChunkKey key = new ChunkKey(worldId, dimId, multiworldId, caveLayer, 0, tileChunkX, tileChunkZ);
                    if (isCaptured(key)) {
                        continue;
                    }
                    if (attempts++ >= MAX_CAPTURE_ATTEMPTS_PER_REQUEST) {
                        return;
                    }
                    copyTileChunkColors(processor, caveLayer, tileChunkX, tileChunkZ)
                            .ifPresent(colors -> rememberColors(key, colors));
                }
            }
        }
    }

    @NotNull
    private static Optional<int[]> copyTileChunkColors(@NotNull MapProcessor processor, int caveLayer, int tileChunkX, int tileChunkZ) {
        // Tiles with a load state below 2 are skipped, and nothing is stored for them.
        MapTileChunk tileChunk = processor.getMapChunk(caveLayer, tileChunkX, tileChunkZ);
        if (tileChunk == null || tileChunk.getLoadState() < 2) {
            return Optional.empty();
        }

        MapRegion region = tileChunk.getInRegion();
        if (region == null) {
            return Optional.empty();
        }
        // The leaf texture is copied while holding the owning region's writer pause lock.
        synchronized (region.writerThreadPauseSync) {
            return copyRegionTexture(tileChunk.getLeafTexture());
        }
    }

    /**
     * Holds no colors itself; it only filters the shared capture map by world, dimension,
     * multiworld and cave layer.
     */
    private record Cache(int caveLayer, String worldId, String dimId, String multiworldId)
            implements TerrainMapColorCache {
        @Override
        @NotNull
        public OptionalInt colorAt(int worldX, int worldZ) {
            // Block -1 gives chunk -1 and tile chunk -1; inside that tile, floorMod(-1, 64) = 63
            // selects pixel column 63.
            int chunkX = Math.floorDiv(worldX, BLOCKS_PER_CHUNK);
            int chunkZ = Math.floorDiv(worldZ, BLOCKS_PER_CHUNK);
            int tileChunkX = Math.floorDiv(chunkX, TILE_CHUNK_SIDE);
            int tileChunkZ = Math.floorDiv(chunkZ, TILE_CHUNK_SIDE);

            OptionalInt leafColor = colorAtLevel(worldX, worldZ, 0, tileChunkX, tileChunkZ);
            if (leafColor.isPresent()) {
                return leafColor;
            }

            // Falls back to progressively coarser textures when the leaf tile is absent or its
            // pixel is 0, and returns the first non-zero color found.
            for (int level = 1; level <= MAX_TEXTURE_LEVEL; level++) {
                int blocksPerTexture = BLOCKS_PER_CHUNK * TILE_CHUNK_SIDE * (1 << level);
                int textureX = Math.floorDiv(worldX, blocksPerTexture);
                int textureZ = Math.floorDiv(worldZ, blocksPerTexture);
                OptionalInt color = colorAtLevel(worldX, worldZ, level, textureX, textureZ);
                if (color.isPresent()) {
                    return color;
                }
            }
            return OptionalInt.empty();
        }

        @NotNull
        private OptionalInt colorAtLevel(int worldX, int worldZ, int level, int textureChunkX, int textureChunkZ) {
            ChunkKey key = new ChunkKey(worldId, dimId, multiworldId, caveLayer, level, textureChunkX, textureChunkZ);
            int[] colors = XaeroWorldMapTerrainMapSource.capturedColors(key);
            if (colors.length == 0) {
                return OptionalInt.empty();
            }

            // At level 2 a pixel spans 4 blocks and a texture 256. worldX 300 lands in texture 1,
            // at floorMod(300, 256) / 4 = pixel 11.
            int blocksPerPixel = 1 << level;
            int blocksPerTexture = TEXTURE_SIDE * blocksPerPixel;
            int textureX = Math.floorDiv(Math.floorMod(worldX, blocksPerTexture), blocksPerPixel);
            int textureZ = Math.floorDiv(Math.floorMod(worldZ, blocksPerTexture), blocksPerPixel);
            int color = colors[textureZ * TEXTURE_SIDE + textureX];
            // Zero marks a pixel that was fully zero in the source buffer, so the lookup falls
            // through to the next level.
            return color == 0 ? OptionalInt.empty() : OptionalInt.of(color);
        }
    }

    private static boolean isCaptured(@NotNull ChunkKey key) {
        synchronized (CAPTURED_CHUNKS) {
            return CAPTURED_CHUNKS.containsKey(key);
        }
    }

    private static int @NotNull [] capturedColors(@NotNull ChunkKey key) {
        synchronized (CAPTURED_CHUNKS) {
            // A stored array always has 4096 entries, so a length of 0 can only mean the key is
            // absent.
            return CAPTURED_CHUNKS.getOrDefault(key, EMPTY_COLORS);
        }
    }

    private static void rememberColors(@NotNull ChunkKey key, int @NotNull [] colors) {
        synchronized (CAPTURED_CHUNKS) {
            // The first capture for a key is kept; a newer copy does not replace it while the
            // entry remains cached.
            CAPTURED_CHUNKS.putIfAbsent(key, colors);
        }
    }

    @NotNull
    private static Optional<int[]> copyRegionTexture(RegionTexture<?> texture) {
        if (texture == null) {
            return Optional.empty();
        }

        ByteBuffer buffer = texture.getDirectColorBuffer();
        if (buffer == null || buffer.capacity() < COLOR_COUNT * BYTES_PER_PIXEL) {
            return Optional.empty();
        }

        int[] colors = new int[COLOR_COUNT];
        int captured = 0;
        for (int z = 0; z < TEXTURE_SIDE; z++) {
            for (int x = 0; x < TEXTURE_SIDE; x++) {
                // Byte layout of the int is alpha low, then red, green, and blue high. For
                // example, 0x302010FF yields 0xFF102030, and the source alpha is dropped from the
                // result.
                int packed = buffer.getInt((z * TEXTURE_SIDE + x) * BYTES_PER_PIXEL);
                int alpha = packed & 255;
                int red = (packed >>> 8) & 255;
                int green = (packed >>> 16) & 255;
                int blue = (packed >>> 24) & 255;
                // Pixels with all four components zero stay 0 in the array and do not count toward
                // the threshold.
                if ((red | green | blue | alpha) == 0) {
                    continue;
                }
                colors[z * TEXTURE_SIDE + x] = 0xFF000000 | (red << 16) | (green << 8) | blue;
                captured++;
            }
        }
        return captured >= MIN_CAPTURED_PIXELS ? Optional.of(colors) : Optional.empty();
    }

    /**
     * Record equality covers all seven fields. x and z are tile-chunk coordinates at level 0 and
     * texture coordinates of that level above it.
     */
    private record ChunkKey(String worldId, String dimId, String multiworldId, int caveLayer, int level, int x, int z) {
    }
}
