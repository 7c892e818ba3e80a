/*
 * Serverbound probe for the body cluster relocator with no fields. The packet is only its TYPE id:
 * write emits nothing and read returns a new empty instance.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundBodyClusterRelocatorProbePayload() implements CustomPacketPayload {

    /**
     * Decoding is routed by this id, so both sides must use the same TYPE for the empty packet to
     * be matched to this record.
     */
    public static final Type<ServerboundBodyClusterRelocatorProbePayload> TYPE =
            new Type<>(TaovArcade.id("body_cluster_relocator/probe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundBodyClusterRelocatorProbePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    ServerboundBodyClusterRelocatorProbePayload::write,
                    ServerboundBodyClusterRelocatorProbePayload::read
            );

    private void write(RegistryFriendlyByteBuf buffer) {
    }

    private static ServerboundBodyClusterRelocatorProbePayload read(RegistryFriendlyByteBuf buffer) {
        return new ServerboundBodyClusterRelocatorProbePayload();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
