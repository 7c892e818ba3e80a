// Stand-in for Xaero's MapProcessor: the current map world's ids and its regions, kept by cave layer, position and level.
package xaero.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xaero.map.file.MapSaveLoad;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;

public final class MapProcessor {
    /** Held by callers that read regions while the map renders. */
    public final Object renderThreadPauseSync = new Object();

    private final MapSaveLoad mapSaveLoad = new MapSaveLoad();
    private final Map<RegionKey, LeveledRegion<?>> regions = new ConcurrentHashMap<>();
    private volatile boolean mapWorldUsable;
    private volatile @Nullable String currentWorldId;
    private volatile @Nullable String currentDimId;
    private volatile @Nullable String currentMWId;
    private volatile int currentCaveLayer;

    public boolean isMapWorldUsable() {
        return mapWorldUsable;
    }

    public @Nullable String getCurrentWorldId() {
        return currentWorldId;
    }

    public @Nullable String getCurrentDimId() {
        return currentDimId;
    }

    public @Nullable String getCurrentMWId() {
        return currentMWId;
    }

    public int getCurrentCaveLayer() {
        return currentCaveLayer;
    }

    public @NotNull MapSaveLoad getMapSaveLoad() {
        return mapSaveLoad;
    }

    public boolean regionExists(int caveLayer, int regionX, int regionZ) {
        return regions.containsKey(new RegionKey(caveLayer, regionX, regionZ, 0));
    }

    /** Level-0 region; with create, an empty one is made when absent. */
    public @Nullable MapRegion getLeafMapRegion(int caveLayer, int regionX, int regionZ, boolean create) {
        RegionKey key = new RegionKey(caveLayer, regionX, regionZ, 0);
        return (MapRegion) (create
                ? regions.computeIfAbsent(key, ignored -> new MapRegion(caveLayer, regionX, regionZ))
                : regions.get(key));
    }

    public @Nullable LeveledRegion<?> getLeveledRegion(int caveLayer, int regionX, int regionZ, int level) {
        return regions.get(new RegionKey(caveLayer, regionX, regionZ, level));
    }

    /** A region holds 8×8 tile chunks, so the chunk is looked up in its leaf region. */
    public @Nullable MapTileChunk getMapChunk(int caveLayer, int tileChunkX, int tileChunkZ) {
        MapRegion region = getLeafMapRegion(caveLayer, Math.floorDiv(tileChunkX, 8), Math.floorDiv(tileChunkZ, 8), false);
        return region == null ? null : region.getChunk(Math.floorMod(tileChunkX, 8), Math.floorMod(tileChunkZ, 8));
    }

    private record RegionKey(int caveLayer, int x, int z, int level) {
    }
}
