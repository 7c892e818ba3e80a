/*
 * Holds machine-gun ammunition in nine slots and feeds the autocannon one round at a time. A slot
 * accepts a stack only if it is a creative munition allowed from a machine gun, or if it maps to a
 * Shaolib machine-gun projectile. When a round is requested, a usable creative munition is offered
 * first, without extracting anything. Otherwise one real item is extracted and wrapped together
 * with a callback that can put it back in its original slot. Every content change, including those
 * made while polling or restoring, is reported to the Owner.
 */
package com.brabefen.taov.weapons.content.gun;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.launcher.PreparedLaunchPayload;
import com.brabefen.taov.weapons.content.machinegun.AutocannonPayloadSource;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;

public class GunAmmoInventory extends ItemStackHandler implements AutocannonPayloadSource {
    public static final int SLOT_COUNT = 9;

    private final Owner owner;

    public GunAmmoInventory(Owner owner) {
        super(SLOT_COUNT);
        this.owner = owner;
    }

    @Override
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Creative munitions are judged by their spec, not by the projectile mapper that handles
        // ordinary items.
        if (CreativeMunitionItem.is(stack)) {
            return CreativeMunitionItem.spec(stack).canFireFromMachineGun();
        }
        return TaovShaolibPayloadMapper.machineGun(stack).isPresent();
    }

    @Override
    protected void onContentsChanged(int slot) {
        owner.onInventoryChanged();
    }

    @Override
    public @NotNull Optional<PreparedLaunchPayload> pollNextAutocannonPayload() {
        // Creative munition takes priority, so real stacks are not drawn while any slot holds a
        // creative munition that maps.
        Optional<PreparedLaunchPayload> creative = nextCreativePayload();
        if (creative.isPresent()) {
            return creative;
        }

        PolledAmmo polled = pollAutocannonAmmo();
        if (polled == null) {
            return Optional.empty();
        }

        Optional<TaovShaolibPayloadMapper.MappedProjectile> maybeProjectile =
                TaovShaolibPayloadMapper.machineGun(polled.stack());
        // If no projectile mapping exists, the extracted item is reinserted before returning
        // empty, so the failed lookup costs no ammunition.
        if (maybeProjectile.isEmpty()) {
            restore(polled);
            TaovWeapons.LOGGER.warn(
                    "Gun ammo slot accepted {}, but no Shaolib autocannon mapping exists.",
                    BuiltInRegistries.ITEM.getKey(polled.stack().getItem())
            );
            return Optional.empty();
        }

        // The restore callback returns the round to the slot it came from. For example, an item
        // taken from slot 3 is inserted back into slot 3.
        return Optional.of(PreparedLaunchPayload.consumed(
                maybeProjectile.orElseThrow(),
                polled.stack(),
                () -> restore(polled)
        ));
    }

    @Override
    public int ammunitionCount() {
        // Empty slots fail isItemValid and add nothing. For example, 32 rounds in slot 0 and 16 in
        // slot 4 give 48. Any creative munition returns Integer.MAX_VALUE before its spec is
        // checked.
        int count = 0;
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStackInSlot(i);
            if (CreativeMunitionItem.is(stack)) {
                return Integer.MAX_VALUE;
            }
            if (isItemValid(i, stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private Optional<PreparedLaunchPayload> nextCreativePayload() {
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStackInSlot(i);
            if (!CreativeMunitionItem.is(stack)) {
                continue;
            }
            CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
            if (!spec.canFireFromMachineGun()) {
                continue;
            }
            // Creative payloads are looked up by munition type id and traits rather than by the
            // stack. A creative item with no mapping is skipped, and the scan moves on to the next
            // slot.
            Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped =
                    TaovShaolibPayloadMapper.byId(spec.munitionType().id(), spec.payloadTraits());
            if (mapped.isPresent()) {
                return Optional.of(PreparedLaunchPayload.virtual(mapped.orElseThrow(), stack));
            }
        }
        return Optional.empty();
    }

    private PolledAmmo pollAutocannonAmmo() {
        for (int i = 0; i < getSlots(); i++) {
            ItemStack stack = getStackInSlot(i);
            // Creative stacks are skipped here so they are never extracted. The scan runs upward
            // from slot 0, so the lowest valid slot is drained first.
            if (!isItemValid(i, stack) || CreativeMunitionItem.is(stack)) {
                continue;
            }
            // Passing false as the simulate flag removes one item for real, which also triggers
            // onContentsChanged.
            ItemStack extracted = extractItem(i, 1, false);
            if (!extracted.isEmpty()) {
                return new PolledAmmo(i, extracted);
            }
        }
        // Null means no real ammunition was found in any slot.
        return null;
    }

    private void restore(PolledAmmo polled) {
        // Leftover comes back if the slot can no longer take the whole stack. That leftover is
        // only logged and is not kept anywhere in this inventory.
        ItemStack remainder = insertItem(polled.slot(), polled.stack(), false);
        if (!remainder.isEmpty()) {
            TaovWeapons.LOGGER.warn("Could not restore unmapped gun ammo stack {}; dropping it from the firing cycle.", remainder);
        }
    }

    public interface Owner {
        void onInventoryChanged();
    }

    /**
     * The slot is kept so that restore targets the exact slot the item came from.
     */
    private record PolledAmmo(int slot, ItemStack stack) {
    }
}
