// Stand-in for LowDragLib2's ItemHandlerSlot: one index of an item handler, with a placement check.
package com.lowdragmc.lowdraglib2.gui.slot;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class ItemHandlerSlot {
    public final IItemHandler handler;
    public final int index;
    public Predicate<ItemStack> canPlace = stack -> true;

    public ItemHandlerSlot(IItemHandler handler, int index) {
        this.handler = handler;
        this.index = index;
    }

    public ItemHandlerSlot setCanPlace(Predicate<ItemStack> canPlace) {
        this.canPlace = canPlace;
        return this;
    }
}
