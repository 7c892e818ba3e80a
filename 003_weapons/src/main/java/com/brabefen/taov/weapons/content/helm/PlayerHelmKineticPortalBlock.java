package com.brabefen.taov.weapons.content.helm;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/**
 * Kinetic input for the player helm directly above it. All five portal tiers share this class and
 * one block entity type; they differ only in the stress impact registered for each block.
 */
public class PlayerHelmKineticPortalBlock extends HorizontalKineticBlock implements IBE<PlayerHelmKineticPortalBlockEntity> {
    public PlayerHelmKineticPortalBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public Direction.Axis getRotationAxis(@NotNull BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, @NotNull BlockState state, @NotNull Direction face) {
        // Shafts connect on the front and back faces.
        return face.getAxis() == getRotationAxis(state);
    }

    @Override
    public Class<PlayerHelmKineticPortalBlockEntity> getBlockEntityClass() {
        return PlayerHelmKineticPortalBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PlayerHelmKineticPortalBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.PLAYER_HELM_KINETIC_PORTAL.get();
    }
}
