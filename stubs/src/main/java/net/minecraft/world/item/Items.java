// Stand-in for Minecraft's Items: the vanilla items the code names (and the vanilla blocks' items), registered under minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, "minecraft:air", new Item(new Item.Properties()));
    /**
     * A plain Item here, unlike the real CompassItem, so it has no lodestone tracking.
     */
    public static final Item COMPASS = Registry.register(BuiltInRegistries.ITEM, "minecraft:compass", new Item(new Item.Properties()));
    public static final Item STONE = blockItem(Blocks.STONE);
    public static final Item DIRT = blockItem(Blocks.DIRT);
    public static final Item DIAMOND_BLOCK = blockItem(Blocks.DIAMOND_BLOCK);
    public static final Item BARRIER = blockItem(Blocks.BARRIER);
    public static final Item DISPENSER = blockItem(Blocks.DISPENSER);
    public static final Item TNT = blockItem(Blocks.TNT);
    public static final Item STONE_SLAB = blockItem(Blocks.STONE_SLAB);

    private Items() {
    }

    private static Item blockItem(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }
}
