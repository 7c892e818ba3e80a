/*
 * Supplies the horizontal info display block with its block entity type. Facing on placement and
 * the empty-hand settings screen come from HorizontalSettingsBlock; this class adds only its codec
 * and the block entity lookup.
 */
package com.brabefen.taov.weapons.content.infodisplayer;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.block.HorizontalSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal cockpit warning display. An empty hand opens the settings.
 */
public class InfoDisplayerBlock extends HorizontalSettingsBlock<InfoDisplayerBlockEntity> {
    /**
     * Built from block properties alone, matching the one-argument constructor.
     */
    public static final MapCodec<InfoDisplayerBlock> CODEC = simpleCodec(InfoDisplayerBlock::new);

    public InfoDisplayerBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<InfoDisplayerBlockEntity> getBlockEntityClass() {
        // Used with getBlockEntityType by IBE to find and cast the block entity at a position.
        return InfoDisplayerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends InfoDisplayerBlockEntity> getBlockEntityType() {
        // The registered type is looked up on each call, so registration must have completed
        // first.
        return TaovWeaponBlockEntities.INFO_DISPLAYER.get();
    }
}
