/*
 * Adds one creative tab to the registry and fills it with the mod's items when the game builds tab
 * contents. register must run on the mod event bus, and addItems must be subscribed to
 * BuildCreativeModeTabContentsEvent.
 */
package com.brabefen.taov.arcade.infrastructure.registry;

import com.brabefen.taov.core.foundation.registry.CreativeTabItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ArcadeCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "taov_arcade");

    /**
     * The tab is ordered after the spawn eggs tab. The icon supplier is lazy, so the seat marker
     * item is looked up only when the tab is drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register(
                    "main",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.taov_arcade.main"))
                            .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                            .icon(() -> new ItemStack(ArcadeBlocks.SEAT_MARKER_ITEM.get()))
                            .build()
            );

    private ArcadeCreativeTabs() {
    }

    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }

    public static void addItems(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every tab, so any tab other than this one returns here untouched.
        if (!event.getTabKey().equals(MAIN.getKey())) {
            return;
        }

        CreativeTabItems.addAllRegisteredItems(event, "taov_arcade");
    }
}
