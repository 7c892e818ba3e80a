/*
 * Implements a command type from a pair of encoder and decoder functions.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public record SimpleClientCommandType<T>(
        ResourceLocation id,
        Class<T> payloadType,
        Function<T, JsonObject> encoder,
        Function<JsonObject, T> decoder
) implements ClientCommandType<T> {
    public SimpleClientCommandType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(payloadType, "payloadType");
        Objects.requireNonNull(encoder, "encoder");
        Objects.requireNonNull(decoder, "decoder");
    }

    @Override
    public JsonObject encode(T payload) {
        // Casts before encoding and refuses a null encoder result.
        JsonObject encoded = encoder.apply(payloadType.cast(payload));
        return Objects.requireNonNull(encoded, "encoded command payload");
    }

    @Override
    public T decode(JsonObject payload) {
        // Null input decodes as an empty object, and the decoder gets a copy so it cannot change
        // the caller's JSON; a null decoder result passes the cast unchanged.
        return payloadType.cast(decoder.apply(payload == null ? new JsonObject() : payload.deepCopy()));
    }
}
