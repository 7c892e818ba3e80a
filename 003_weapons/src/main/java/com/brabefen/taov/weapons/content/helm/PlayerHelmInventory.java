/*
 * A one-slot item handler that accepts only helm upgrade items and reports every contents change
 * to its owner.
 */
package com.brabefen.taov.weapons.content.helm;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;

public final class PlayerHelmInventory extends ItemStackHandler {
    public static final int SLOT_COUNT = 1;

    private final Owner owner;

    public PlayerHelmInventory(@NotNull Owner owner) {
        super(SLOT_COUNT);
        this.owner = owner;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // Runs on each slot change, letting the owner react.
        owner.onInventoryChanged();
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return stack.getItem() instanceof PlayerHelmUpgradeItem;
    }

    public interface Owner {
        void onInventoryChanged();
    }
}
