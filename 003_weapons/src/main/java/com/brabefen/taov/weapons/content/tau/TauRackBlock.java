/*
 * Defines the tau rack as a single-slot launcher block. It hands the shared launcher base its
 * codec, its block entity class, and its block entity type from the weapons registry.
 */
package com.brabefen.taov.weapons.content.tau;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

public class TauRackBlock extends AbstractSingleSlotLauncherBlock<TauRackBlockEntity> {
    /**
     * simpleCodec derives the codec from the properties-only constructor. This is why that
     * constructor must stay available.
     */
    public static final MapCodec<TauRackBlock> CODEC = simpleCodec(TauRackBlock::new);
    public static final String ID = "tau_rack";

    public TauRackBlock(@NotNull BlockBehaviour.Properties pProperties) {
        super(pProperties);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<TauRackBlockEntity> getBlockEntityClass() {
        return TauRackBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TauRackBlockEntity> getBlockEntityType() {
        // The type is looked up from the registry entry each time this is called rather than
        // stored in a field.
        return TaovWeaponBlockEntities.TAU_RACK.get();
    }
}
