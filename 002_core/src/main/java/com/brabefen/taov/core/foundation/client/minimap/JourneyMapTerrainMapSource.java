/*
 * Supplies minimap terrain colors from JourneyMap's saved region images. requestVisibleArea walks
 * the 512-block regions around a point in rings moving outward from the center. It checks each
 * region's image file on the calling thread and decodes new or changed files on the background
 * executor into ARGB arrays. Those arrays live in RegionEntry objects inside a bounded,
 * access-ordered map. The Cache returned by snapshot reads that map at lookup time, so it also
 * sees regions that finish loading after the snapshot was taken. Nothing happens without a level,
 * an enabled client and a world directory.
 */
package com.brabefen.taov.core.foundation.client.minimap;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import journeymap.client.JourneymapClient;
import journeymap.client.io.FileHandler;
import journeymap.client.io.RegionImageHandler;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public final class JourneyMapTerrainMapSource {
    /**
     * One region image covers 512 by 512 blocks at one pixel per block, so a region's colors fill
     * 262,144 ints.
     */
    private static final int REGION_SIDE_BLOCKS = 512;
    private static final int REGION_COLOR_COUNT = REGION_SIDE_BLOCKS * REGION_SIDE_BLOCKS;
    /**
     * The requested radius is widened by one full region, so regions just past the visible area
     * are loaded as well.
     */
    private static final int CAPTURE_PADDING_BLOCKS = REGION_SIDE_BLOCKS;
    /**
     * At most 64 regions are handled per request, while the capture map keeps at most 96 entries.
     */
    private static final int MAX_REQUESTED_REGIONS = 64;
    private static final int MAX_CAPTURED_REGIONS = 96;
    /**
     * A decoded region with fewer than 16 non-transparent pixels is treated as having no colors.
     */
    private static final int MIN_VISIBLE_PIXELS = 16;
    /**
     * This is the minimum gap between attempts on a region that still has no colors.
     */
    private static final long MISSING_RETRY_COOLDOWN_MS = 1500L;
    private static final long FAILED_RETRY_COOLDOWN_MS = 1500L;
    /**
     * This shared zero-length array means "no colors"; every length check against 0 relies on it.
     */
    private static final int[] EMPTY_COLORS = new int[0];

    /**
     * With access order on, get, put and computeIfAbsent all count as uses, and the least recently
     * used entry is dropped once size passes 96. The map itself is not thread-safe, so every
     * access below synchronizes on it.
     */
    private static final Map<RegionKey, RegionEntry> CAPTURED_REGIONS = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<RegionKey, RegionEntry> eldest) {
            return size() > MAX_CAPTURED_REGIONS;
        }
    };

    private JourneyMapTerrainMapSource() {

    }

    @NotNull
    public static Optional<TerrainMapColorCache> snapshot() {
        // The returned cache holds only the world and map-type keys, never a copy of any colors.
        return currentSession().map(session -> new Cache(session.worldDirKey(), session.mapTypeKey()));
    }

    public static void requestVisibleArea(int centerX, int centerZ, int radiusBlocks) {
        currentSession().ifPresent(session -> requestVisibleArea(session, centerX, centerZ, radiusBlocks));
    }

    private static void requestVisibleArea(@NotNull Session session, int centerX, int centerZ, int radiusBlocks) {
        // For example, center (0,0) with radius 100 gives a preload radius of 612. That yields
        // regions -2..1 on both axes around center region 0, so the largest ring distance is 2.
        int radius = Math.max(1, radiusBlocks);
        int preloadRadius = radius + CAPTURE_PADDING_BLOCKS;
        int minRegionX = Math.floorDiv(centerX - preloadRadius, REGION_SIDE_BLOCKS);
        int maxRegionX = Math.floorDiv(centerX + preloadRadius, REGION_SIDE_BLOCKS);
        int minRegionZ = Math.floorDiv(centerZ - preloadRadius, REGION_SIDE_BLOCKS);
        int maxRegionZ = Math.floorDiv(centerZ + preloadRadius, REGION_SIDE_BLOCKS);
        int centerRegionX = Math.floorDiv(centerX, REGION_SIDE_BLOCKS);
        int centerRegionZ = Math.floorDiv(centerZ, REGION_SIDE_BLOCKS);
        int maxRegionDistance = Math.max(
                Math.max(Math.abs(centerRegionX - minRegionX), Math.abs(centerRegionX - maxRegionX)),
                Math.max(Math.abs(centerRegionZ - minRegionZ), Math.abs(centerRegionZ - maxRegionZ))
        );

        int requested = 0;
        // Each pass keeps only cells whose Chebyshev distance from the center equals the current
        // distance. Nearer regions are therefore requested first, and cells outside the bounding
        // box are skipped.
        for (int distance = 0; distance <= maxRegionDistance; distance++) {
            for (int regionX = centerRegionX - distance; regionX <= centerRegionX + distance; regionX++) {
                for (int regionZ = centerRegionZ - distance; regionZ <= centerRegionZ + distance; regionZ++) {
                    if (Math.max(Math.abs(regionX - centerRegionX), Math.abs(regionZ - centerRegionZ)) != distance) {
                        continue;
                    }
                    if (regionX < minRegionX || regionX > maxRegionX || regionZ < minRegionZ || regionZ > maxRegionZ) {
                        continue;
                    }
                    // The counter is post-incremented, so 64 regions are processed and the 65th
                    // in-bounds region ends the request.
                    if (requested++ >= MAX_REQUESTED_REGIONS) {
                        return;
                    }
                    requestAndCaptureRegion(session, regionX, regionZ);
                }
            }
        }
    }

    private static void requestAndCaptureRegion(@NotNull Session session, int regionX, int regionZ) {
        RegionKey key = new RegionKey(session.worldDirKey(), session.mapTypeKey(), regionX, regionZ);
        // The entry is created, and stored in the map, before the file is checked, so absent files
        // still get cooldown tracking.
        RegionEntry entry = entryFor(key);
        try {
            var coord = RegionCoord.fromRegionPos(session.worldDir(), regionX, regionZ, session.dimension());
            var imageFile = RegionImageHandler.getRegionImageFile(coord, session.mapType());
            RegionImageHandler.recoverTempImageIfValid(imageFile.toPath());
            requestAndCaptureRegion(key, entry, imageFile);
        } catch (RuntimeException | LinkageError ignored) {
            // JourneyMap integration is optional and API details could move between versions.
        }
    }

    private static void requestAndCaptureRegion(
            @NotNull RegionKey key,
            @NotNull RegionEntry entry,
            @NotNull File imageFile
    ) {
        long now = System.currentTimeMillis();
        // An absent or unreadable file only records a missing attempt, and that is itself
        // throttled by the cooldown.
        if (!imageFile.isFile() || !imageFile.canRead()) {
            markMissing(entry, now);
            return;
        }

        long modified = imageFile.lastModified();
        if (!shouldReload(entry, modified, now)) {
            return;
        }

        // Setting loading before submitting stops later requests from starting a second load of
        // this region until the completion handler clears it.
        entry.loading = true;
        entry.lastAttemptMs = now;
        CompletableFuture
                .supplyAsync(() -> loadRegionColors(imageFile), Util.backgroundExecutor())
                .whenComplete((colors, throwable) -> {
                    // A thrown error, a null result or an empty array counts as a failed attempt,
                    // so the missing-colors cooldown gates the retry. loading is cleared last, so
                    // a new load cannot begin before the colors are stored.
                    if (throwable == null && colors != null && colors.length > 0) {
                        rememberColors(key, entry, colors, modified);
                    } else {
                        markFailed(entry, System.currentTimeMillis());
                    }
                    entry.loading = false;
                });
    }

    /**
     * A region already loading is never reloaded. A region without colors is retried only after
     * the cooldown; lastAttemptMs starts at 0, so the first try passes at once. A loaded region
     * reloads only when its file is newer than the one it was decoded from.
     */
    private static boolean shouldReload(@NotNull RegionEntry entry, long modified, long now) {
        if (entry.loading) {
            return false;
        }
        if (entry.colors.length == 0) {
            return now - entry.lastAttemptMs >= MISSING_RETRY_COOLDOWN_MS;
        }
        return modified > entry.loadedLastModified;
    }

    /**
     * Nothing is stamped while a load is running or the cooldown is still active. Otherwise
     * repeated checks would keep pushing lastAttemptMs forward and the region would never be
     * retried.
     */
    private static void markMissing(@NotNull RegionEntry entry, long now) {
        if (entry.loading || now - entry.lastAttemptMs < MISSING_RETRY_COOLDOWN_MS) {
            return;
        }
        entry.lastAttemptMs = now;
        entry.missing = true;
    }

    private static void markFailed(@NotNull RegionEntry entry, long now) {
        entry.lastAttemptMs = now;
        entry.missing = true;
    }

    /**
     * This runs on the background executor. It returns EMPTY_COLORS for an unreadable image, an
     * image smaller than 512 on either side, or too few visible pixels. The image is closed in
     * every case once it has been read.
     */
    private static int @NotNull [] loadRegionColors(@NotNull File imageFile) {
        NativeImage image = RegionImageHandler.readRegionImage(imageFile);
        if (image == null) {
            return EMPTY_COLORS;
        }

        try {
            if (image.getWidth() < REGION_SIDE_BLOCKS || image.getHeight() < REGION_SIDE_BLOCKS) {
                return EMPTY_COLORS;
            }

            int[] colors = new int[REGION_COLOR_COUNT];
            int visible = 0;
            for (int z = 0; z < REGION_SIDE_BLOCKS; z++) {
                for (int x = 0; x < REGION_SIDE_BLOCKS; x++) {
                    int rgba = image.getPixelRGBA(x, z);
                    int alpha = (rgba >>> 24) & 0xFF;
                    // Fully transparent pixels stay 0, which Cache.colorAt reports as no color.
                    if (alpha == 0) {
                        continue;
                    }
                    colors[z * REGION_SIDE_BLOCKS + x] = rgbaToArgb(rgba, alpha);
                    visible++;
                }
            }
            return visible >= MIN_VISIBLE_PIXELS ? colors : EMPTY_COLORS;
        } finally {
            image.close();
        }
    }

    /**
     * The packed pixel holds red in the lowest byte and blue in bits 16-23. For example, rgba
     * 0x80332211 with alpha 0x80 becomes 0x80112233.
     */
    private static int rgbaToArgb(int rgba, int alpha) {
        int red = rgba & 0xFF;
        int green = (rgba >>> 8) & 0xFF;
        int blue = (rgba >>> 16) & 0xFF;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    @NotNull
    private static Optional<Session> currentSession() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) {
                return Optional.empty();
            }

            JourneymapClient client = JourneymapClient.getInstance();
            if (client == null || !client.enabled()) {
                return Optional.empty();
            }

            File worldDir = FileHandler.getJMWorldDir(minecraft);
            if (worldDir == null) {
                return Optional.empty();
            }

            ResourceKey<Level> dimension = minecraft.level.dimension();
            // Only the day map type of the current dimension is used, so colors always come from
            // that map.
            MapType mapType = MapType.day(dimension);
            return Optional.of(new Session(worldDir, worldDir.getAbsolutePath(), dimension, mapType, mapType.toCacheKey()));
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    @NotNull
    private static RegionEntry entryFor(@NotNull RegionKey key) {
        synchronized (CAPTURED_REGIONS) {
            return CAPTURED_REGIONS.computeIfAbsent(key, ignored -> new RegionEntry());
        }
    }

    /**
     * This returns the entry's array itself. rememberColors swaps in a whole new array rather than
     * writing into the old one, so a reader gets either the old or the new array complete.
     */
    private static int @NotNull [] capturedColors(@NotNull RegionKey key) {
        synchronized (CAPTURED_REGIONS) {
            var entry = CAPTURED_REGIONS.get(key);
            return entry == null ? EMPTY_COLORS : entry.colors;
        }
    }

    private static void rememberColors(
            @NotNull RegionKey key,
            @NotNull RegionEntry entry,
            int @NotNull [] colors,
            long modified
    ) {
        entry.colors = colors;
        entry.loadedLastModified = modified;
        entry.missing = false;
        // Putting the entry again re-inserts it if it was evicted while loading, and marks it
        // recently used.
        synchronized (CAPTURED_REGIONS) {
            CAPTURED_REGIONS.put(key, entry);
        }
    }

    private record Cache(String worldDirKey, String mapTypeKey) implements TerrainMapColorCache {
        @Override
        public @NotNull OptionalInt colorAt(int worldX, int worldZ) {
            // floorDiv and floorMod keep negative coordinates in the right region. For example,
            // worldX -1 gives regionX -1 and localX 511, read at index localZ * 512 + 511.
            int regionX = Math.floorDiv(worldX, REGION_SIDE_BLOCKS);
            int regionZ = Math.floorDiv(worldZ, REGION_SIDE_BLOCKS);
            int[] colors = capturedColors(new RegionKey(worldDirKey, mapTypeKey, regionX, regionZ));
            if (colors.length == 0) {
                return OptionalInt.empty();
            }

            int localX = Math.floorMod(worldX, REGION_SIDE_BLOCKS);
            int localZ = Math.floorMod(worldZ, REGION_SIDE_BLOCKS);
            int color = colors[localZ * REGION_SIDE_BLOCKS + localX];
            return color == 0 ? OptionalInt.empty() : OptionalInt.of(color);
        }
    }

    /**
     * The world-dir path and the map-type cache key are carried as strings, so region keys can be
     * built without touching the map client.
     */
    private record Session(
            File worldDir,
            String worldDirKey,
            ResourceKey<Level> dimension,
            MapType mapType,
            String mapTypeKey
    ) {
    }

    /**
     * Including the world directory and map type keeps regions from different worlds or dimensions
     * out of each other's entries.
     */
    private record RegionKey(String worldDirKey, String mapTypeKey, int regionX, int regionZ) {
    }

    /**
     * The fields are volatile because the background load writes them while the client thread
     * reads them.
     */
    private static final class RegionEntry {
        private volatile int[] colors = EMPTY_COLORS;
        private volatile long loadedLastModified = Long.MIN_VALUE;
        private volatile long lastAttemptMs;
        private volatile boolean loading;
        private volatile boolean missing;
    }
}
