// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: collects the stacks mods add to one creative tab.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /**
     * The visibility is ignored and each stack goes into one list, where NeoForge's places it in
     * the tab, the search tab or both.
     */
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        entries.add(stack);
    }
}
