/*
 * Holds a player id, an actor id, an ordered list of candidate body ids and a set of tags. Both
 * constructors reject a null player or actor id and replace the two collections with immutable
 * copies.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record MountByTagPlan(
    UUID playerId,
    ActorId actorId,
    List<UUID> candidateBodyIds,
    Set<ArcadeTag> requiredTags
) {

    public MountByTagPlan {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(actorId, "actorId");
        // A null or empty argument becomes an empty list or set, so the components are never null.
        candidateBodyIds = copyBodyIds(candidateBodyIds);
        requiredTags = copyTags(requiredTags);
    }

    public MountByTagPlan(
        UUID playerId,
        ActorId actorId,
        Collection<UUID> candidateBodyIds,
        Set<ArcadeTag> requiredTags
    ) {
        // The Collection is turned into a List first so that this(...) resolves to the canonical
        // List constructor rather than to this one; the canonical constructor then copies the
        // already deduplicated list again.
        this(playerId, actorId, copyBodyIds(candidateBodyIds), requiredTags);
    }

    /**
     * Null or empty input gives List.of(). Duplicates are dropped, keeping first-seen order: [a,
     * b, a] becomes [a, b]. A null element throws NullPointerException.
     */
    private static List<UUID> copyBodyIds(Collection<UUID> bodyIds) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return List.of();
        }
        final LinkedHashSet<UUID> copy = new LinkedHashSet<>();
        bodyIds.forEach(bodyId -> copy.add(Objects.requireNonNull(bodyId, "bodyId")));
        return List.copyOf(copy);
    }

    /**
     * Same null, empty and null-element rules as copyBodyIds; Set.copyOf does not keep the
     * LinkedHashSet's iteration order.
     */
    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        final LinkedHashSet<ArcadeTag> copy = new LinkedHashSet<>();
        tags.forEach(tag -> copy.add(Objects.requireNonNull(tag, "tag")));
        return Set.copyOf(copy);
    }
}
