/*
 * Immutable entry in a team's blueprint list: an entry id, a display name, tags with optional
 * per-tag JSON parameters, an actor type string, the blueprint it refers to and a non-negative
 * limit. Stored JSON is deep-copied on the way in and again on every read. Neither the caller's
 * objects nor the ones handed out can change the record.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public record BlueprintConfig(
        BlueprintEntryId blueprintEntryId,
        String displayName,
        Set<ArcadeTag> tags,
        Map<ArcadeTag, JsonObject> tagParams,
        String actorTypeId,
        BlueprintId blueprintId,
        int limit
) {
    /**
     * Normalizes rather than rejects. A blank name becomes the entry id value, a null actor type
     * becomes empty and other actor types are trimmed, and a negative limit is clamped, so -3
     * becomes 0.
     */
    public BlueprintConfig {
        java.util.Objects.requireNonNull(blueprintEntryId, "blueprintEntryId");
        displayName = displayName == null || displayName.isBlank() ? blueprintEntryId.value() : displayName;
        tags = copy(tags);
        tagParams = copyTagParams(tagParams);
        actorTypeId = actorTypeId == null ? "" : actorTypeId.trim();
        java.util.Objects.requireNonNull(blueprintId, "blueprintId");
        limit = Math.max(0, limit);
    }

    public BlueprintConfig(
            BlueprintEntryId blueprintEntryId,
            String displayName,
            Set<ArcadeTag> tags,
            String actorTypeId,
            BlueprintId blueprintId,
            int limit
    ) {
        this(blueprintEntryId, displayName, tags, Map.of(), actorTypeId, blueprintId, limit);
    }

    /**
     * Overrides the record accessor to return a fresh deep copy on each call, so mutating the
     * result leaves this entry unchanged.
     */
    public Map<ArcadeTag, JsonObject> tagParams() {
        return copyTagParams(tagParams);
    }

    /**
     * Returns a deep copy of one tag's parameters, or empty when that tag has no entry.
     */
    public Optional<JsonObject> tagParams(ArcadeTag tag) {
        java.util.Objects.requireNonNull(tag, "tag");
        JsonObject params = tagParams.get(tag);
        return params == null ? Optional.empty() : Optional.of(params.deepCopy());
    }

    private static Set<ArcadeTag> copy(Set<ArcadeTag> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        var copy = new LinkedHashSet<ArcadeTag>();
        values.forEach(value -> copy.add(java.util.Objects.requireNonNull(value, "tag")));
        return Set.copyOf(copy);
    }

    private static Map<ArcadeTag, JsonObject> copyTagParams(Map<ArcadeTag, JsonObject> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        var copy = new LinkedHashMap<ArcadeTag, JsonObject>();
        // A null parameter object is stored as an empty JsonObject, so any tag present in the map
        // yields a non-empty Optional from tagParams(tag).
        values.forEach((tag, params) -> copy.put(
                java.util.Objects.requireNonNull(tag, "tag"),
                params == null ? new JsonObject() : params.deepCopy()
        ));
        return Map.copyOf(copy);
    }
}
