// Stand-in for NeoForge's PayloadRegistrar: records each payload type's stream codec and handler in static tables.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

/** PacketDistributor looks payloads up here by their type to encode, decode and hand them over. */
public final class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
    }

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_SERVER = new HashMap<>();

    /**
     * Stored but never read in this stub, whereas NeoForge checks the version against the other
     * side's when a connection is negotiated.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        // A second registration of the same payload type silently replaces the first in this stub,
        // where NeoForge throws instead.
        TO_CLIENT.put(type, new Registration<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler
    ) {
        TO_SERVER.put(type, new Registration<>(codec, handler));
        return this;
    }

    public static @Nullable Registration<?> clientbound(CustomPacketPayload.Type<?> type) {
        return TO_CLIENT.get(type);
    }

    public static @Nullable Registration<?> serverbound(CustomPacketPayload.Type<?> type) {
        return TO_SERVER.get(type);
    }
}
