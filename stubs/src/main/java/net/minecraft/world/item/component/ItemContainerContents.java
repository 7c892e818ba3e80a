// Stand-in for Minecraft's ItemContainerContents: the stacks an item carries inside it.
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /**
     * A plain list with empties as {}; the real codec writes slot-indexed entries, skips empty
     * slots and allows at most 256.
     */
    public static final Codec<ItemContainerContents> CODEC =
            ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::fromItems, contents -> contents.items);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
    }

    /** A copy of the first stack, or EMPTY. */
    public ItemStack copyOne() {
        return items.isEmpty() ? ItemStack.EMPTY : items.getFirst().copy();
    }

    /** Copies of the stacks. */
    public java.util.stream.Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemContainerContents other && items.size() == other.items.size()
                && java.util.stream.IntStream.range(0, items.size())
                        .allMatch(i -> ItemStack.matches(items.get(i), other.items.get(i)));
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
