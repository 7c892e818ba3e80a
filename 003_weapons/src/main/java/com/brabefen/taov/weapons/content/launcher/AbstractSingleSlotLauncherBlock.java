package com.brabefen.taov.weapons.content.launcher;

import com.brabefen.taov.weapons.content.block.RotatableSettingsBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable block of the single-slot launchers (rocket pod, rocket rack, Hellfire and TAU racks).
 * Redstone changes go to the block entity, the slot drops when the block is replaced, and an empty
 * hand opens the settings.
 */
public abstract class AbstractSingleSlotLauncherBlock<T extends AbstractSingleSlotLauncherBlockEntity> extends RotatableSettingsBlock<T> {

    protected AbstractSingleSlotLauncherBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties, AbstractSingleSlotLauncherBlockEntity::onRedstoneUpdate, AbstractSingleSlotLauncherBlockEntity::dropInventory);
    }
}
