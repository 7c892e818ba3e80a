// Stand-in for Create's SharedProperties: template blocks whose properties new blocks start from.
package com.simibubi.create.foundation.data;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.NotNull;

public final class SharedProperties {
    /** A plank-like template: wood colour, hardness 2, blast resistance 3. */
    private static final Block WOODEN = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0f, 3.0f));

    private SharedProperties() {
    }

    public static @NotNull Block stone() {
        return Blocks.STONE;
    }

    public static @NotNull Block wooden() {
        return WOODEN;
    }
}
