/*
 * Describes a command's id, payload class and JSON conversion in both directions.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public interface ClientCommandType<T> {
    ResourceLocation id();

    Class<T> payloadType();

    JsonObject encode(T payload);

    T decode(JsonObject payload);

    default ClientCommandEnvelope envelope(UUID requestId, T payload) {
        Objects.requireNonNull(requestId, "requestId");
        // The cast checks the payload's runtime class against payloadType before encoding and
        // throws ClassCastException on a mismatch.
        return new ClientCommandEnvelope(requestId, id(), encode(payloadType().cast(payload)));
    }
}
