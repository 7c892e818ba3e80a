/*
 * The ammunition store for the autocannon launcher. It offers slot item access, an ammunition
 * count and a poll that returns the next prepared payload, or empty.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.brabefen.taov.weapons.content.launcher.PreparedLaunchPayload;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public interface AutocannonPayloadSource {
    int getSlots();

    @NotNull ItemStack getStackInSlot(int slot);

    @NotNull Optional<PreparedLaunchPayload> pollNextAutocannonPayload();

    int ammunitionCount();
}
