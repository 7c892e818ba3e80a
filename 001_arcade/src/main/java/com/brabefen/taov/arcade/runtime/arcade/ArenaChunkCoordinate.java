/*
 * Chunk position in an arena, given by integer x and z coordinates.
 */
package com.brabefen.taov.arcade.runtime.arcade;

public record ArenaChunkCoordinate(int x, int z) {
}
