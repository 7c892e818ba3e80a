/*
 * Asks for a blueprint to be placed in a deploy area near a preferred pose, with an orientation
 * and body ids the placement should ignore. The shorter constructors default to the identity
 * orientation and an empty ignore set.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public record DeployPlacementRequest(
        BlueprintId blueprintId,
        ArenaAreaState deployArea,
        WorldPose preferredPose,
        Quaterniond orientation,
        Set<UUID> ignoredBodyIds
) {
    public DeployPlacementRequest(BlueprintId blueprintId, ArenaAreaState deployArea, WorldPose preferredPose) {
        this(blueprintId, deployArea, preferredPose, new Quaterniond(), Set.of());
    }

    public DeployPlacementRequest(
            BlueprintId blueprintId,
            ArenaAreaState deployArea,
            WorldPose preferredPose,
            Set<UUID> ignoredBodyIds
    ) {
        this(blueprintId, deployArea, preferredPose, new Quaterniond(), ignoredBodyIds);
    }

    public DeployPlacementRequest(
            BlueprintId blueprintId,
            ArenaAreaState deployArea,
            WorldPose preferredPose,
            Quaterniondc orientation,
            Set<UUID> ignoredBodyIds
    ) {
        // Accepts a read-only quaternion view and copies it into a mutable Quaterniond; the
        // canonical constructor then copies it again.
        this(blueprintId, deployArea, preferredPose, new Quaterniond(orientation), ignoredBodyIds);
    }

    public DeployPlacementRequest {
        Objects.requireNonNull(blueprintId, "blueprintId");
        Objects.requireNonNull(deployArea, "deployArea");
        Objects.requireNonNull(preferredPose, "preferredPose");
        // The quaternion is copied on the way in and again in the accessor. This means changes to
        // the caller's quaternion, or to one returned by orientation(), never alter this request.
        orientation = new Quaterniond(Objects.requireNonNull(orientation, "orientation"));
        // Null means no bodies are ignored; the copy makes the set immutable.
        ignoredBodyIds = ignoredBodyIds == null ? Set.of() : Set.copyOf(ignoredBodyIds);
        ignoredBodyIds.forEach(bodyId -> Objects.requireNonNull(bodyId, "bodyId"));
    }

    @Override
    public Quaterniond orientation() {
        return new Quaterniond(orientation);
    }
}
