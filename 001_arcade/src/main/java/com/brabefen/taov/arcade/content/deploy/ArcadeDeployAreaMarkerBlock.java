/*
 * Block that opens the settings screen of its block entity when a player uses it with an empty
 * main hand. On the client, an empty-hand use only returns SUCCESS. On the server, openSettings is
 * called only if the block entity at the position implements NetworkBlockEntityAccess and the
 * player is a ServerPlayer with an empty main hand. The IBE overrides tie the block to
 * ArcadeDeployAreaMarkerBlockEntity and its registered type, and rendering uses the normal block
 * model.
 */
package com.brabefen.taov.arcade.content.deploy;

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

/**
 * Block for deploy area markers.
 *
 * <p>Using it with an empty main hand opens the settings of its block entity.
 */
public final class ArcadeDeployAreaMarkerBlock extends Block
        implements IBE<ArcadeDeployAreaMarkerBlockEntity>, NetworkBlockEntityBlockUi {
    /**
     * Built by simpleCodec from the Properties constructor and returned from codec().
     */
    public static final MapCodec<ArcadeDeployAreaMarkerBlock> CODEC = simpleCodec(ArcadeDeployAreaMarkerBlock::new);
    public static final String ID = "deploy_area_marker";

    public ArcadeDeployAreaMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state,
                                               Level level,
                                               BlockPos pos,
                                               Player player,
                                               BlockHitResult hitResult) {
        // The client only acknowledges an empty-hand click; the settings screen is opened by the
        // server branch below.
        if (level.isClientSide()) {
            return player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Without a matching block entity, for example one of another type or none at all, the
        // click passes on to other handlers.
        if (!(level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity)) {
            return InteractionResult.PASS;
        }
        // Holding an item in the main hand also passes, which matches the client branch so both
        // sides agree on the result.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            return InteractionResult.PASS;
        }
        blockEntity.openSettings(serverPlayer);
        // CONSUME marks the use as handled on the server once openSettings returns.
        return InteractionResult.CONSUME;
    }

    /**
     * This class and the type below let IBE find and create this block's
     * ArcadeDeployAreaMarkerBlockEntity.
     */
    @Override
    public Class<ArcadeDeployAreaMarkerBlockEntity> getBlockEntityClass() {
        return ArcadeDeployAreaMarkerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ArcadeDeployAreaMarkerBlockEntity> getBlockEntityType() {
        return ArcadeBlockEntities.DEPLOY_AREA_MARKER.get();
    }

}
