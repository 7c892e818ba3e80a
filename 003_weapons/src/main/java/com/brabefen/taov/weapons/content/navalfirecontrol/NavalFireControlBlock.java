/*
 * Ties the naval fire control block to its block entity. The codec rebuilds the block from its
 * properties alone, and the two overrides give the entity class and the registered entity type for
 * the generic settings-block base, which is typed on the same entity.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.block.HorizontalSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal naval fire control. An empty hand opens the settings; the hat links a player.
 */
public class NavalFireControlBlock extends HorizontalSettingsBlock<NavalFireControlBlockEntity> {
    /**
     * Built from the properties-only constructor, so a decoded block carries no extra data.
     */
    public static final MapCodec<NavalFireControlBlock> CODEC = simpleCodec(NavalFireControlBlock::new);

    public NavalFireControlBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Names the same entity class as the generic parameter and the registered type below.
     */
    @Override
    public Class<NavalFireControlBlockEntity> getBlockEntityClass() {
        return NavalFireControlBlockEntity.class;
    }

    /**
     * Resolved through the registry holder on each call rather than cached in a field.
     */
    @Override
    public BlockEntityType<? extends NavalFireControlBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.NAVAL_FIRE_CONTROL.get();
    }
}
