/*
 * Pulls fuze, tracer and payload stacks out of a munition item so fire code can read them the same
 * way for every ammo kind. fromPayload checks the payload's own components first and then the
 * projectile nested in an autocannon cartridge. When an autocannon tracer flag is set, it falls
 * back to a count-one copy of the round as the tracer. effectiveProjectile gives the nested
 * projectile if there is one, else a copy of the payload. The PayloadItems record stores its own
 * copies of whatever stacks it receives.
 */
package com.brabefen.taov.weapons.air;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonCartridgeItem;

public final class TaovWeaponPayloadItems {
    private TaovWeaponPayloadItems() {
    }

    @NotNull
    public static PayloadItems fromPayload(@NotNull ItemStack payload) {
        if (payload.isEmpty()) {
            return PayloadItems.EMPTY;
        }

        ItemStack nestedProjectile = nestedProjectile(payload);
        ItemStack fuze = firstNonEmpty(
                componentItem(payload, CBCDataComponents.FUZE),
                componentItem(nestedProjectile, CBCDataComponents.FUZE)
        );
        ItemStack tracer = firstNonEmpty(
                componentItem(payload, CBCDataComponents.TRACER),
                componentItem(nestedProjectile, CBCDataComponents.TRACER)
        );

        // Autocannon tracers are a flag, not a stored item; use the round itself as the tracer marker.
        if (tracer.isEmpty() && isAutocannonTracer(payload, nestedProjectile)) {
            // A cartridge reports its nested projectile as the tracer, not the cartridge itself;
            // other rounds report themselves.
            tracer = marker(nestedProjectile.isEmpty() ? payload : nestedProjectile);
        }

        return new PayloadItems(fuze, tracer, payload);
    }

    @NotNull
    public static ItemStack effectiveProjectile(@NotNull ItemStack payload) {
        ItemStack nestedProjectile = nestedProjectile(payload);
        return nestedProjectile.isEmpty() ? copy(payload) : nestedProjectile;
    }

    @NotNull
    private static ItemStack nestedProjectile(@NotNull ItemStack payload) {
        if (payload.getItem() instanceof AutocannonCartridgeItem) {
            return AutocannonCartridgeItem.getProjectileStack(payload);
        }
        return ItemStack.EMPTY;
    }

    private static boolean isAutocannonTracer(@NotNull ItemStack payload, @NotNull ItemStack nestedProjectile) {
        // The ammo item's own tracer check counts, and so does the AUTOCANNON_TRACER component on
        // either the payload or the nested stack; a missing component reads as false.
        if (payload.getItem() instanceof AutocannonAmmoItem ammoItem && ammoItem.isTracer(payload)) {
            return true;
        }

        return (boolean) payload.getOrDefault(CBCDataComponents.AUTOCANNON_TRACER, false)
                || (boolean) nestedProjectile.getOrDefault(CBCDataComponents.AUTOCANNON_TRACER, false);
    }

    @NotNull
    private static ItemStack componentItem(
            @NotNull ItemStack stack,
            @NotNull DataComponentType<ItemContainerContents> component
    ) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // A missing component becomes an empty container, and copyOne gives a copy of its first
        // item, or an empty stack when it holds nothing.
        return stack.getOrDefault(component, ItemContainerContents.EMPTY).copyOne();
    }

    @NotNull
    private static ItemStack firstNonEmpty(@NotNull ItemStack first, @NotNull ItemStack second) {
        return first.isEmpty() ? second : first;
    }

    @NotNull
    private static ItemStack marker(@NotNull ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack marker = stack.copy();
        // Count is forced to 1, so the marker names the round type and not the size of the stack
        // it came from.
        marker.setCount(1);
        return marker;
    }

    public record PayloadItems(ItemStack fuzeItem, ItemStack tracerItem, ItemStack payloadItem) {
        public static final PayloadItems EMPTY = new PayloadItems(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);

        /**
         * copy also turns null into ItemStack.EMPTY, so no component of the record is ever null.
         */
        public PayloadItems {
            fuzeItem = copy(fuzeItem);
            tracerItem = copy(tracerItem);
            payloadItem = copy(payloadItem);
        }
    }

    @NotNull
    private static ItemStack copy(ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }
}
