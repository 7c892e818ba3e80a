package com.brabefen.taov.weapons.content.gun;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable gun. Redstone changes go to the block entity, and an empty hand opens the settings;
 * the ammo lives in the linked gun_ammo block.
 */
public class GunBlock extends FullRotationBlock implements IBE<GunBlockEntity>, NetworkBlockEntityBlockUi {
    public static final MapCodec<GunBlock> CODEC = simpleCodec(GunBlock::new);

    public GunBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    protected void neighborChanged(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                   @NotNull Block neighborBlock, @NotNull BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide()) {
            withBlockEntityDo(level, pos, be -> be.onRedstoneUpdate(level.getBestNeighborSignal(pos)));
        }
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                                        @NotNull Player player, @NotNull BlockHitResult hitResult) {
        // Settings open on the server, and only with an empty main hand.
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

    @Override
    public Class<GunBlockEntity> getBlockEntityClass() {
        return GunBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GunBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.GUN.get();
    }
}
