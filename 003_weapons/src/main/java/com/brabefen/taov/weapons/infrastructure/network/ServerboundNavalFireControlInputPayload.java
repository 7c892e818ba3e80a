/*
 * Carries one frame of naval fire control input from client to server: two range-step flags and an
 * integer mark mask. write and read use the same order, with the two booleans first and the mask
 * last as a variable-length int.
 */
package com.brabefen.taov.weapons.infrastructure.network;

import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record ServerboundNavalFireControlInputPayload(boolean rangeUp,
                                                      boolean rangeDown,
                                                      int markMask
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundNavalFireControlInputPayload> TYPE =
            new CustomPacketPayload.Type<>(TaovWeapons.id("naval_fire_control/input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundNavalFireControlInputPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buf) -> payload.write((RegistryFriendlyByteBuf) buf),
                    buf -> read((RegistryFriendlyByteBuf) buf)
            );

    private void write(@NotNull RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(rangeUp);
        buf.writeBoolean(rangeDown);
        // The mask is sent unchanged. read checks none of its bits and accepts both range flags
        // set at once, so their meaning is left to the receiver. A negative mask still round-trips
        // but takes five bytes as a varint.
        buf.writeVarInt(markMask);
    }

    private static @NotNull ServerboundNavalFireControlInputPayload read(@NotNull RegistryFriendlyByteBuf buf) {
        return new ServerboundNavalFireControlInputPayload(
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readVarInt()
        );
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
