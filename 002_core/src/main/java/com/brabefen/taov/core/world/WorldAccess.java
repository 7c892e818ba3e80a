package com.brabefen.taov.core.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * 只读世界访问接口。
 *
 * <p>把高度、方块和流体的读取收敛为最小只读视图：
 * <ul>
 *   <li>{@link #getHeight} 返回所选高度图的高度。</li>
 *   <li>{@link #getBlockState} 返回方块状态。</li>
 *   <li>{@link #getFluidState} 返回流体状态。</li>
 * </ul>
 */
public interface WorldAccess {
    ResourceKey<Level> dimension();

    int getHeight(WorldHeightKind kind, int x, int z);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    int getMinBuildHeight();

    /** 该位置的方块状态是否为空气。 */
    default boolean isAirBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** 直接基于 {@link Level} 的只读视图。 */
    static WorldAccess ofActual(Level level) {
        return new LevelWorldAccess(level);
    }

    /**
     * 基于已加载区块的只读视图。
     *
     * <p>只在区块已加载时读取 {@link Level}，未加载区域返回固定的默认值。
     */
    static WorldAccess ofLoaded(Level level) {
        return new LoadedLevelWorldAccess(level);
    }
}
