/*
 * Carries one UI event as its type id, the game tick it belongs to, and its JSON payload.
 */
package com.brabefen.taov.arcade.runtime.uievent;

import com.google.gson.JsonObject;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ClientUiEventEnvelope(
        ResourceLocation eventTypeId,
        long gameTick,
        JsonObject payload
) {
    public ClientUiEventEnvelope {
        Objects.requireNonNull(eventTypeId, "eventTypeId");
        // A null payload becomes an empty object, and any other payload is deep-copied, so later
        // edits to the caller's object do not reach the envelope.
        payload = payload == null ? new JsonObject() : payload.deepCopy();
    }
}
