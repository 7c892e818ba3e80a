/*
 * Serverbound quick-mount request with no fields, so only its TYPE id tells the receiver what was
 * asked.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Requests a quick mount. The payload carries no data.
 */
public record ServerboundArcadeQuickMountPayload() implements CustomPacketPayload {

    public static final Type<ServerboundArcadeQuickMountPayload> TYPE =
            new Type<>(TaovArcade.id("v4/quick_mount"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundArcadeQuickMountPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    ServerboundArcadeQuickMountPayload::write,
                    ServerboundArcadeQuickMountPayload::read
            );

    /**
     * Writes zero bytes, so the packet consists of its type id alone and read has nothing to
     * consume.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
    }

    /**
     * Builds a fresh instance on every decode; as field-less records, all instances are equal.
     */
    private static ServerboundArcadeQuickMountPayload read(RegistryFriendlyByteBuf buffer) {
        return new ServerboundArcadeQuickMountPayload();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
