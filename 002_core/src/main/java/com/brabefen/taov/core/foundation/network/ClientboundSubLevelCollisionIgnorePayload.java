/*
 * Clientbound payload whose whole content is a single boolean named ignored, which its stream
 * codec sends as one byte.
 */
package com.brabefen.taov.core.foundation.network;

import com.brabefen.taov.core.TaovCore;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundSubLevelCollisionIgnorePayload(boolean ignored) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientboundSubLevelCollisionIgnorePayload> TYPE =
            new CustomPacketPayload.Type<>(TaovCore.id("sublevel_collision_ignore"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSubLevelCollisionIgnorePayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    /**
     * The wire form is just this one boolean, so any added field needs a matching write here and
     * read below, in the same order.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(ignored);
    }

    private static ClientboundSubLevelCollisionIgnorePayload read(RegistryFriendlyByteBuf buffer) {
        return new ClientboundSubLevelCollisionIgnorePayload(buffer.readBoolean());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
