/*
 * Copies item handler contents into an unmodifiable list and writes such a list back. Stacks are
 * copied in both directions, so a snapshot and the live slots never share instances.
 */
package com.brabefen.taov.weapons.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.NotNull;

public final class InventoryStateSnapshots {
    private InventoryStateSnapshots() {
    }

    public static @NotNull List<ItemStack> snapshot(@NotNull IItemHandlerModifiable inventory, int slotCount) {
        List<ItemStack> stacks = new ArrayList<>(slotCount);
        for (int slot = 0; slot < slotCount; slot++) {
            stacks.add(inventory.getStackInSlot(slot).copy());
        }
        return List.copyOf(stacks);
    }

    public static void apply(@NotNull IItemHandlerModifiable inventory, int slotCount, @NotNull List<ItemStack> snapshot) {
        for (int slot = 0; slot < slotCount; slot++) {
            // Missing or null entries clear the slot. For example, a 3-entry snapshot applied with
            // slotCount 5 empties slots 3 and 4, and extra entries are ignored.
            ItemStack stack = slot < snapshot.size() ? snapshot.get(slot) : ItemStack.EMPTY;
            inventory.setStackInSlot(slot, stack == null ? ItemStack.EMPTY : stack.copy());
        }
    }
}
