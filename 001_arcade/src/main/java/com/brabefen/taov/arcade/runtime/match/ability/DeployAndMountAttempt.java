/*
 * Immutable outcome of one deploy-and-mount run. It holds the status and report, the player and
 * actor ids, and the spawned body ids and mount tags. The compact constructor requires the ids,
 * status and report, and normalises both collections, so an empty or null input becomes an empty
 * collection.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record DeployAndMountAttempt(
        DeployAndMountAttemptStatus status,
        ActionReport result,
        UUID playerId,
        ActorId actorId,
        List<UUID> bodyIds,
        Set<ArcadeTag> mountTags
) {

    public DeployAndMountAttempt {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        bodyIds = copyBodyIds(bodyIds);
        mountTags = copyTags(mountTags);
    }

    /**
     * True only for MOUNT_FAILED with at least one body. A FAILED attempt can still carry body
     * ids, as after a teleport failure, but it returns false.
     */
    public boolean canRetryMount() {
        return status == DeployAndMountAttemptStatus.MOUNT_FAILED && !bodyIds.isEmpty();
    }

    /**
     * Null or empty input becomes an empty list. Duplicates are dropped and first-seen order is
     * kept, so [a, b, a] becomes [a, b]. A null element throws a NullPointerException naming
     * bodyId.
     */
    private static List<UUID> copyBodyIds(List<UUID> bodyIds) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<UUID> copy = new LinkedHashSet<>();
        bodyIds.forEach(bodyId -> copy.add(Objects.requireNonNull(bodyId, "bodyId")));
        return List.copyOf(copy);
    }

    /**
     * Null or empty input becomes an empty set, and a null tag throws naming tag. The Set.copyOf
     * result is unmodifiable and its iteration order is unspecified, so the LinkedHashSet order is
     * not kept.
     */
    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> copy = new LinkedHashSet<>();
        tags.forEach(tag -> copy.add(Objects.requireNonNull(tag, "tag")));
        return Set.copyOf(copy);
    }
}
