/*
 * Holds the acoustic definition resolved for one actor: its level, handler type, profile and JSON
 * payload, stamped with a schema version.
 */
package com.brabefen.taov.arcade.acoustic.definition;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ActorAcousticDefinition(
        int schemaVersion,
        ActorId actorId,
        String levelId,
        ResourceLocation handlerType,
        ResourceLocation profileId,
        JsonObject payload
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public ActorAcousticDefinition {
        // With the current version at 1, any version below 1 is rejected and higher versions pass.
        if (schemaVersion < CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("schemaVersion must be positive");
        }
        Objects.requireNonNull(actorId, "actorId");
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isEmpty()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
        Objects.requireNonNull(handlerType, "handlerType");
        Objects.requireNonNull(profileId, "profileId");
        // The payload is copied on the way in and again on each read, so changes callers make to
        // JSON they passed in or got back do not reach the stored object.
        payload = Objects.requireNonNull(payload, "payload").deepCopy();
    }

    @Override
    public JsonObject payload() {
        return this.payload.deepCopy();
    }
}
