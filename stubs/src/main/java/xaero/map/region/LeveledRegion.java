// Stand-in for Xaero's LeveledRegion: an 8×8 block of map textures at one zoom level of one cave layer.
package xaero.map.region;

import org.jetbrains.annotations.Nullable;

import xaero.map.region.texture.RegionTexture;

public abstract class LeveledRegion<T extends RegionTexture<?>> {
    private final int caveLayer;
    private final int regionX;
    private final int regionZ;
    private final int level;
    private final Object[][] textures = new Object[8][8];
    private volatile boolean reloadHasBeenRequested;

    protected LeveledRegion(int caveLayer, int regionX, int regionZ, int level) {
        this.caveLayer = caveLayer;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public synchronized boolean hasTextures() {
        for (Object[] column : textures) {
            for (Object texture : column) {
                if (texture != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public synchronized @Nullable T getTexture(int x, int z) {
        return (T) textures[x][z];
    }

    public boolean reloadHasBeenRequested() {
        return reloadHasBeenRequested;
    }

    /** The reason is only a label for logs in the real API. */
    public void setReloadHasBeenRequested(boolean requested, String reason) {
        reloadHasBeenRequested = requested;
    }
}
