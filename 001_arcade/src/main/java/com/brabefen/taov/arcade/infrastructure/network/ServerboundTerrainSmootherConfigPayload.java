/*
 * Network payload pairing a hand with a terrain smoother draft stored as an NBT compound, under a
 * payload id of its own. Construction defaults the hand and copies the draft. The codec encodes
 * the hand enum first and then the compound, and read takes them back in the same order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record ServerboundTerrainSmootherConfigPayload(
    InteractionHand hand,
    CompoundTag draft
) implements CustomPacketPayload {
    public static final Type<ServerboundTerrainSmootherConfigPayload> TYPE =
        new Type<>(TaovArcade.id("terrain_smoother_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundTerrainSmootherConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(ServerboundTerrainSmootherConfigPayload::write, ServerboundTerrainSmootherConfigPayload::read);

    public ServerboundTerrainSmootherConfigPayload {
        hand = hand == null ? InteractionHand.MAIN_HAND : hand;
        // Falls back to an empty compound when no draft is given, so writeNbt always has a tag;
        // otherwise the record stores a copy, so changes the caller makes later don't reach it.
        draft = draft == null ? new CompoundTag() : draft.copy();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeNbt(draft);
    }

    private static ServerboundTerrainSmootherConfigPayload read(RegistryFriendlyByteBuf buffer) {
        // The decoded hand and draft pass through the compact constructor, so a null draft from
        // readNbt is replaced by an empty compound.
        return new ServerboundTerrainSmootherConfigPayload(buffer.readEnum(InteractionHand.class), buffer.readNbt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
