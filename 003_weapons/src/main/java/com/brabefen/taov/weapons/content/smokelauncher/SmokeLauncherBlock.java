/*
 * Registers the rotatable smoke launcher block and ties it to its block entity. The constructor
 * gives the settings base the block entity's redstone handler and inventory dropper as method
 * references. The three overrides supply the codec, the block entity class and the registered
 * block entity type.
 */
package com.brabefen.taov.weapons.content.smokelauncher;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.block.RotatableSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable smoke launcher. Redstone changes go to the block entity, the inventory drops when the
 * block is replaced, and an empty hand opens the settings.
 */
public class SmokeLauncherBlock extends RotatableSettingsBlock<SmokeLauncherBlockEntity> {
    /**
     * simpleCodec rebuilds the block from its Properties alone, through the one-argument
     * constructor; codec() returns this instance.
     */
    public static final MapCodec<SmokeLauncherBlock> CODEC = simpleCodec(SmokeLauncherBlock::new);

    public SmokeLauncherBlock(@NotNull BlockBehaviour.Properties properties) {
        // The base takes the two handlers as method references, in this order: redstone first,
        // inventory drop second.
        super(properties, SmokeLauncherBlockEntity::onRedstoneUpdate, SmokeLauncherBlockEntity::dropInventory);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<SmokeLauncherBlockEntity> getBlockEntityClass() {
        return SmokeLauncherBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SmokeLauncherBlockEntity> getBlockEntityType() {
        // Resolved from the registry holder on each call, so it only works once block entity types
        // are registered.
        return TaovWeaponBlockEntities.SMOKE_LAUNCHER.get();
    }
}
