// Stand-in for Create's IBE: a block that owns one block entity type, creates and ticks it, and reaches it by position.
package com.simibubi.create.foundation.block;

import java.util.Optional;
import java.util.function.Consumer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> @Nullable BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        // Create's IBE returns null here unless the entity class is a SmartBlockEntity.
        return (l, pos, s, blockEntity) -> {
            if (blockEntity instanceof SmartBlockEntity smart) {
                smart.tick();
            }
        };
    }

    default Optional<T> getBlockEntityOptional(BlockGetter world, BlockPos pos) {
        BlockEntity blockEntity = world.getBlockEntity(pos);
        return getBlockEntityClass().isInstance(blockEntity) ? Optional.of(getBlockEntityClass().cast(blockEntity)) : Optional.empty();
    }

    default void withBlockEntityDo(BlockGetter world, BlockPos pos, Consumer<T> action) {
        getBlockEntityOptional(world, pos).ifPresent(action);
    }

    /** When the block is replaced by another block, its block entity is destroyed and removed. */
    static void onRemove(BlockState blockState, Level level, BlockPos pos, BlockState newBlockState) {
        // Create also skips states without a block entity, and skips same-block changes only when
        // the new state keeps one.
        if (blockState.getBlock() == newBlockState.getBlock()) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof SmartBlockEntity smart) {
            smart.destroy();
        }
        level.removeBlockEntity(pos);
    }
}
