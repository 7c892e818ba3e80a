/*
 * Fills a creative tab with every item registered under one namespace by walking the global item
 * registry and adding a stack for each match, skipping air; items appear in registry iteration
 * order.
 */
package com.brabefen.taov.core.foundation.registry;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.jetbrains.annotations.NotNull;

public final class CreativeTabItems {

    private CreativeTabItems() {
    }

    public static void addAllRegisteredItems(@NotNull BuildCreativeModeTabContentsEvent event, @NotNull String modId) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(modId, "modId");
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (item != Items.AIR && id != null && modId.equals(id.getNamespace())) {
                // PARENT_TAB_ONLY keeps these stacks out of the search tab, so they show only in
                // the tab being built.
                event.accept(new ItemStack(item), CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
            }
        }
    }
}
