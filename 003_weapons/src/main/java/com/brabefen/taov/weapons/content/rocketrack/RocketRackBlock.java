/*
 * Rocket rack launcher block, built on the single-slot launcher base. It ties that base to
 * RocketRackBlockEntity by returning both the entity class and the registered entity type.
 */
package com.brabefen.taov.weapons.content.rocketrack;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class RocketRackBlock extends AbstractSingleSlotLauncherBlock<RocketRackBlockEntity> {

    /**
     * The codec builds the block from its properties alone and is returned by codec().
     */
    public static final MapCodec<RocketRackBlock> CODEC = simpleCodec(RocketRackBlock::new);
    public static final String ID = "rocket_rack";

    public RocketRackBlock(BlockBehaviour.@NotNull Properties properties) {
        super(properties);
    }

    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<RocketRackBlockEntity> getBlockEntityClass() {
        return RocketRackBlockEntity.class;
    }

    /**
     * The type is read from the registry holder each time it is asked for, so it must not be
     * called before block entity registration has finished.
     */
    public BlockEntityType<? extends RocketRackBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.ROCKET_RACK.get();
    }

}
