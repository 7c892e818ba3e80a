// Stand-in for LowDragLib2's ItemStackTexture: a texture showing item stacks.
package com.lowdragmc.lowdraglib2.gui.texture;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ItemStackTexture(List<ItemStack> stacks) implements IGuiTexture {
    public ItemStackTexture(ItemStack... stacks) {
        this(List.of(stacks));
    }

    @Override
    public IGuiTexture copy() {
        return new ItemStackTexture(stacks.stream().map(ItemStack::copy).toList());
    }
}
