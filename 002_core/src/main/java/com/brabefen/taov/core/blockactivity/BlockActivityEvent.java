/*
 * Base type for block activity events posted on the NeoForge bus; it carries its server, which the
 * listener service uses to find that server's listeners.
 */
package com.brabefen.taov.core.blockactivity;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.NotNull;

public class BlockActivityEvent extends Event {

    private final MinecraftServer server;

    protected BlockActivityEvent(@NotNull MinecraftServer server) {
        this.server = server;
    }

    public final @NotNull MinecraftServer server() {
        return server;
    }

}
