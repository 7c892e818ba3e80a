/*
 * Asks for a player to be mounted on one of several candidate bodies, chosen by the tags it must
 * carry. Both constructors pass through the same copy step. That step keeps the first occurrence
 * of each body id in input order, so [A, B, A] becomes [A, B]. Null collections become empty, and
 * null elements throw NullPointerException.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record MountByTagRequest(
        UUID playerId,
        List<UUID> candidateBodyIds,
        Set<ArcadeTag> requiredTags
) {
    public MountByTagRequest {
        playerId = Objects.requireNonNull(playerId, "playerId");
        // Copies again even when the list comes from the Collection constructor. Running the
        // deduplication twice gives the same result.
        candidateBodyIds = copyBodyIds(candidateBodyIds);
        requiredTags = copyTags(requiredTags);
    }

    /**
     * Accepts any Collection, such as a Set. Java picks the canonical constructor instead whenever
     * a List is passed, because that signature is more specific.
     */
    public MountByTagRequest(UUID playerId, Collection<UUID> candidateBodyIds, Set<ArcadeTag> requiredTags) {
        this(playerId, copyBodyIds(candidateBodyIds), requiredTags);
    }

    private static List<UUID> copyBodyIds(Collection<UUID> bodyIds) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<UUID> copy = new LinkedHashSet<>();
        bodyIds.forEach(bodyId -> copy.add(Objects.requireNonNull(bodyId, "bodyId")));
        return List.copyOf(copy);
    }

    /**
     * Removes duplicate tags and rejects nulls. Set.copyOf returns an unmodifiable set with no
     * promised iteration order.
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
