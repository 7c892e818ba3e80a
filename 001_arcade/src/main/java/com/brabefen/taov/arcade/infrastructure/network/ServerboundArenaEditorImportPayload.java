/*
 * Serverbound arena editor import request carrying an interaction hand and a config name. The
 * constructor normalizes both, and the codec writes them as an enum ordinal and then a string of
 * up to 256 characters, reading them back in that order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record ServerboundArenaEditorImportPayload(InteractionHand hand, String configName) implements CustomPacketPayload
{

	public static final Type<ServerboundArenaEditorImportPayload> TYPE =
			new Type<>(TaovArcade.id("arena_editor_import"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundArenaEditorImportPayload> STREAM_CODEC =
			StreamCodec.ofMember(ServerboundArenaEditorImportPayload::write, ServerboundArenaEditorImportPayload::read);

	/**
	 * Applies on decode too: a null hand becomes MAIN_HAND and the name is trimmed. For example, "
	 * arena1 " arrives as "arena1", and null arrives as an empty string.
	 */
	public ServerboundArenaEditorImportPayload
	{
		hand = hand == null ? InteractionHand.MAIN_HAND : hand;
		configName = configName == null ? "" : configName.trim();
	}

	private void write(RegistryFriendlyByteBuf buffer)
	{
		buffer.writeEnum(hand);
		buffer.writeUtf(configName, 256);
	}

	private static ServerboundArenaEditorImportPayload read(RegistryFriendlyByteBuf buffer)
	{
		return new ServerboundArenaEditorImportPayload(buffer.readEnum(InteractionHand.class), buffer.readUtf(256));
	}

	@Override
	public Type<? extends CustomPacketPayload> type()
	{
		return TYPE;
	}
}
