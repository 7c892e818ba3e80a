package com.brabefen.taov.weapons.content.launcher;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable block of the single-slot launchers (rocket pod, rocket rack, Hellfire and TAU racks).
 * Redstone changes go to the block entity, the slot drops when the block is replaced, and an empty
 * hand opens the settings.
 */
public abstract class AbstractSingleSlotLauncherBlock<T extends AbstractSingleSlotLauncherBlockEntity>
        extends FullRotationBlock implements IBE<T>, NetworkBlockEntityBlockUi {

    protected AbstractSingleSlotLauncherBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void neighborChanged(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                   @NotNull Block neighborBlock, @NotNull BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide()) {
            withBlockEntityDo(level, pos, be -> be.onRedstoneUpdate(level.getBestNeighborSignal(pos)));
        }
    }

    @Override
    protected void onRemove(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean movedByPiston) {
        // Only a different block drops the slot; state changes of this block keep it.
        if (!state.is(newState.getBlock())) {
            withBlockEntityDo(level, pos, AbstractSingleSlotLauncherBlockEntity::dropInventory);
        }
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                                        @NotNull Player player, @NotNull BlockHitResult hitResult) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity
                && player instanceof ServerPlayer serverPlayer
                && player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
