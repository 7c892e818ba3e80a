/*
 * Gives an item stack a default spec unless its component patch explicitly sets one.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

final class DynamicMunitionItemSupport {
    private DynamicMunitionItemSupport() {
    }

    static void injectDefaultsIfMissing(ItemStack stack, Supplier<DynamicMunitionSpec> defaults) {
        // The patch holds an Optional: null when the stack never patched the component, empty when
        // the patch removed it. Both cases get the defaults, and a value inherited only from the
        // item's prototype components does not count.
        var explicitSpec = stack.getComponentsPatch().get(TaovWeaponDataComponents.DYNAMIC_MUNITION.get());
        if (explicitSpec == null || explicitSpec.isEmpty()) {
            stack.set(TaovWeaponDataComponents.DYNAMIC_MUNITION.get(), defaults.get());
        }
    }
}
