// Stand-in for Minecraft's Blocks: the vanilla blocks the code names, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers only these nine blocks under minecraft ids, while Minecraft's Blocks registers every
 * vanilla block.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F)));
    public static final Block DISPENSER = register("dispenser", new Block(BlockBehaviour.Properties.of().strength(3.5F)));
    public static final Block TNT = register("tnt", new Block(BlockBehaviour.Properties.of()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().strength(100.0F).noOcclusion()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + name, block);
    }
}
