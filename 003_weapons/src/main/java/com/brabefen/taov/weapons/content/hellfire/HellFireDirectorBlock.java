/*
 * Defines a fully rotatable block tied to the hell fire director block entity. The IBE methods
 * give that entity's class and its registered type, and CODEC rebuilds the block from its
 * properties alone.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class HellFireDirectorBlock extends FullRotationBlock implements IBE<HellFireDirectorBlockEntity> {
    public static final MapCodec<HellFireDirectorBlock> CODEC = simpleCodec(HellFireDirectorBlock::new);
    public static final String ID = "hell_fire_director";

    public HellFireDirectorBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<HellFireDirectorBlockEntity> getBlockEntityClass() {
        return HellFireDirectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HellFireDirectorBlockEntity> getBlockEntityType() {
        // Resolved at call time from the registry holder, so it needs registration to be complete.
        return TaovWeaponBlockEntities.HELLFIRE_DIRECTOR.get();
    }
}
