/*
 * Adapts a Minecraft Level to the read-only WorldAccess view by forwarding each query straight to
 * it, with no chunk checks. Height queries first turn the WorldHeightKind into a Heightmap type
 * through heightmapType, which LoadedLevelWorldAccess reuses so both views mean the same heightmap
 * for a kind.
 */
package com.brabefen.taov.core.world;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public final class LevelWorldAccess implements WorldAccess {
    private final Level level;

    public LevelWorldAccess(Level level) {
        // A null level fails here at construction instead of at the first query.
        this.level = Objects.requireNonNull(level, "level");
    }

    @Override
    public ResourceKey<Level> dimension() {
        return level.dimension();
    }

    @Override
    public int getHeight(WorldHeightKind kind, int x, int z) {
        return level.getHeight(heightmapType(kind), x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    /**
     * Maps SURFACE_INCLUDING_FLUIDS to WORLD_SURFACE and SOLID_SURFACE to OCEAN_FLOOR. A null kind
     * throws NullPointerException before the switch is reached.
     */
    static Heightmap.Types heightmapType(WorldHeightKind kind) {
        return switch (Objects.requireNonNull(kind, "height kind")) {
            case SURFACE_INCLUDING_FLUIDS -> Heightmap.Types.WORLD_SURFACE;
            case SOLID_SURFACE -> Heightmap.Types.OCEAN_FLOOR;
        };
    }
}
