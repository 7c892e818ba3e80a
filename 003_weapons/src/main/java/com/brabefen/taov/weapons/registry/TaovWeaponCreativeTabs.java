/*
 * Creates the mod's single creative tab and fills it when the game builds tab contents. register
 * attaches the tab to the mod event bus. addItems must be subscribed to
 * BuildCreativeModeTabContentsEvent, which fires once for each tab, and acts only for this one.
 */
package com.brabefen.taov.weapons.registry;

import com.brabefen.taov.core.foundation.registry.CreativeTabItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.NotNull;

public final class TaovWeaponCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "taov_weapons");

    /**
     * withTabsBefore places this tab after the spawn eggs tab. The icon is a method reference, so
     * the machine gun stack is built only when the tab asks for its icon.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            REGISTER.register(
                    "main",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.taov_weapons.main"))
                            .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                            .icon(TaovWeaponBlocks.MACHINE_GUN::asStack)
                            .build()
            );

    private TaovWeaponCreativeTabs() {
    }

    /**
     * Call this during mod construction, before registry events fire.
     */
    public static void register(@NotNull IEventBus modEventBus) {
        REGISTER.register(modEventBus);
    }

    public static void addItems(@NotNull BuildCreativeModeTabContentsEvent event) {
        // Compares resource keys so that vanilla and other mods' tabs are left untouched.
        if (!event.getTabKey().equals(MAIN.getKey())) {
            return;
        }

        // Hands the whole fill to the core helper with the taov_weapons namespace; no item is
        // listed here one by one.
        CreativeTabItems.addAllRegisteredItems(event, "taov_weapons");
    }
}
