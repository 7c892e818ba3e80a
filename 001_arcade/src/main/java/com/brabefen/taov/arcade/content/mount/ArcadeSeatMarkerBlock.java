/*
 * Defines a marker block that cannot be mined, renders as a normal model and carries a seat marker
 * block entity. Right-clicking it with an empty main hand opens that block entity's settings
 * screen for the player on the server. The block entity class and type it reports are what the
 * Create IBE interface works from when it looks up or creates the entity at a position.
 */
package com.brabefen.taov.arcade.content.mount;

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

public final class ArcadeSeatMarkerBlock extends Block implements IBE<ArcadeSeatMarkerBlockEntity>, NetworkBlockEntityBlockUi {
    /**
     * Codec required by the block API; simpleCodec rebuilds the block from its properties alone,
     * so the block carries no extra constructor data.
     */
    public static final MapCodec<ArcadeSeatMarkerBlock> CODEC = simpleCodec(ArcadeSeatMarkerBlock::new);
    public static final String ID = "seat_marker";

    public ArcadeSeatMarkerBlock(BlockBehaviour.Properties properties) {
        // A destroy time of -1 makes the block unminable in survival, and the very large explosion
        // resistance keeps blasts from removing it; both override whatever the passed properties
        // set.
        super(properties.strength(-1, 3_600_000));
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
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // The client only reports success for an empty hand so the hand swings; the settings
        // screen is opened on the server.
        if (level.isClientSide()) {
            return player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Any one failed check passes the click on: the block entity must support opening
        // settings, the player must be a server player, and the main hand must be empty to match
        // what the client predicted above.
        if (!(level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity)
                || !(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                || !player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            return InteractionResult.PASS;
        }
        blockEntity.openSettings(serverPlayer);
        // CONSUME marks the click as handled once the settings screen has been requested.
        return InteractionResult.CONSUME;
    }

    @Override
    public Class<ArcadeSeatMarkerBlockEntity> getBlockEntityClass() {
        return ArcadeSeatMarkerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ArcadeSeatMarkerBlockEntity> getBlockEntityType() {
        return ArcadeBlockEntities.SEAT_MARKER.get();
    }
}
