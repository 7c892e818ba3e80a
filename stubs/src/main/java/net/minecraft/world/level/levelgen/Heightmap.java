// Stand-in for Minecraft's Heightmap: only the height-map kinds; Level computes heights from its blocks.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /** Highest non-air block. */
        WORLD_SURFACE,
        /** Highest block that is neither air nor fluid. */
        OCEAN_FLOOR
    }
}
