// Stand-in for Xaero's BranchLeveledRegion: a zoomed-out region (level 1 and up) built from cached textures.
package xaero.map.region;

import xaero.map.region.texture.RegionTexture;

public class BranchLeveledRegion extends LeveledRegion<RegionTexture<?>> {
    private volatile boolean loaded;
    private volatile boolean recacheHasBeenRequested;

    public BranchLeveledRegion(int caveLayer, int regionX, int regionZ, int level) {
        super(caveLayer, regionX, regionZ, level);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean recacheHasBeenRequested() {
        return recacheHasBeenRequested;
    }

    public void setRecacheHasBeenRequested(boolean requested, String reason) {
        recacheHasBeenRequested = requested;
    }
}
