// Stand-in for Sable's SableAssemblyPlatform: setIgnoreOnPlace, called around an assembly's placing of its blocks, does nothing; the stand-in level runs those blocks' onPlace as any other's.
package dev.ryanhcode.sable.platform;

import net.minecraft.world.level.Level;

public final class SableAssemblyPlatform {
    public static final SableAssemblyPlatform INSTANCE = new SableAssemblyPlatform();

    private SableAssemblyPlatform() {
    }

    /** The stand-in level never skips onPlace, so there is nothing to mark. */
    public void setIgnoreOnPlace(Level level, boolean ignore) {
    }
}
