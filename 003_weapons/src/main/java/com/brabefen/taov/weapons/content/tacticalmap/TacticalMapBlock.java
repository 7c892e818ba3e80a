/*
 * Declares the tactical map block on the horizontal settings base, linked by codec, class and
 * registered type to TacticalMapBlockEntity.
 */
package com.brabefen.taov.weapons.content.tacticalmap;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.block.HorizontalSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal tactical map. An empty hand opens the map; sneaking opens its config screen.
 */
public class TacticalMapBlock extends HorizontalSettingsBlock<TacticalMapBlockEntity> {
    /**
     * The codec rebuilds the block from its Properties through the constructor below.
     */
    public static final MapCodec<TacticalMapBlock> CODEC = simpleCodec(TacticalMapBlock::new);

    public TacticalMapBlock(@NotNull BlockBehaviour.Properties properties) {
        // Unlike the smoke launcher, no redstone or inventory handlers are passed to the base.
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<TacticalMapBlockEntity> getBlockEntityClass() {
        return TacticalMapBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TacticalMapBlockEntity> getBlockEntityType() {
        // Comes from the registry holder, so it is valid only after registration.
        return TaovWeaponBlockEntities.TACTICAL_MAP.get();
    }
}
