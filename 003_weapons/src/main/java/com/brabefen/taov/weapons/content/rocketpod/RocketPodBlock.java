/*
 * Declares the rocket pod launcher block, a single-slot launcher whose behaviour lives in its
 * block entity. This class only ties the block to RocketPodBlockEntity, by class and by registered
 * type, and supplies the codec used to serialize the block.
 */
package com.brabefen.taov.weapons.content.rocketpod;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class RocketPodBlock extends AbstractSingleSlotLauncherBlock<RocketPodBlockEntity> {
    /**
     * Built from the properties-only constructor, so the codec carries no block fields beyond the
     * properties.
     */
    public static final MapCodec<RocketPodBlock> CODEC = simpleCodec(RocketPodBlock::new);
    public static final String ID = "rocket_pod";

    public RocketPodBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<RocketPodBlockEntity> getBlockEntityClass() {
        return RocketPodBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RocketPodBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.ROCKET_POD.get();
    }
}
