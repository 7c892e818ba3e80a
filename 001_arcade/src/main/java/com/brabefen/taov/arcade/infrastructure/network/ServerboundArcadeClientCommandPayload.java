/*
 * Carries a client command envelope to the server: a request UUID, a command type id, and a JSON
 * object payload sent as text. write serializes the JSON with toString, and read parses it back
 * with Gson and rebuilds the ClientCommandEnvelope in the same field order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.google.gson.JsonParser;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandEnvelope;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerboundArcadeClientCommandPayload(ClientCommandEnvelope envelope)
        implements CustomPacketPayload {

    public static final Type<ServerboundArcadeClientCommandPayload> TYPE =
            new Type<>(TaovArcade.id("v4/client_command"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundArcadeClientCommandPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    ServerboundArcadeClientCommandPayload::write,
                    ServerboundArcadeClientCommandPayload::read
            );

    /**
     * Character limit applied to the JSON text on both write and read, so a longer payload fails
     * to encode or decode.
     */
    private static final int MAX_JSON_LENGTH = 65_536;

    public ServerboundArcadeClientCommandPayload {
        Objects.requireNonNull(envelope, "envelope");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(envelope.requestId());
        buffer.writeResourceLocation(envelope.commandTypeId());
        buffer.writeUtf(envelope.payload().toString(), MAX_JSON_LENGTH);
    }

    /**
     * The JSON string must parse to an object. getAsJsonObject throws for arrays, primitives or
     * JSON null, and malformed text makes parseString throw, so such packets fail to decode.
     */
    private static ServerboundArcadeClientCommandPayload read(RegistryFriendlyByteBuf buffer) {
        UUID requestId = buffer.readUUID();
        ResourceLocation commandTypeId = buffer.readResourceLocation();
        return new ServerboundArcadeClientCommandPayload(new ClientCommandEnvelope(
                requestId,
                commandTypeId,
                JsonParser.parseString(buffer.readUtf(MAX_JSON_LENGTH)).getAsJsonObject()
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
