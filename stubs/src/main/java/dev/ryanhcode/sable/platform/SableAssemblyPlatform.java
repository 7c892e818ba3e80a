// Stand-in for Sable's SableAssemblyPlatform: per-level switch that makes placed blocks skip their onPlace reaction during assembly.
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
