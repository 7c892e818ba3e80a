/*
 * Holds a role's id, display name, tags and loadout slots as an immutable record whose constructor
 * normalizes input. Null tag sets and loadouts become empty collections, and any null element is
 * rejected.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record RoleConfig(
        RoleId roleId,
        String displayName,
        Set<ArcadeTag> tags,
        List<LoadoutSlotConfig> loadout
) {
    public RoleConfig {
        Objects.requireNonNull(roleId, "roleId");
        // A null or blank name falls back to roleId.value(), so a name of "  " is replaced by the
        // id's text.
        displayName = displayName == null || displayName.isBlank() ? roleId.value() : displayName;
        tags = copy(tags);
        loadout = loadout == null ? List.of() : List.copyOf(loadout);
        loadout.forEach(slot -> Objects.requireNonNull(slot, "slot"));
    }

    private static Set<ArcadeTag> copy(Set<ArcadeTag> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        var copy = new LinkedHashSet<ArcadeTag>();
        values.forEach(value -> copy.add(Objects.requireNonNull(value, "tag")));
        return Set.copyOf(copy);
    }
}
