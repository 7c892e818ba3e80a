/*
 * Immutable description of one area inside an arena, made of an id, a tag set and a geometry. The
 * constructor requires id and geometry and normalizes tags, so hasTag always queries a non-null
 * set.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Set;

public record ArenaAreaConfig(
        ArenaAreaId areaId,
        Set<ArcadeTag> tags,
        AreaGeometry area
) {
    public ArenaAreaConfig {
        java.util.Objects.requireNonNull(areaId, "areaId");
        java.util.Objects.requireNonNull(area, "area");
        tags = copy(tags);
    }

    public boolean hasTag(ArcadeTag tag) {
        return tags.contains(java.util.Objects.requireNonNull(tag, "tag"));
    }

    /**
     * Null or empty input gives Set.of(). A null element throws NullPointerException named tag,
     * duplicates collapse, and the result is unmodifiable.
     */
    private static Set<ArcadeTag> copy(Set<ArcadeTag> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        var copy = new LinkedHashSet<ArcadeTag>();
        values.forEach(value -> copy.add(java.util.Objects.requireNonNull(value, "tag")));
        return Set.copyOf(copy);
    }
}
