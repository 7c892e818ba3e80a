/*
 * Declares the scope block on the rotatable settings-block base and ties it to its block entity
 * class and registered type; the codec rebuilds it from its properties alone.
 */
package com.brabefen.taov.weapons.content.scope;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.block.RotatableSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable scope. An empty hand opens the settings.
 */
public class ScopeBlock extends RotatableSettingsBlock<ScopeBlockEntity> {
    /**
     * Built from the single-argument constructor, so every decoded scope gets the same two null
     * base arguments.
     */
    public static final MapCodec<ScopeBlock> CODEC = simpleCodec(ScopeBlock::new);

    public ScopeBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties, null, null);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<ScopeBlockEntity> getBlockEntityClass() {
        return ScopeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ScopeBlockEntity> getBlockEntityType() {
        // Resolved from the registry holder at call time.
        return TaovWeaponBlockEntities.SCOPE.get();
    }
}
