// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf that carries the registry access and connection type.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.neoforged.neoforge.network.connection.ConnectionType;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    /**
     * Stored but never exposed in this stub, unlike NeoForge's getConnectionType().
     */
    private final ConnectionType connectionType;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess, ConnectionType connectionType) {
        super(source);
        this.registryAccess = registryAccess;
        this.connectionType = connectionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
