/*
 * Holds one replaceable explosion backend in a static field and hands match code ActorExploder
 * instances that are bound to a given server and forward each request to it.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.arcade.runtime.match.port.ActorExploder;
import com.brabefen.taov.arcade.runtime.match.port.ActorExplosionRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

public final class ArcadeActorExploders {

    /**
     * Until set() installs a backend, every request returns success with the message "actor
     * exploder unavailable". The field is volatile so a replacement becomes visible to every
     * thread.
     */
    private static volatile Backend backend = (server, request) -> PortResult.success("actor exploder unavailable");

    private ArcadeActorExploders() {
    }

    public static ActorExploder create(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // The lambda reads the backend field on each call, not when it is created, so exploders
        // made before set() still use the latest backend.
        return request -> backend.explode(server, request);
    }

    public static void set(Backend backend) {
        ArcadeActorExploders.backend = Objects.requireNonNull(backend, "backend");
    }

    @FunctionalInterface
    public interface Backend {

        PortResult explode(MinecraftServer server, ActorExplosionRequest request);
    }
}
