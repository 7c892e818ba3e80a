// Stand-in for Minecraft's CreativeModeTab: a titled tab with an icon and the items put in it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    private final Component displayName;
    /**
     * Kept but never called in this stub, so no icon stack is ever made; Minecraft's tab calls
     * this supplier on its first getIconItem and keeps the stack.
     */
    private final Supplier<ItemStack> iconGenerator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;

    private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, List<ResourceKey<CreativeModeTab>> tabsBefore) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.tabsBefore = tabsBefore;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<ResourceKey<CreativeModeTab>> tabsBefore() {
        return tabsBefore;
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, List.copyOf(tabsBefore));
        }
    }
}
