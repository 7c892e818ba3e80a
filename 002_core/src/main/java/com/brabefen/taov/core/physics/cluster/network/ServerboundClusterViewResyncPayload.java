/*
 * An empty client-to-server packet. StreamCodec.unit encodes no bytes and always decodes to the
 * same instance, so the payload type alone is the whole message.
 */
package com.brabefen.taov.core.physics.cluster.network;

import com.brabefen.taov.core.TaovCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundClusterViewResyncPayload() implements CustomPacketPayload {
    public static final Type<ServerboundClusterViewResyncPayload> TYPE =
            new Type<>(TaovCore.id("cluster_view/resync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundClusterViewResyncPayload> STREAM_CODEC =
            StreamCodec.unit(new ServerboundClusterViewResyncPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
