// Stand-in for Sable's SableAssemblyPlatform: setIgnoreOnPlace marks a level while an assembly places its blocks; the stand-in level doesn't consult the mark, so those blocks still run onPlace.
package dev.ryanhcode.sable.platform;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class SableAssemblyPlatform {
    public static final SableAssemblyPlatform INSTANCE = new SableAssemblyPlatform();

    private final Set<Level> ignoring = Collections.newSetFromMap(new WeakHashMap<>());

    private SableAssemblyPlatform() {
    }

    public synchronized void setIgnoreOnPlace(Level level, boolean ignore) {
        if (ignore) {
            ignoring.add(level);
        } else {
            ignoring.remove(level);
        }
    }
}
