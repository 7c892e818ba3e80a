/*
 * Looks up per-block terrain colors; EMPTY reports no color for any coordinate.
 */
package com.brabefen.taov.core.foundation.client.minimap;

import java.util.OptionalInt;

@FunctionalInterface
public interface TerrainMapColorCache {
    TerrainMapColorCache EMPTY = (worldX, worldZ) -> OptionalInt.empty();

    OptionalInt colorAt(int worldX, int worldZ);
}
