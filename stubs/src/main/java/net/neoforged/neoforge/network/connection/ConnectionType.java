// Stand-in for NeoForge's ConnectionType: the kind of connection a RegistryFriendlyByteBuf belongs to.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    OTHER
}
