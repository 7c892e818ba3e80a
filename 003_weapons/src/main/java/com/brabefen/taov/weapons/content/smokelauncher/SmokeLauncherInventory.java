/*
 * Stores smoke launcher ammunition in four slots and reports every content change to its Owner. A
 * stack is accepted if it maps to a smoke payload, or if it is a creative munition whose spec
 * allows smoke-launcher firing. Firing code takes one round with poll and can put it back into the
 * same slot with restore.
 */
package com.brabefen.taov.weapons.content.smokelauncher;

import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SmokeLauncherInventory extends ItemStackHandler {
    public static final int SLOT_COUNT = 4;
    private final Owner owner;

    public SmokeLauncherInventory(@NotNull Owner owner) {
        super(SLOT_COUNT);
        this.owner = owner;
    }

    @Override
    protected void onContentsChanged(int slot) {
        owner.onInventoryChanged();
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        // && binds tighter than ||, so the spec check applies only to creative munitions.
        return TaovShaolibPayloadMapper.smoke(stack).isPresent()
                || CreativeMunitionItem.is(stack) && CreativeMunitionItem.spec(stack).canFireFromSmokeLauncher();
    }

    /**
     * Sums the raw stack counts across all slots, creative munitions included.
     */
    public int ammunitionCount() {
        int count = 0;
        for (int i = 0; i < getSlots(); i++) {
            count += getStackInSlot(i).getCount();
        }
        return count;
    }

    @Nullable
    public PolledAmmo poll() {
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStackInSlot(i);
            // Creative munitions are skipped here even though isItemValid admits them, so poll
            // takes one smoke payload item from the lowest slot that holds one.
            if (CreativeMunitionItem.is(stack) || TaovShaolibPayloadMapper.smoke(stack).isEmpty()) {
                continue;
            }
            // With simulate false, the item is really removed and onContentsChanged notifies the
            // owner.
            ItemStack extracted = extractItem(i, 1, false);
            if (!extracted.isEmpty()) {
                return new PolledAmmo(i, extracted);
            }
        }
        return null;
    }

    public void restore(@NotNull PolledAmmo ammo) {
        // insertItem applies isItemValid and the slot limit; whatever is left over is placed by
        // hand below. For example, restoring 1 into a full slot of 64 grows it to 65.
        ItemStack remainder = insertItem(ammo.slot(), ammo.stack(), false);
        if (remainder.isEmpty()) {
            return;
        }

        ItemStack current = getStackInSlot(ammo.slot());
        if (current.isEmpty()) {
            setStackInSlot(ammo.slot(), remainder);
        } else if (ItemStack.isSameItemSameComponents(current, remainder)) {
            current.grow(remainder.getCount());
            setStackInSlot(ammo.slot(), current);
        }
    }

    public record PolledAmmo(int slot, ItemStack stack) {
        public PolledAmmo {
            // A null stack becomes EMPTY and any other stack is copied, so later changes to the
            // caller's stack don't alter the polled ammo.
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }
    }

    public interface Owner {
        void onInventoryChanged();
    }
}
