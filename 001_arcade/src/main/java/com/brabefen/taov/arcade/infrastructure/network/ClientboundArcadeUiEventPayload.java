/*
 * Carries one client UI event envelope: an event type id, the game tick it belongs to and a JSON
 * object payload. write turns the JSON into text and read parses it back, both handling the fields
 * in the same order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClientboundArcadeUiEventPayload(ClientUiEventEnvelope event) implements CustomPacketPayload {
    public static final Type<ClientboundArcadeUiEventPayload> TYPE =
            new Type<>(TaovArcade.id("v4/ui_event"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundArcadeUiEventPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );
    /**
     * This is the upper bound, in characters, on the JSON text in both directions.
     */
    private static final int MAX_JSON_LENGTH = 65536;

    public ClientboundArcadeUiEventPayload {
        event = Objects.requireNonNull(event, "event");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(event.eventTypeId());
        buffer.writeLong(event.gameTick());
        // The JSON is sent in its compact string form, and text longer than 65536 characters fails
        // to encode.
        buffer.writeUtf(event.payload().toString(), MAX_JSON_LENGTH);
    }

    private static ClientboundArcadeUiEventPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation eventTypeId = buffer.readResourceLocation();
        long gameTick = buffer.readLong();
        // Gson throws on malformed text, and getAsJsonObject throws if the text parses to anything
        // other than an object, such as an array or a number.
        JsonObject payload = JsonParser.parseString(buffer.readUtf(MAX_JSON_LENGTH)).getAsJsonObject();
        return new ClientboundArcadeUiEventPayload(new ClientUiEventEnvelope(eventTypeId, gameTick, payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
