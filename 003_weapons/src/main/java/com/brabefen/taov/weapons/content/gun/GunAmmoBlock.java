/*
 * A rotatable block that owns a GunAmmoBlockEntity through IBE and exposes its UI over the
 * network. Using the block empty-handed opens the settings screen, and replacing it with a
 * different block first drops the stored ammo, then lets IBE remove the block entity.
 */
package com.brabefen.taov.weapons.content.gun;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.block.SettingsBlocks;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

public class GunAmmoBlock extends FullRotationBlock implements IBE<GunAmmoBlockEntity>, NetworkBlockEntityBlockUi {
    public static final MapCodec<GunAmmoBlock> CODEC = simpleCodec(GunAmmoBlock::new);

    public static final String ID = "gun_ammo";

    public GunAmmoBlock(BlockBehaviour.@NotNull Properties properties) {
        super(properties);
        // A new block faces south and starts unflipped.
        registerDefaultState(
                defaultBlockState()
                        .setValue(FACING, Direction.SOUTH)
                        .setValue(AXIS_ALONG_FIRST_COORDINATE, false)
                        .setValue(FLIPPED, false)
        );
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    protected void onRemove(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean movedByPiston) {
        // Contents are dropped only when the block becomes a different block, so state changes to
        // the same block, such as rotation, keep the inventory.
        if (!state.is(newState.getBlock())) {
            withBlockEntityDo(level, pos, GunAmmoBlockEntity::dropInventory);
        }
        // This runs after the drop so the block entity still exists while its items are spilled.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            @NotNull BlockHitResult hitResult
    ) {
        // Every empty-hand use is passed to the settings screen, whatever side of the block is
        // hit.
        return SettingsBlocks.openSettings(level, pos, player);
    }

    @Override
    public @NotNull InteractionResult onWrenched(@NotNull BlockState state, @NotNull UseOnContext context) {
        // Wrenching behaves as in FullRotationBlock.
        return super.onWrenched(state, context);
    }

    @Override
    public Class<GunAmmoBlockEntity> getBlockEntityClass() {
        return GunAmmoBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GunAmmoBlockEntity> getBlockEntityType() {
        // The registered type has to create the class named in getBlockEntityClass, because
        // withBlockEntityDo looks the entity up as that class.
        return TaovWeaponBlockEntities.GUN_AMMO.get();
    }
}
