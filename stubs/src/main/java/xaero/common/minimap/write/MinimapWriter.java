// Stand-in for Xaero's MinimapWriter: the grid of minimap chunks currently loaded around the player.
package xaero.common.minimap.write;

import org.jetbrains.annotations.Nullable;

import xaero.common.minimap.region.MinimapChunk;

public final class MinimapWriter {
    private volatile MinimapChunk @Nullable [][] loadedBlocks;

    public MinimapChunk @Nullable [][] getLoadedBlocks() {
        return loadedBlocks;
    }
}
