// Stand-in for Registrate's BlockEntry: a handle to a registered block.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

public class BlockEntry<T extends Block> extends RegistryEntry<Block, T> {
    public BlockEntry(@NotNull Supplier<? extends T> delegate) {
        super(delegate);
    }

    public @NotNull Item asItem() {
        return get().asItem();
    }

    public @NotNull ItemStack asStack() {
        return new ItemStack(get());
    }
}
