package com.brabefen.taov.weapons.content.rocketpod;

import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractRackedRocketBlockItem;
import com.brabefen.taov.weapons.registry.TaovWeaponBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlockItem;

/**
 * A last-in-first-out store kept in the tube's custom data under ROOT_KEY. It holds a "size" count
 * plus one-item entries "slot_0" to "slot_{size-1}", with slot_0 at the bottom.
 */
public final class RocketPodTubeInventory {

    /// Maximum amount of ammunition items that can be stored in one Rocket Pod Tube.
    public static final int MAX_SIZE = 9;

    private static final String ROOT_KEY = "RocketPodTubeInventory";
    private static final String COUNT_KEY = "size";
    private static final String SLOT_PREFIX = "slot_";

    private RocketPodTubeInventory() {
    }

    /// Checks whether the given ItemStack is a Rocket Pod Tube item.
    ///
    /// @param stack the ItemStack to check
    /// @return true if the stack is a Rocket Pod Tube item, false otherwise
    public static boolean isTube(@NotNull ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == TaovWeaponBlocks.ROCKET_POD_TUBE.asItem();
    }

    /// Checks whether the given item can be loaded into a Rocket Pod Tube.
    ///
    /// @param item the item to check
    /// @return true if the item can be loaded into a Rocket Pod Tube, false otherwise
    public static boolean canLoad(@NotNull Item item) {
        return item instanceof AbstractRackedRocketBlockItem;
    }

    /// Checks whether the given ItemStack can be loaded into a Rocket Pod Tube.
    ///
    /// @param stack the ItemStack to check
    /// @return true if the ItemStack can be loaded into a Rocket Pod Tube, false otherwise
    public static boolean canLoad(@NotNull ItemStack stack) {
        return !stack.isEmpty() && canLoad(stack.getItem());
    }

    /// Gets the amount of ammunition loaded in the Rocket Pod Tube.
    ///
    /// @param tubeStack the ItemStack of the Rocket Pod Tube to check
    /// @return the amount of ammunition loaded in the tube
    public static int count(@NotNull ItemStack tubeStack) {
        if (!isTube(tubeStack)) return 0;
        // The stored count is clamped to 0..MAX_SIZE, so an out-of-range value never reaches past
        // the slots. For example, 12 reads as 9 and -3 reads as 0.
        return Math.max(0, Math.min(MAX_SIZE, root(tubeStack).getInt(COUNT_KEY)));
    }

    /// Checks whether the Rocket Pod Tube is empty.
    ///
    /// @param tubeStack the ItemStack of the Rocket Pod Tube to check
    /// @return true if the tube is empty, false otherwise
    public static boolean isEmpty(@NotNull ItemStack tubeStack) {
        return count(tubeStack) <= 0;
    }

    /// Inserts a single racked rocket item into a Rocket Pod Tube. Returns the remaining stack that didn't fit into the tube. If the entire stack was inserted, the return value will be ItemStack#EMPTY.
    ///
    /// @param tubeStack       the ItemStack of the Rocket Pod Tube to insert to
    /// @param projectileStack the ItemStack of ammunition to insert into the tube
    /// @param registries      the registry provider, normally the registryAccess() of the level
    /// @param simulate        whether to just simulate the insertion (true), or actually insert the item into the tube (false)
    /// @return the remaining stack that didn't fit into the tube
    public static @NotNull ItemStack insert(@NotNull ItemStack tubeStack, @NotNull ItemStack projectileStack, HolderLookup.@NotNull Provider registries, boolean simulate) {
        // Rejected input is returned as the same instance, unchanged.
        if (!isTube(tubeStack) || !canLoad(projectileStack)) return projectileStack;

        int size = count(tubeStack);
        if (size >= MAX_SIZE) return projectileStack;

        // Each call stores exactly one item, whatever the input count.
        ItemStack stored = projectileStack.copy();
        stored.setCount(1);

        if (!simulate) {
            CompoundTag root = root(tubeStack);
            // The new item goes on top. With size 2 it writes slot_2 and the count becomes 3.
            root.put(slotKey(size), stored.save(registries, new CompoundTag()));
            root.putInt(COUNT_KEY, size + 1);
            writeRoot(tubeStack, root);
        }

        // The caller's stack is never shrunk, even when inserting for real. A stack of 4 returns a
        // new stack of 3, which the caller must use in its place.
        ItemStack remainder = projectileStack.copy();
        remainder.shrink(1);
        return remainder.isEmpty() ? ItemStack.EMPTY : remainder;
    }

    /// Gets the top ammunition item of the Rocket Pod Tube without removing it.
    ///
    /// @param tubeStack the Rocket Pod Tube ItemStack
    /// @param registries the registry provider
    /// @return the next ammo to load from the tube
    public static @NotNull ItemStack peek(@NotNull ItemStack tubeStack, HolderLookup.@NotNull Provider registries) {
        int size = count(tubeStack);
        if (size <= 0) return ItemStack.EMPTY;
        return stackAt(root(tubeStack), size - 1, registries);
    }

    /// Takes the top ammunition item out of the Rocket Pod Tube. If the tube is empty, the return value will be ItemStack#EMPTY.
    ///
    /// @param tubeStack  the Rocket Pod Tube ItemStack
    /// @param registries the registry provider
    /// @param simulate whether to just get the ammo item without removing it (true), or actually take it from the tube (false)
    /// @return the next ammo to load from the tube
    public static @NotNull ItemStack pop(@NotNull ItemStack tubeStack, HolderLookup.@NotNull Provider registries, boolean simulate) {
        int size = count(tubeStack);
        if (size <= 0) return ItemStack.EMPTY;
        final CompoundTag root = root(tubeStack);
        int index = size - 1;
        // A missing or unreadable slot yields EMPTY, yet a real pop still lowers the count.
        ItemStack stack = stackAt(root, index, registries);
        if (!simulate) {
            root.remove(slotKey(index));
            // The removed index equals the new count.
            root.putInt(COUNT_KEY, index);
            writeRoot(tubeStack, root);
        }
        return stack;
    }

    /// Gets the block states for visual rendering. The order of the block states is from the bottom to the top.
    ///
    /// @return the block state list for visual rendering
    public static @NotNull List<BlockState> renderedStates(@NotNull ItemStack tubeStack, HolderLookup.@NotNull Provider registries) {
        int size = count(tubeStack);
        if (size <= 0) return List.of();

        CompoundTag root = root(tubeStack);
        List<BlockState> states = new ArrayList<>(size);

        // Iterates bottom to top. Slots that are empty or not projectile blocks are skipped, so
        // the list can be shorter than count().
        for (int i = 0; i < size; i++) {
            ItemStack stack = stackAt(root, i, registries);

            if (stack.getItem() instanceof ProjectileBlockItem projectileItem)
                states.add(projectileItem.getBlock().defaultBlockState());
        }

        return states;
    }

    private static @NotNull CompoundTag root(@NotNull ItemStack tubeStack) {
        CustomData customData = tubeStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // copyTag gives a copy, so edits to the returned root reach the stack only through
        // writeRoot. A missing or mistyped root yields a fresh empty tag.
        CompoundTag tag = customData.copyTag();

        if (!tag.contains(ROOT_KEY, Tag.TAG_COMPOUND)) return new CompoundTag();
        return tag.getCompound(ROOT_KEY);
    }

    private static void writeRoot(@NotNull ItemStack tubeStack, @NotNull CompoundTag root) {
        CustomData.update(DataComponents.CUSTOM_DATA, tubeStack, tag -> {
            // At zero the whole root is dropped, so an emptied tube carries no leftover slots.
            if (Math.max(0, root.getInt(COUNT_KEY)) <= 0) {
                tag.remove(ROOT_KEY);
                return;
            }

            tag.put(ROOT_KEY, root);
        });
    }

    private static @NotNull ItemStack stackAt(@NotNull CompoundTag root, int index, HolderLookup.@NotNull Provider registries) {
        if (!root.contains(slotKey(index), Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
        // Data that can't be parsed reads as EMPTY instead of throwing.
        return ItemStack.parseOptional(registries, root.getCompound(slotKey(index)));
    }

    private static @NotNull String slotKey(int index) {
        return SLOT_PREFIX + index;
    }

}
