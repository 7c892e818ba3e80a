// Stand-in for Minecraft's Blocks: the vanilla blocks the code names, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");

    private Blocks() {
    }

    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + name, new Block(BlockBehaviour.Properties.of()));
    }
}
