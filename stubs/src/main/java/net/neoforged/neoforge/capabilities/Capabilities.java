// Stand-in for NeoForge's Capabilities: the built-in capabilities the code exposes.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        /** Context: the side asked from, or null for "any side". */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                BlockCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"));

        private ItemHandler() {
        }
    }
}
