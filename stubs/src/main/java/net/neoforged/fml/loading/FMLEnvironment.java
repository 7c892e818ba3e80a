// Stand-in for FML's FMLEnvironment: the physical side, set by the start.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The start sets this before constructing the mods; a single-player client is the default. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
