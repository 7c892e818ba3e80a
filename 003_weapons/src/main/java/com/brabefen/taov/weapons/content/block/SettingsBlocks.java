package com.brabefen.taov.weapons.content.block;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * What the weapons' settings blocks do alike on use and on removal.
 */
public final class SettingsBlocks {
    private SettingsBlocks() {
    }

    /**
     * Settings open on the server, and only with an empty main hand.
     */
    public static @NotNull InteractionResult openSettings(@NotNull Level level, @NotNull BlockPos pos, @NotNull Player player) {
        if (level.isClientSide()) {
            return player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty() ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity
                && player instanceof ServerPlayer serverPlayer
                && player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Only a different block drops the inventory; state changes of the same block keep it.
     */
    public static <T extends BlockEntity> void removeDroppingInventory(@NotNull IBE<T> block, @NotNull BlockState state, @NotNull Level level,
                                                                       @NotNull BlockPos pos, @NotNull BlockState newState, @NotNull Consumer<T> dropInventory) {
        if (!state.is(newState.getBlock())) {
            block.withBlockEntityDo(level, pos, dropInventory);
        }
        IBE.onRemove(state, level, pos, newState);
    }
}
