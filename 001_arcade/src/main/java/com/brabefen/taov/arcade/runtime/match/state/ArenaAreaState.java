/*
 * Immutable description of one arena area: its tags plus an optional geometry, deploy pose and
 * teleport target. The canonical constructor turns nulls into an empty set and empty Optionals, so
 * accessors never return null. The shorter constructors and both factories leave the unused parts
 * empty. contains() looks only at the geometry, so an area without geometry contains no pose.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.config.AreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record ArenaAreaState(
    ArenaAreaId areaId,
    Set<ArcadeTag> tags,
    Optional<AreaGeometry> area,
    Optional<WorldPose> deployPose,
    Optional<WorldPose> teleportTarget
) {
    public ArenaAreaState {
        Objects.requireNonNull(areaId, "areaId");
        // Copied to an immutable set; duplicates collapse and null elements throw.
        tags = tags == null ? Set.of() : Set.copyOf(tags);
        tags.forEach(tag -> Objects.requireNonNull(tag, "tag"));
        area = area == null ? Optional.empty() : area;
        deployPose = deployPose == null ? Optional.empty() : deployPose;
        teleportTarget = teleportTarget == null ? Optional.empty() : teleportTarget;
    }

    public ArenaAreaState(ArenaAreaId areaId, Set<ArcadeTag> tags, Optional<WorldPose> deployPose, Optional<WorldPose> teleportTarget) {
        this(areaId, tags, Optional.empty(), deployPose, teleportTarget);
    }

    public ArenaAreaState(ArenaAreaId areaId, Set<ArcadeTag> tags) {
        this(areaId, tags, Optional.empty(), Optional.empty());
    }

    public boolean hasTag(ArcadeTag tag) {
        return tags.contains(Objects.requireNonNull(tag, "tag"));
    }

    public boolean contains(WorldPose pose) {
        // A null pose or missing geometry gives false rather than throwing.
        return pose != null && area.map(geometry -> geometry.contains(pose)).orElse(false);
    }

    public static ArenaAreaState tagged(ArenaAreaId areaId, ArcadeTag... tags) {
        // A null varargs array gives an untagged area; a null entry throws.
        LinkedHashSet<ArcadeTag> values = new LinkedHashSet<>();
        if (tags != null) {
            for (ArcadeTag tag : tags) {
                values.add(Objects.requireNonNull(tag, "tag"));
            }
        }
        return new ArenaAreaState(areaId, values);
    }

    public static ArenaAreaState deployPoint(ArenaAreaId areaId, WorldPose deployPose, WorldPose teleportTarget, ArcadeTag... tags) {
        LinkedHashSet<ArcadeTag> values = new LinkedHashSet<>();
        if (tags != null) {
            for (ArcadeTag tag : tags) {
                values.add(Objects.requireNonNull(tag, "tag"));
            }
        }
        // Geometry is always empty here, so contains() is false for deploy points; null poses
        // become empty Optionals.
        return new ArenaAreaState(
            areaId,
            values,
            Optional.empty(),
            Optional.ofNullable(deployPose),
            Optional.ofNullable(teleportTarget)
        );
    }
}
