package com.brabefen.taov.weapons.content.machinegun;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.block.RotatableSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable machine gun aimed by its linked control seat. Redstone changes go to the block entity,
 * the inventory drops when the block is replaced, and an empty hand opens the settings.
 */
public class ControlSeatMachineGunBlock extends RotatableSettingsBlock<ControlSeatMachineGunBlockEntity> {
    public static final MapCodec<ControlSeatMachineGunBlock> CODEC = simpleCodec(ControlSeatMachineGunBlock::new);

    public ControlSeatMachineGunBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties, ControlSeatMachineGunBlockEntity::onRedstoneUpdate, ControlSeatMachineGunBlockEntity::dropInventory);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<ControlSeatMachineGunBlockEntity> getBlockEntityClass() {
        return ControlSeatMachineGunBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends ControlSeatMachineGunBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get();
    }
}
