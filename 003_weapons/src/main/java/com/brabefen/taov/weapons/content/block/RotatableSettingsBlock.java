/*
 * Supplies the shared base for fully rotatable settings blocks, whose optional behaviour is chosen
 * by two consumers given at construction. A neighbour change sends the strongest incoming redstone
 * level to the block entity, removal may drop its inventory through SettingsBlocks, and an
 * empty-hand use opens the settings. Passing null for either consumer keeps the parent block's
 * handling for that event.
 */
package com.brabefen.taov.weapons.content.block;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;

import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rotatable block whose settings open on an empty-hand use. Given them, redstone changes go to the
 * block entity as the strongest neighbour signal, and the inventory drops when the block is
 * replaced.
 */
public abstract class RotatableSettingsBlock<T extends BlockEntity> extends FullRotationBlock implements IBE<T>, NetworkBlockEntityBlockUi {
    /**
     * Receives the block entity and a signal level from 0 to 15; null leaves neighbour changes to
     * the parent.
     */
    private final @Nullable ObjIntConsumer<T> onRedstoneUpdate;
    /**
     * Null leaves removal to the parent, so nothing is dropped here.
     */
    private final @Nullable Consumer<T> dropInventory;

    protected RotatableSettingsBlock(@NotNull BlockBehaviour.Properties properties,
                                     @Nullable ObjIntConsumer<T> onRedstoneUpdate, @Nullable Consumer<T> dropInventory) {
        super(properties);
        this.onRedstoneUpdate = onRedstoneUpdate;
        this.dropInventory = dropInventory;
    }

    @Override
    protected void neighborChanged(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                   @NotNull Block neighborBlock, @NotNull BlockPos neighborPos, boolean movedByPiston) {
        // When a redstone consumer is set, the parent's neighbour handling is not run at all.
        if (onRedstoneUpdate == null) {
            super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        } else if (!level.isClientSide()) {
            // Runs on the server only. getBestNeighborSignal takes the maximum over all sides, so
            // a 15 from a torch and a 7 from dust give 15.
            withBlockEntityDo(level, pos, be -> onRedstoneUpdate.accept(be, level.getBestNeighborSignal(pos)));
        }
    }

    @Override
    protected void onRemove(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean movedByPiston) {
        if (dropInventory == null) {
            super.onRemove(state, level, pos, newState, movedByPiston);
        } else {
            // In this branch the parent's onRemove is skipped; SettingsBlocks drops the inventory
            // only when the block type changes and then calls IBE.onRemove.
            SettingsBlocks.removeDroppingInventory(this, state, level, pos, newState, dropInventory);
        }
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                                        @NotNull Player player, @NotNull BlockHitResult hitResult) {
        // Same empty-main-hand rule as the horizontal base, through SettingsBlocks.openSettings.
        return SettingsBlocks.openSettings(level, pos, player);
    }
}
