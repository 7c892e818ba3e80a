/*
 * Wraps a command type id and JSON payload under a request id.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record ClientCommandEnvelope(UUID requestId, ResourceLocation commandTypeId, JsonObject payload) {
    public ClientCommandEnvelope {
        Objects.requireNonNull(requestId, "requestId");
        Objects.requireNonNull(commandTypeId, "commandTypeId");
        // Copied in and out, so no caller can change the stored payload; null becomes an empty
        // object.
        payload = payload == null ? new JsonObject() : payload.deepCopy();
    }

    @Override
    public JsonObject payload() {
        return payload.deepCopy();
    }
}
