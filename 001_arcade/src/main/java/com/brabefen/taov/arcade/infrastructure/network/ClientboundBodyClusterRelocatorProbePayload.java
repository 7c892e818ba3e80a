/*
 * Reports to the client whether the body cluster relocator is available, as a single boolean that
 * write and read encode as one byte.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundBodyClusterRelocatorProbePayload(boolean available) implements CustomPacketPayload {
    /**
     * This resource location identifies the payload type, and type() returns it for every
     * instance.
     */
    public static final Type<ClientboundBodyClusterRelocatorProbePayload> TYPE =
        new Type<>(TaovArcade.id("body_cluster_relocator/probe_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundBodyClusterRelocatorProbePayload> STREAM_CODEC =
        StreamCodec.ofMember(
            (payload, buffer) -> payload.write(buffer),
            buffer -> read(buffer)
        );

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(available);
    }

    private static ClientboundBodyClusterRelocatorProbePayload read(RegistryFriendlyByteBuf buffer) {
        // Any byte decodes to a valid flag, with nonzero meaning true, so no validation is needed.
        return new ClientboundBodyClusterRelocatorProbePayload(buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
