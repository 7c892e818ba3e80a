/*
 * Defines the placed block for floating text. It draws its normal model and ties itself to
 * FloatingTextBlockEntity through the IBE methods, which name the entity class and the registered
 * type. A right-click with an empty main hand opens the block entity's settings on the server
 * through openSettings. Every other use passes.
 */
package com.brabefen.taov.arcade.content.floatingtext;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class FloatingTextBlock extends Block implements IBE<FloatingTextBlockEntity>, NetworkBlockEntityBlockUi {
    /**
     * simpleCodec rebuilds the block from its Properties alone, since the block holds no other
     * construction state.
     */
    public static final MapCodec<FloatingTextBlock> CODEC = simpleCodec(FloatingTextBlock::new);
    public static final String ID = "floating_text";

    public FloatingTextBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // MODEL keeps the block's baked model drawn; the floating text itself comes from the block
        // entity renderer.
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // With an empty main hand the client reports success at once so the hand swings; the
        // server alone decides whether settings open.
        if (level.isClientSide()) {
            return player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // All three checks must hold: the entity at pos must offer network settings, the player
        // must be a ServerPlayer to receive them, and the main hand must be empty, the same test
        // the client applies, so both sides agree. CONSUME then stops the click here.
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity
                && player instanceof ServerPlayer serverPlayer
                && player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        // Holding an item, or finding no matching entity or player type, lets the interaction fall
        // through.
        return InteractionResult.PASS;
    }

    @Override
    public Class<FloatingTextBlockEntity> getBlockEntityClass() {
        return FloatingTextBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FloatingTextBlockEntity> getBlockEntityType() {
        return ArcadeBlockEntities.FLOATING_TEXT.get();
    }
}
