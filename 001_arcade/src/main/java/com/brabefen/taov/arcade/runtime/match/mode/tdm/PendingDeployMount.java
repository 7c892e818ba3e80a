/*
 * Describes a pending deploy mount: a player, an actor with its candidate body ids, the required
 * tags, a team, a role and an expiry tick. The compact constructor rejects missing ids, clamps the
 * tick at 0 and normalizes both collections through the copy helpers.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record PendingDeployMount(
        UUID playerId,
        ActorId actorId,
        List<UUID> candidateBodyIds,
        Set<ArcadeTag> requiredTags,
        TeamId teamId,
        RoleId roleId,
        long expireTick
) {
    public PendingDeployMount {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        candidateBodyIds = copyBodyIds(candidateBodyIds);
        requiredTags = copyTags(requiredTags);
        Objects.requireNonNull(teamId, "teamId");
        Objects.requireNonNull(roleId, "roleId");
        expireTick = Math.max(0L, expireTick);
    }

    /**
     * Removes duplicate ids while keeping first-seen order, so [a, b, a] becomes [a, b]; a null id
     * throws, and null or empty input gives an empty list.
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
     * A null tag throws, and null or empty input gives an empty immutable set.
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
