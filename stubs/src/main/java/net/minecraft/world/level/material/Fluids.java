// Stand-in for Minecraft's Fluids: the vanilla fluids the code names, registered under minecraft ids, water in its tag.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "minecraft:empty", new Fluid());
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "minecraft:water", new Fluid());

    static {
        // Vanilla's data pack puts water in this tag; the stand-in has no data packs.
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.of(WATER));
    }

    private Fluids() {
    }
}
