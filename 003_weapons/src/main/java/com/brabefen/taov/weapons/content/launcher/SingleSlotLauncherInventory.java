/*
 * A single-slot item handler that holds at most one item. It accepts only stacks the owning
 * launcher approves, and it reports every content change back to the launcher.
 */
package com.brabefen.taov.weapons.content.launcher;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;

public class SingleSlotLauncherInventory extends ItemStackHandler {

    public static final int SLOT = 0;

    private final AbstractSingleSlotLauncherBlockEntity owner;

    public SingleSlotLauncherInventory(@NotNull AbstractSingleSlotLauncherBlockEntity owner) {
        super(1);
        this.owner = owner;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Inserting a stack of 16 stores 1 item and hands 15 back.
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return slot == SLOT && owner.canAcceptOuterStack(stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
        owner.onInventoryChanged();
    }
}
