// Stand-in for Minecraft's CreativeModeTab: only the visibility choice used when filling a tab.
package net.minecraft.world.item;

public class CreativeModeTab {
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }
}
