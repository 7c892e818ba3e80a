/*
 * Ammo entry for display. The stack is stored as a one-item copy, and displayCount, floored at
 * zero, carries the quantity; the short constructor uses 1.
 */
package com.brabefen.taov.core.cannon.mount;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public record CannonAmmoSlot(@NotNull ItemStack stack, int displayCount) {
    public CannonAmmoSlot(@NotNull ItemStack stack) {
        this(stack, 1);
    }

    public CannonAmmoSlot {
        stack = stack.copyWithCount(1);
        displayCount = Math.max(0, displayCount);
    }

    @NotNull
    public ItemStack stack() {
        return stack;
    }
}
