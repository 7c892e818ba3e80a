// Stand-in for Create's AllItems: the Create items the project's blocks are handled with (the wrench), registered when this class loads.
package com.simibubi.create;

import com.simibubi.create.content.equipment.wrench.WrenchItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final WrenchItem WRENCH = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(Create.ID, "wrench"),
            new WrenchItem(new Item.Properties()));

    private AllItems() {
    }

    /** Loads the class, so its entries are registered (Create's mod calls it in its RegisterEvent). */
    public static void register() {
    }
}
