// Stand-in for NeoForge's ServerLifecycleHooks: the running server, set by the start.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ServerLifecycleHooks {
    private static @Nullable MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The start sets the server when it starts and null when it has stopped. */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        currentServer = server;
    }

    public static @Nullable MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
