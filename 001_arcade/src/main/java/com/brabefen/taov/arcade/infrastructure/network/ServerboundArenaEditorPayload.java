/*
 * Serverbound arena editor payload carrying an interaction hand, a draft as an NBT compound, and
 * an apply flag. The constructor normalizes the hand and copies the draft, and write and read move
 * the three fields in the same order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record ServerboundArenaEditorPayload(InteractionHand hand, CompoundTag draft, boolean apply) implements CustomPacketPayload
{

	public static final Type<ServerboundArenaEditorPayload> TYPE =
			new Type<>(TaovArcade.id("arena_editor"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundArenaEditorPayload> STREAM_CODEC =
			StreamCodec.ofMember(ServerboundArenaEditorPayload::write, ServerboundArenaEditorPayload::read);

	public ServerboundArenaEditorPayload
	{
		hand = hand == null ? InteractionHand.MAIN_HAND : hand;
		// copy() detaches the stored draft from the caller's tag, so edits after construction
		// don't change what is sent; a null draft becomes an empty compound.
		draft = draft == null ? new CompoundTag() : draft.copy();
	}

	private void write(RegistryFriendlyByteBuf buffer)
	{
		buffer.writeEnum(hand);
		buffer.writeNbt(draft);
		buffer.writeBoolean(apply);
	}

	private static ServerboundArenaEditorPayload read(RegistryFriendlyByteBuf buffer)
	{
		InteractionHand hand = buffer.readEnum(InteractionHand.class);
		// If readNbt yields null, the constructor turns it into an empty compound.
		CompoundTag draft = buffer.readNbt();
		boolean apply = buffer.readBoolean();
		return new ServerboundArenaEditorPayload(hand, draft, apply);
	}

	@Override
	public Type<? extends CustomPacketPayload> type()
	{
		return TYPE;
	}
}
