// Stand-in for Cimulink's CimulinkWorldRuntimes: the circuit runtime of each server level.
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkWorldRuntimes {
    private static final Map<ServerLevel, CimulinkLevelRuntime> RUNTIMES = new WeakHashMap<>();

    private CimulinkWorldRuntimes() {
    }

    public static synchronized CimulinkLevelRuntime forLevel(ServerLevel level) {
        return RUNTIMES.computeIfAbsent(level, CimulinkLevelRuntime::new);
    }
}
