/*
 * Defines the hellfire rack block as a single-slot launcher backed by HellFireRackBlockEntity,
 * supplying its codec and block entity type from the weapon registry.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class HellFireRackBlock extends AbstractSingleSlotLauncherBlock<HellFireRackBlockEntity> {
    /**
     * The codec builds the block from properties only, so no extra fields are serialized.
     */
    public static final MapCodec<HellFireRackBlock> CODEC = simpleCodec(HellFireRackBlock::new);
    public static final String ID = "hell_fire_rack";

    public HellFireRackBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<HellFireRackBlockEntity> getBlockEntityClass() {
        return HellFireRackBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HellFireRackBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.HELLFIRE_RACK.get();
    }
}
