/*
 * Supplies the shared base for horizontally facing blocks that carry a block entity and a settings
 * screen. Placement stores a facing in the block state, and an empty-hand use is handed to
 * SettingsBlocks.openSettings, which decides between opening the screen and passing.
 */
package com.brabefen.taov.weapons.content.block;

import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal block whose front faces the placing player and whose settings open on an empty-hand
 * use.
 */
public abstract class HorizontalSettingsBlock<T extends BlockEntity> extends HorizontalDirectionalBlock implements IBE<T>, NetworkBlockEntityBlockUi {
    protected HorizontalSettingsBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here; otherwise setting it in getStateForPlacement would
        // throw, because the state would not have the property.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(@NotNull BlockPlaceContext context) {
        // The direction the placer looks along is reversed, so a player looking north places a
        // block with FACING south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                                        @NotNull Player player, @NotNull BlockHitResult hitResult) {
        // On the client this returns SUCCESS for an empty main hand and PASS otherwise; the server
        // opens the screen and returns CONSUME.
        return SettingsBlocks.openSettings(level, pos, player);
    }
}
