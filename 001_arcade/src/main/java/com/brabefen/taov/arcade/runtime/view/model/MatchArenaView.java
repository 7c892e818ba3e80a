/*
 * Arena description for a match: identity, level, tags, a main area and a list of named areas.
 * Each named area may carry deploy and teleport poses and a dynamic area tied to a body.
 * Constructors fill defaults for display names, area types and absent Optionals, and copy
 * collections into unmodifiable form.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.ArenaId;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record MatchArenaView(
        ArenaConfigId arenaConfigId,
        ArenaId arenaId,
        String displayName,
        String levelId,
        Set<ArcadeTag> tags,
        AreaView mainArea,
        List<ArenaAreaView> areas
) {
    public MatchArenaView {
        Objects.requireNonNull(arenaConfigId, "arenaConfigId");
        Objects.requireNonNull(arenaId, "arenaId");
        // A null or blank display name falls back to the config id's value(). levelId is required
        // but kept as given, unlike in DynamicAreaView, which trims it.
        displayName = displayName == null || displayName.isBlank() ? arenaConfigId.value() : displayName;
        levelId = Objects.requireNonNull(levelId, "levelId");
        tags = tags == null ? Set.of() : Set.copyOf(tags);
        Objects.requireNonNull(mainArea, "mainArea");
        areas = areas == null ? List.of() : List.copyOf(areas);
    }

    public record AreaView(
            String type,
            WorldPose center,
            Optional<BoxBoundsView> box
    ) {
        public AreaView {
            // A null or blank type is stored as "unknown", so the type is never empty. The box
            // stays optional.
            type = type == null || type.isBlank() ? "unknown" : type;
            Objects.requireNonNull(center, "center");
            box = box == null ? Optional.empty() : box;
        }
    }

    /**
     * Box corners as six doubles, stored exactly as given, with no ordering check between the min
     * and max values.
     */
    public record BoxBoundsView(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
    }

    public record ArenaAreaView(
            ArenaAreaId areaId,
            Set<ArcadeTag> tags,
            AreaView area,
            Optional<WorldPose> deployPose,
            Optional<WorldPose> teleportTarget,
            Optional<DynamicAreaView> dynamicArea
    ) {
        /**
         * Shorthand for areas without a dynamic part; it delegates with Optional.empty() so the
         * canonical checks still run.
         */
        public ArenaAreaView(
                ArenaAreaId areaId,
                Set<ArcadeTag> tags,
                AreaView area,
                Optional<WorldPose> deployPose,
                Optional<WorldPose> teleportTarget
        ) {
            this(areaId, tags, area, deployPose, teleportTarget, Optional.empty());
        }

        public ArenaAreaView {
            Objects.requireNonNull(areaId, "areaId");
            tags = tags == null ? Set.of() : Set.copyOf(tags);
            Objects.requireNonNull(area, "area");
            deployPose = deployPose == null ? Optional.empty() : deployPose;
            teleportTarget = teleportTarget == null ? Optional.empty() : teleportTarget;
            dynamicArea = dynamicArea == null ? Optional.empty() : dynamicArea;
        }
    }

    public record DynamicAreaView(
            UUID bodyId,
            String levelId,
            BoxBoundsView modelBox
    ) {
        public DynamicAreaView {
            Objects.requireNonNull(bodyId, "bodyId");
            // levelId is trimmed before the blank check, so "  " becomes "" and throws
            // IllegalArgumentException, while a null throws NullPointerException.
            levelId = Objects.requireNonNull(levelId, "levelId").trim();
            if (levelId.isEmpty()) throw new IllegalArgumentException("levelId cannot be blank");
            Objects.requireNonNull(modelBox, "modelBox");
        }
    }
}
