/*
 * Pairs a mode config id with the registered mode type it uses and that mode's free-form JSON
 * settings, deep-copied on construction and on every config() call.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.MatchModeConfigId;

public record MatchModeConfig(
        MatchModeConfigId id,
        MatchModeId matchModeTypeId,
        JsonObject config
) {
    public MatchModeConfig {
        java.util.Objects.requireNonNull(id, "id");
        java.util.Objects.requireNonNull(matchModeTypeId, "matchModeTypeId");
        config = config == null ? new JsonObject() : config.deepCopy();
    }

    public JsonObject config() {
        return config.deepCopy();
    }
}
