/*
 * Asks the server to open the secondary cannon manager for the item in the given hand. The hand is
 * the only field and travels as its enum ordinal through write and read.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.NotNull;

public record ServerboundSecondaryCannonManagerOpenPayload(
        @NotNull InteractionHand hand
) implements CustomPacketPayload {
    public static final Type<ServerboundSecondaryCannonManagerOpenPayload> TYPE =
            new Type<>(TaovWeapons.id("secondary_cannon_manager/open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSecondaryCannonManagerOpenPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The record has no compact constructor, so unlike payloads that default a null hand, the
        // hand must already be set when write runs.
        buf.writeEnum(hand);
    }

    private static ServerboundSecondaryCannonManagerOpenPayload read(RegistryFriendlyByteBuf buf) {
        return new ServerboundSecondaryCannonManagerOpenPayload(buf.readEnum(InteractionHand.class));
    }
}
