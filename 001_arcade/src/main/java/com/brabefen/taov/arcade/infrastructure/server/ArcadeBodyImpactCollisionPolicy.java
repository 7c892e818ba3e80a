/*
 * Keeps the core breakable-contact bypass flag in line with the server host. The bypass is off
 * only while the host reports an arena with terrain damage disabled, and it is on when there is no
 * host. The last value applied is cached, so the core setter runs only when that value changes.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactCollisionControl;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

public final class ArcadeBodyImpactCollisionPolicy {

    /**
     * Null means nothing has been applied yet, so Objects.equals fails and the next synchronize()
     * always pushes a value.
     */
    private static Boolean appliedBypassEnabled;

    private ArcadeBodyImpactCollisionPolicy() {
    }

    public static void synchronize(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        boolean terrainDamageDisabled = ArcadeServerHosts.find(server)
            .map(ArcadeServerHost::hasTerrainDamageDisabledArena)
            .orElse(false);
        boolean bypassEnabled = !terrainDamageDisabled;
        if (Objects.equals(appliedBypassEnabled, bypassEnabled)) {
            return;
        }

        ImpactCollisionControl.setBreakableContactBypassEnabled(bypassEnabled);
        appliedBypassEnabled = bypassEnabled;
    }

    public static void reset() {
        // After reset the flag is back on and the cache is cleared, so the next synchronize()
        // applies its result again even if that result is true.
        ImpactCollisionControl.setBreakableContactBypassEnabled(true);
        appliedBypassEnabled = null;
    }
}
