/*
 * Each coordinate query first checks whether the chunk holding that x and z is loaded and reads
 * the Level only then; otherwise it returns its fixed fallback. Dimension and minimum build height
 * are read directly, because they do not depend on any chunk.
 */
package com.brabefen.taov.core.world;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * 只读取已加载区块的世界访问实现。
 *
 * <p>它和 {@link LevelWorldAccess} 满足同一个 {@link WorldAccess} 契约，但只在区块已加载时才访问 {@link Level}。
 * 未加载区域的高度视为最低建筑高度，方块视为石头，流体视为空。
 */
public final class LoadedLevelWorldAccess implements WorldAccess {
    private final Level level;

    public LoadedLevelWorldAccess(Level level) {
        this.level = Objects.requireNonNull(level, "level");
    }

    @Override
    public ResourceKey<Level> dimension() {
        return level.dimension();
    }

    @Override
    public int getHeight(WorldHeightKind kind, int x, int z) {
        if (!hasChunk(x, z)) {
            return getMinBuildHeight();
        }
        // Uses the same kind-to-heightmap mapping as LevelWorldAccess, so the two views agree once
        // the chunk is loaded.
        return level.getHeight(LevelWorldAccess.heightmapType(kind), x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!hasChunk(pos.getX(), pos.getZ())) {
            // An unloaded position reads as a non-air block, so WorldAccess.isAirBlock returns
            // false there and a collision sweep over this view stops at it as a hit.
            return Blocks.STONE.defaultBlockState();
        }
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (!hasChunk(pos.getX(), pos.getZ())) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return level.getFluidState(pos);
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    private boolean hasChunk(int x, int z) {
        // The arithmetic shift turns block coordinates into chunk coordinates with floor rounding:
        // x = 17 gives chunk 1, and x = -1 gives chunk -1 rather than 0.
        return level.hasChunk(x >> 4, z >> 4);
    }
}
