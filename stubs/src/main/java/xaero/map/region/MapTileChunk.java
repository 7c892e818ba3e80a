// Stand-in for Xaero's MapTileChunk: 4×4 chunks of a region drawn into one 64×64 leaf texture.
package xaero.map.region;

import org.jetbrains.annotations.NotNull;

import xaero.map.region.texture.RegionTexture;

public final class MapTileChunk {
    private final MapRegion inRegion;
    private final RegionTexture<?> leafTexture = new RegionTexture<>();
    private volatile int loadState;

    public MapTileChunk(@NotNull MapRegion inRegion) {
        this.inRegion = inRegion;
    }

    public @NotNull MapRegion getInRegion() {
        return inRegion;
    }

    public @NotNull RegionTexture<?> getLeafTexture() {
        return leafTexture;
    }

    /** Same states as MapRegion; 2 and up means the texture holds data. */
    public int getLoadState() {
        return loadState;
    }
}
