package com.brabefen.taov.weapons.content.gun;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.block.RotatableSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable gun. Redstone changes go to the block entity, and an empty hand opens the settings;
 * the ammo lives in the linked gun_ammo block.
 */
public class GunBlock extends RotatableSettingsBlock<GunBlockEntity> {
    public static final MapCodec<GunBlock> CODEC = simpleCodec(GunBlock::new);

    public GunBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties, GunBlockEntity::onRedstoneUpdate, null);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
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
