/*
 * Immutable team definition holding an id, display name, tags, roles and blueprints. The compact
 * constructor requires the id and substitutes id.value() for a null or blank name. Each null
 * collection becomes empty, and the others are copied into unmodifiable lists or a set.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.TeamConfigId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record TeamConfig(
        TeamConfigId id,
        String displayName,
        Set<ArcadeTag> tags,
        List<RoleConfig> roles,
        List<BlueprintConfig> blueprints
) {
    public TeamConfig {
        Objects.requireNonNull(id, "id");
        displayName = displayName == null || displayName.isBlank() ? id.value() : displayName;
        tags = copyTags(tags);
        roles = roles == null ? List.of() : List.copyOf(roles);
        roles.forEach(role -> Objects.requireNonNull(role, "role"));
        blueprints = blueprints == null ? List.of() : List.copyOf(blueprints);
        blueprints.forEach(blueprint -> Objects.requireNonNull(blueprint, "blueprint"));
    }

    /**
     * Each tag is null-checked with the message "tag" while it is added to the LinkedHashSet,
     * before Set.copyOf builds the unmodifiable result.
     */
    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        var copy = new LinkedHashSet<ArcadeTag>();
        values.forEach(value -> copy.add(Objects.requireNonNull(value, "tag")));
        return Set.copyOf(copy);
    }
}
