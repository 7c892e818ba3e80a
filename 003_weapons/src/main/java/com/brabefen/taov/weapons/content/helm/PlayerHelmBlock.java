/*
 * Supplies the horizontal helm block, whose block entity holds the steering state. Neighbour
 * changes on the server make the block entity re-read its redstone inputs. Removal drops its
 * upgrade slot when the block type changes, through SettingsBlocks.removeDroppingInventory. Facing
 * on placement and the empty-hand settings screen come from HorizontalSettingsBlock.
 */
package com.brabefen.taov.weapons.content.helm;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.block.HorizontalSettingsBlock;
import com.brabefen.taov.weapons.content.block.SettingsBlocks;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal ship helm. Side redstone steers through the block entity, the upgrade slot drops when
 * the block is replaced, and an empty hand opens the settings.
 */
public class PlayerHelmBlock extends HorizontalSettingsBlock<PlayerHelmBlockEntity> {
    /**
     * simpleCodec rebuilds the block from its properties alone, since the constructor takes
     * nothing else.
     */
    public static final MapCodec<PlayerHelmBlock> CODEC = simpleCodec(PlayerHelmBlock::new);

    public PlayerHelmBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void neighborChanged(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                   @NotNull Block neighborBlock, @NotNull BlockPos neighborPos, boolean movedByPiston) {
        // The block entity reads the side signals itself.
        if (!level.isClientSide()) {
            // Unlike RotatableSettingsBlock, no signal level is passed and the parent's neighbour
            // handling is never run.
            withBlockEntityDo(level, pos, PlayerHelmBlockEntity::onRedstoneUpdate);
        }
    }

    @Override
    protected void onRemove(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean movedByPiston) {
        // A state change that keeps the helm block keeps the slot; any other replacement drops it
        // before IBE.onRemove runs.
        SettingsBlocks.removeDroppingInventory(this, state, level, pos, newState, PlayerHelmBlockEntity::dropInventory);
    }

    @Override
    public Class<PlayerHelmBlockEntity> getBlockEntityClass() {
        return PlayerHelmBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PlayerHelmBlockEntity> getBlockEntityType() {
        // The registry object is resolved on each call, so this must not run before block entity
        // registration completes.
        return TaovWeaponBlockEntities.PLAYER_HELM.get();
    }
}
