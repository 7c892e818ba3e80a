/*
 * A four-slot ammunition store that supplies the machine gun's autocannon payloads. A creative
 * munition whose spec allows machine-gun fire is served first, as a virtual payload, without
 * removing the item. Otherwise one item is extracted from the first slot holding mappable ammo and
 * wrapped as a consumed payload, whose callback reinserts it. Every content change is forwarded to
 * the Owner.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.launcher.PreparedLaunchPayload;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MachineGunInventory extends ItemStackHandler implements AutocannonPayloadSource {

    public static final int SLOT_COUNT = 4;

    private final Owner owner;

    public MachineGunInventory(@NotNull Owner owner) {
        super(SLOT_COUNT);
        this.owner = owner;
    }

    @Override
    protected void onContentsChanged(int slot) {
        owner.onInventoryChanged();
    }

    /**
     * Accepts only items with a machine-gun projectile mapping, or creative munitions whose spec
     * allows machine-gun fire.
     */
    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        return TaovShaolibPayloadMapper.machineGun(stack).isPresent()
                || (CreativeMunitionItem.is(stack) && CreativeMunitionItem.spec(stack).canFireFromMachineGun());
    }

    /**
     * Sums raw stack counts across all slots, creative munition stacks included.
     */
    @Override
    public int ammunitionCount() {
        int count = 0;
        for (int slot = 0; slot < getSlots(); slot++) {
            count += getStackInSlot(slot).getCount();
        }
        return count;
    }

    /**
     * Creative payloads win even if real ammo is present. If the polled item fails to map, it is
     * reinserted at once and a warning is logged.
     */
    @Override
    public @NotNull Optional<PreparedLaunchPayload> pollNextAutocannonPayload() {
        Optional<PreparedLaunchPayload> creative = nextCreativePayload();
        if (creative.isPresent()) {
            return creative;
        }
        PolledAmmo ammo = poll();
        if (ammo == null) {
            return Optional.empty();
        }
        Optional<TaovShaolibPayloadMapper.MappedProjectile> maybeProjectile =
                TaovShaolibPayloadMapper.machineGun(ammo.stack());
        if (maybeProjectile.isEmpty()) {
            restore(ammo);
            TaovWeapons.LOGGER.warn(
                    "Autocannon cannot map payload item {}",
                    BuiltInRegistries.ITEM.getKey(ammo.stack().getItem())
            );
            return Optional.empty();
        }
        // The callback reinserts the extracted item into the slot it came from.
        return Optional.of(
                PreparedLaunchPayload.consumed(
                        maybeProjectile.orElseThrow(),
                        ammo.stack(),
                        () -> restore(ammo)
                )
        );
    }

    /**
     * Returns the first creative slot whose spec allows machine-gun fire and whose munition id
     * maps; that stack stays in the inventory.
     */
    private @NotNull Optional<PreparedLaunchPayload> nextCreativePayload() {
        for (int slot = 0; slot < getSlots(); slot++) {
            ItemStack stack = getStackInSlot(slot);
            if (!CreativeMunitionItem.is(stack)) {
                continue;
            }
            CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
            if (!spec.canFireFromMachineGun()) {
                continue;
            }
            Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped =
                    TaovShaolibPayloadMapper.byId(spec.munitionType().id(), spec.payloadTraits());
            if (mapped.isPresent()) {
                return Optional.of(PreparedLaunchPayload.virtual(mapped.orElseThrow(), stack));
            }
        }
        return Optional.empty();
    }

    /**
     * Skips creative items and unmapped stacks, and really extracts one item (simulate is false).
     * Returns that slot with the single item, or null when no slot yields ammo.
     */
    public @Nullable PolledAmmo poll() {
        for (int slot = 0; slot < getSlots(); slot++) {
            ItemStack stack = getStackInSlot(slot);
            if (CreativeMunitionItem.is(stack)) {
                continue;
            }
            if (TaovShaolibPayloadMapper.machineGun(stack).isEmpty()) {
                continue;
            }
            ItemStack extracted = extractItem(slot, 1, false);
            if (!extracted.isEmpty()) {
                return new PolledAmmo(slot, extracted);
            }
        }
        return null;
    }

    /**
     * Tries a normal insert first. Any remainder goes straight into an empty slot, or is added
     * with grow onto a matching stack.
     */
    public void restore(@NotNull PolledAmmo ammo) {
        ItemStack remainder = insertItem(ammo.slot(), ammo.stack(), false);
        if (!remainder.isEmpty()) {
            ItemStack current = getStackInSlot(ammo.slot());
            if (current.isEmpty()) {
                setStackInSlot(ammo.slot(), remainder);
            } else if (ItemStack.isSameItemSameComponents(current, remainder)) {
                current.grow(remainder.getCount());
                setStackInSlot(ammo.slot(), current);
            }
        }
    }

    @FunctionalInterface
    public interface Owner {
        void onInventoryChanged();
    }

    /**
     * The compact constructor turns null into EMPTY and copies the stack, so later changes to the
     * caller's stack do not reach the record.
     */
    public record PolledAmmo(int slot, ItemStack stack) {
        public PolledAmmo {
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }
    }
}
