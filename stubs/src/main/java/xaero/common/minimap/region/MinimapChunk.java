// Stand-in for Xaero's MinimapChunk: a 4×4 group of 16-block minimap tiles at group coordinates x, z.
package xaero.common.minimap.region;

import org.jetbrains.annotations.Nullable;

public final class MinimapChunk {
    private final int x;
    private final int z;
    private final MinimapTile[][] tiles = new MinimapTile[4][4];

    public MinimapChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public @Nullable MinimapTile getTile(int tileX, int tileZ) {
        return tiles[tileX][tileZ];
    }

    /** True once any tile has been written. */
    public boolean isHasSomething() {
        for (MinimapTile[] column : tiles) {
            for (MinimapTile tile : column) {
                if (tile != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
