// Stand-in for Xaero's MapRegion: a level-0 region holding 8×8 tile chunks and its load state.
package xaero.map.region;

import org.jetbrains.annotations.Nullable;

import xaero.map.region.texture.RegionTexture;

public class MapRegion extends LeveledRegion<RegionTexture<?>> {
    /** Held by callers that read textures while the map writer may change them. */
    public final Object writerThreadPauseSync = new Object();

    private final MapTileChunk[][] chunks = new MapTileChunk[8][8];
    private volatile int loadState;
    private volatile boolean metaLoaded;

    public MapRegion(int caveLayer, int regionX, int regionZ) {
        super(caveLayer, regionX, regionZ, 0);
    }

    /** A reload can be asked for once until the request is served. */
    public boolean canRequestReload_unsynced() {
        return !reloadHasBeenRequested();
    }

    /** 0 not loaded, 1 loading, 2 loaded, 4 unloaded again. */
    public int getLoadState() {
        return loadState;
    }

    public boolean isMetaLoaded() {
        return metaLoaded;
    }

    public synchronized @Nullable MapTileChunk getChunk(int x, int z) {
        return chunks[x][z];
    }
}
