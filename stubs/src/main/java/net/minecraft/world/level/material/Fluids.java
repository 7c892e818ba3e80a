// Stand-in for Minecraft's Fluids: the vanilla fluids the code names, registered under minecraft ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "minecraft:empty", new Fluid());

    private Fluids() {
    }
}
