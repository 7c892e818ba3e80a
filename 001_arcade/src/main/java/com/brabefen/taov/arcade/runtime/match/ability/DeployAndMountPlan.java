/*
 * Immutable input for DeploymentAbility.tryDeployAndMount. It names the player and the actor id,
 * the blueprint to spawn, an optional spawn pose and orientation, and the place the player is
 * teleported to. It also holds the actor's tags with per-tag JSON parameters and the tags that
 * pick a mount body. The canonical constructor copies the mutable quaternion and JSON values, and
 * the overridden accessors copy them again, so neither the caller's objects nor returned values
 * share state with the plan. The shorter constructors fill in defaults: identity orientation, no
 * actor tags, no tag parameters.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public record DeployAndMountPlan(
        UUID playerId,
        ActorId actorId,
        BlueprintId blueprintId,
        Optional<WorldPose> deployPose,
        Quaterniond deployOrientation,
        WorldPose teleportTarget,
        Set<ArcadeTag> actorTags,
        Map<ArcadeTag, JsonObject> actorTagParams,
        Set<ArcadeTag> mountTags
) {

    /**
     * A null Optional pose becomes empty. Orientation and teleport target are required, and all
     * three collections are normalised into unmodifiable copies.
     */
    public DeployAndMountPlan {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(blueprintId, "blueprintId");
        deployPose = deployPose == null ? Optional.empty() : deployPose;
        // Quaterniond is mutable, so the plan keeps its own instance; later changes to the
        // caller's quaternion do not reach it.
        deployOrientation = new Quaterniond(Objects.requireNonNull(deployOrientation, "deployOrientation"));
        Objects.requireNonNull(teleportTarget, "teleportTarget");
        actorTags = copyTags(actorTags);
        actorTagParams = copyTagParams(actorTagParams);
        mountTags = copyTags(mountTags);
    }

    /**
     * Takes a nullable pose, wrapped with Optional.ofNullable, and a read-only Quaterniondc, which
     * is copied into a Quaterniond for the canonical constructor.
     */
    public DeployAndMountPlan(
            UUID playerId,
            ActorId actorId,
            BlueprintId blueprintId,
            WorldPose deployPose,
            Quaterniondc deployOrientation,
            WorldPose teleportTarget,
            Set<ArcadeTag> actorTags,
            Map<ArcadeTag, JsonObject> actorTagParams,
            Set<ArcadeTag> mountTags
    ) {
        this(
                playerId,
                actorId,
                blueprintId,
                Optional.ofNullable(deployPose),
                new Quaterniond(deployOrientation),
                teleportTarget,
                actorTags,
                actorTagParams,
                mountTags
        );
    }

    /**
     * Uses JOML's default Quaterniond, the identity rotation, as the deploy orientation.
     */
    public DeployAndMountPlan(
            UUID playerId,
            ActorId actorId,
            BlueprintId blueprintId,
            WorldPose deployPose,
            WorldPose teleportTarget,
            Set<ArcadeTag> actorTags,
            Map<ArcadeTag, JsonObject> actorTagParams,
            Set<ArcadeTag> mountTags
    ) {
        this(
                playerId,
                actorId,
                blueprintId,
                deployPose,
                new Quaterniond(),
                teleportTarget,
                actorTags,
                actorTagParams,
                mountTags
        );
    }

    /**
     * Identity orientation and no per-tag parameters.
     */
    public DeployAndMountPlan(
            UUID playerId,
            ActorId actorId,
            BlueprintId blueprintId,
            WorldPose deployPose,
            WorldPose teleportTarget,
            Set<ArcadeTag> actorTags,
            Set<ArcadeTag> mountTags
    ) {
        this(
                playerId,
                actorId,
                blueprintId,
                deployPose,
                new Quaterniond(),
                teleportTarget,
                actorTags,
                Map.of(),
                mountTags
        );
    }

    /**
     * Identity orientation, no actor tags and no tag parameters; only the mount tags are given.
     */
    public DeployAndMountPlan(
            UUID playerId,
            ActorId actorId,
            BlueprintId blueprintId,
            WorldPose deployPose,
            WorldPose teleportTarget,
            Set<ArcadeTag> mountTags
    ) {
        this(
                playerId,
                actorId,
                blueprintId,
                deployPose,
                new Quaterniond(),
                teleportTarget,
                Set.of(),
                Map.of(),
                mountTags
        );
    }

    /**
     * The map itself is unmodifiable, but JsonObject values are mutable, so each call returns
     * fresh deep copies.
     */
    @Override
    public Map<ArcadeTag, JsonObject> actorTagParams() {
        return copyTagParams(actorTagParams);
    }

    @Override
    public Quaterniond deployOrientation() {
        // Each call returns a new quaternion, so mutating the returned value leaves the plan
        // unchanged.
        return new Quaterniond(deployOrientation);
    }

    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> copy = new LinkedHashSet<>();
        tags.forEach(tag -> copy.add(Objects.requireNonNull(tag, "tag")));
        return Set.copyOf(copy);
    }

    /**
     * A null parameter value becomes an empty JsonObject, which also keeps Map.copyOf from
     * rejecting it. A null key throws, and every value is deep-copied.
     */
    private static Map<ArcadeTag, JsonObject> copyTagParams(Map<ArcadeTag, JsonObject> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<ArcadeTag, JsonObject> copy = new LinkedHashMap<>();
        values.forEach((tag, params) -> copy.put(
                Objects.requireNonNull(tag, "tag"),
                params == null ? new JsonObject() : params.deepCopy()
        ));
        return Map.copyOf(copy);
    }
}
