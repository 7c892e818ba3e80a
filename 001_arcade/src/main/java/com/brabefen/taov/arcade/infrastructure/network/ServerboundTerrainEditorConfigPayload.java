/*
 * Network payload holding a hand and a terrain editor draft as an NBT compound, registered under
 * its own payload id. The compact constructor fills in a default hand and copies the draft. The
 * codec writes the hand enum and then the compound, and read decodes them in that same order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record ServerboundTerrainEditorConfigPayload(
    InteractionHand hand,
    CompoundTag draft
) implements CustomPacketPayload {
    public static final Type<ServerboundTerrainEditorConfigPayload> TYPE =
        new Type<>(TaovArcade.id("terrain_editor_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundTerrainEditorConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(ServerboundTerrainEditorConfigPayload::write, ServerboundTerrainEditorConfigPayload::read);

    public ServerboundTerrainEditorConfigPayload {
        hand = hand == null ? InteractionHand.MAIN_HAND : hand;
        // A null draft becomes an empty compound so writeNbt always gets a tag; otherwise the
        // record keeps its own copy, so later edits to the caller's tag don't change it.
        draft = draft == null ? new CompoundTag() : draft.copy();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeNbt(draft);
    }

    private static ServerboundTerrainEditorConfigPayload read(RegistryFriendlyByteBuf buffer) {
        // Whatever readNbt returns goes through the compact constructor, so a null draft becomes
        // an empty compound.
        return new ServerboundTerrainEditorConfigPayload(buffer.readEnum(InteractionHand.class), buffer.readNbt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
