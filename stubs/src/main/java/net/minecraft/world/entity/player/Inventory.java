// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and offhand, with the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    /** The hotbar slot (0-8) in the main hand. */
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** Slots 0-35 main, 36-39 armour (feet to head), 40 offhand. */
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        List<ItemStack> list = listOf(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    public void setItem(int slot, ItemStack stack) {
        List<ItemStack> list = listOf(slot);
        if (list != null) {
            list.set(indexIn(slot), stack);
            setChanged();
        }
    }

    public ItemStack getSelected() {
        // Minecraft returns an empty stack when selected lies outside the hotbar; this stub
        // returns any main slot and throws past them.
        return items.get(selected);
    }

    /** Puts the stack into the first empty main slot; false if there is none. */
    public boolean add(ItemStack stack) {
        // Minecraft first tops up stacks of the same item and can add part of a stack; here only a
        // whole stack goes, into an empty slot.
        int free = items.indexOf(ItemStack.EMPTY);
        for (int i = 0; free < 0 && i < items.size(); i++) {
            free = items.get(i).isEmpty() ? i : -1;
        }
        if (stack.isEmpty() || free < 0) {
            return false;
        }
        items.set(free, stack.copy());
        stack.setCount(0);
        setChanged();
        return true;
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty) && armor.stream().allMatch(ItemStack::isEmpty)
                && offhand.stream().allMatch(ItemStack::isEmpty);
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        Collections.fill(armor, ItemStack.EMPTY);
        Collections.fill(offhand, ItemStack.EMPTY);
        setChanged();
    }

    /** Nothing to mark: the stacks live in this object only. */
    public void setChanged() {
    }

    private List<ItemStack> listOf(int slot) {
        if (slot < 0) {
            return null;
        }
        if (slot < items.size()) {
            return items;
        }
        if (slot < items.size() + armor.size()) {
            return armor;
        }
        return slot < getContainerSize() ? offhand : null;
    }

    private int indexIn(int slot) {
        return slot < items.size() ? slot : slot < items.size() + armor.size() ? slot - items.size() : slot - items.size() - armor.size();
    }
}
