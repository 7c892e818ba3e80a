/*
 * Keeps one ArcadeServerHost per server instance, keyed by object identity: start builds it on the
 * first call and returns the same host afterwards, and stop only removes the mapping.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

public final class ArcadeServerHosts {
    private static final Map<MinecraftServer, ArcadeServerHost> HOSTS = new IdentityHashMap<>();

    private ArcadeServerHosts() {
    }

    public static ArcadeServerHost start(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // The host constructor, including its first config load, runs only when no host exists
        // yet.
        return HOSTS.computeIfAbsent(server, ArcadeServerHost::new);
    }

    public static Optional<ArcadeServerHost> find(MinecraftServer server) {
        return Optional.ofNullable(HOSTS.get(Objects.requireNonNull(server, "server")));
    }

    public static void stop(MinecraftServer server) {
        HOSTS.remove(Objects.requireNonNull(server, "server"));
    }
}
