/*
 * Holds one smoke cloud service and one body outline reveal service for a single server in static
 * fields, and rebuilds both when asked for a different server or when either is missing. The
 * accessors and tick call ensure first, so they start the services on demand. closePlayer and
 * stop(server) do nothing for a server that is not active. stop clears the outline service and
 * drops every reference; the smoke cloud service gets no cleanup call.
 */
package com.brabefen.taov.core.foundation.server.effect;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class TaovCoreEffectServices {
    private static MinecraftServer activeServer;
    private static MinecraftSmokeCloudService smokeClouds;
    private static MinecraftBodyOutlineRevealService bodyOutlines;

    private TaovCoreEffectServices() {
    }

    public static void start(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Calling start again for the active server does nothing; any other server stops the old
        // services first.
        if (activeServer == server && smokeClouds != null && bodyOutlines != null) {
            return;
        }
        stop();
        activeServer = server;
        smokeClouds = new MinecraftSmokeCloudService(server);
        bodyOutlines = new MinecraftBodyOutlineRevealService(server);
    }

    public static MinecraftSmokeCloudService smokeClouds(MinecraftServer server) {
        ensure(server);
        return smokeClouds;
    }

    public static MinecraftBodyOutlineRevealService bodyOutlines(MinecraftServer server) {
        ensure(server);
        return bodyOutlines;
    }

    public static void tick(MinecraftServer server, long gameTick) {
        ensure(server);
        // Body outlines are ticked before smoke clouds on each tick.
        bodyOutlines.tick(gameTick);
        smokeClouds.tick(gameTick);
    }

    public static void closePlayer(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null || activeServer != server || smokeClouds == null) {
            return;
        }
        smokeClouds.close(playerId);
    }

    public static void stop(MinecraftServer server) {
        if (activeServer != server) {
            return;
        }
        stop();
    }

    public static void stop() {
        if (bodyOutlines != null) {
            bodyOutlines.clear();
        }
        activeServer = null;
        smokeClouds = null;
        bodyOutlines = null;
    }

    private static void ensure(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (activeServer != server || smokeClouds == null || bodyOutlines == null) {
            start(server);
        }
    }
}
