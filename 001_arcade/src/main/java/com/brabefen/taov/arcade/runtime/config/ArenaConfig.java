/*
 * Immutable arena definition: an id, a display name, the space it occupies (level and main area),
 * arena-wide tags and its list of areas. The six-argument constructor reuses the arena id's value
 * as the space id and then calls the seven-argument one. That constructor wraps the level and main
 * area in a new ArenaSpaceConfig and passes it to the canonical constructor. spaceId, levelId and
 * mainArea read through to that space.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public record ArenaConfig(
        ArenaConfigId id,
        String displayName,
        ArenaSpaceConfig space,
        Set<ArcadeTag> tags,
        List<ArenaAreaConfig> areas
) {
    /**
     * Example: an arena whose id value is harbor gets a space whose id value is also harbor.
     */
    public ArenaConfig(
            ArenaConfigId id,
            String displayName,
            String levelId,
            AreaGeometry mainArea,
            Set<ArcadeTag> tags,
            List<ArenaAreaConfig> areas
    ) {
        this(id, displayName, ArenaSpaceId.of(java.util.Objects.requireNonNull(id, "id").value()), levelId, mainArea, tags, areas);
    }

    public ArenaConfig(
            ArenaConfigId id,
            String displayName,
            ArenaSpaceId spaceId,
            String levelId,
            AreaGeometry mainArea,
            Set<ArcadeTag> tags,
            List<ArenaAreaConfig> areas
    ) {
        this(id, displayName, new ArenaSpaceConfig(spaceId, levelId, mainArea), tags, areas);
    }

    /**
     * A null or blank display name falls back to the id value. Null areas become an empty list,
     * and the stored list is an unmodifiable copy.
     */
    public ArenaConfig {
        java.util.Objects.requireNonNull(id, "id");
        displayName = displayName == null || displayName.isBlank() ? id.value() : displayName;
        java.util.Objects.requireNonNull(space, "space");
        tags = copyTags(tags);
        areas = areas == null ? List.of() : List.copyOf(areas);
        areas.forEach(area -> java.util.Objects.requireNonNull(area, "area"));
    }

    public ArenaSpaceId spaceId() {
        return space.id();
    }

    public String levelId() {
        return space.levelId();
    }

    public AreaGeometry mainArea() {
        return space.mainArea();
    }

    /**
     * Linear scan that returns the first area with this id, so any later area sharing that id is
     * never returned here; the validator reports such duplicates.
     */
    public Optional<ArenaAreaConfig> area(ArenaAreaId areaId) {
        java.util.Objects.requireNonNull(areaId, "areaId");
        return areas.stream()
                .filter(area -> area.areaId().equals(areaId))
                .findFirst();
    }

    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        var copy = new LinkedHashSet<ArcadeTag>();
        values.forEach(value -> copy.add(java.util.Objects.requireNonNull(value, "tag")));
        return Set.copyOf(copy);
    }
}
