// Stand-in for Minecraft's Heightmap: only the height-map kinds; Level computes heights from its blocks.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /** Highest non-air block. */
        WORLD_SURFACE,
        /** Highest block that is neither air nor fluid. */
        OCEAN_FLOOR,
        /** Highest non-air block (every block blocks motion here). */
        MOTION_BLOCKING,
        /** Like MOTION_BLOCKING, but leaves don't count. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
