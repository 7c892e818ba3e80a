// Stand-in for CBC's AutocannonAmmoContainerItem: a magazine holding main and tracer rounds (CBCDataComponents.AMMO_CONTAINER) and a tracer spacing.
package rbasamoyai.createbigcannons.munitions.autocannon.ammo_container;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import rbasamoyai.createbigcannons.index.CBCDataComponents;

public class AutocannonAmmoContainerItem extends Item {
    private final boolean creative;

    public AutocannonAmmoContainerItem(Item.Properties properties, boolean creative) {
        super(properties);
        this.creative = creative;
    }

    public boolean isCreative() {
        return creative;
    }

    public static ItemStack getMainAmmoStack(ItemStack container) {
        return slot(container, 0);
    }

    public static ItemStack getTracerAmmoStack(ItemStack container) {
        return slot(container, 1);
    }

    public static int getTotalAmmoCount(ItemStack container) {
        return getMainAmmoStack(container).getCount() + getTracerAmmoStack(container).getCount();
    }

    /** Main rounds between two tracers; at least 1. */
    public static int getTracerSpacing(ItemStack container) {
        return Math.max(1, container.getOrDefault(CBCDataComponents.TRACER_SPACING, 1));
    }

    private static ItemStack slot(ItemStack container, int slot) {
        return container.getOrDefault(CBCDataComponents.AMMO_CONTAINER, ItemContainerContents.EMPTY).stream()
                .skip(slot).findFirst().map(ItemStack::copy).orElse(ItemStack.EMPTY);
    }
}
