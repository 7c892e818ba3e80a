/*
 * Match fact naming the destroyed bodies and, optionally, the attacking body and player.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record BodyDestroyFact(
        Set<UUID> bodyIds,
        Optional<UUID> attackerBodyId,
        Optional<UUID> attackerPlayerId
) implements MatchFact {
    public BodyDestroyFact {
        // A null bodyIds yields an empty set, and each id is null-checked before Set.copyOf makes
        // the stored set unmodifiable.
        var copy = new LinkedHashSet<UUID>();
        if (bodyIds != null) {
            bodyIds.forEach(bodyId -> copy.add(Objects.requireNonNull(bodyId, "bodyId")));
        }
        bodyIds = Set.copyOf(copy);
        // Null Optionals become empty so the accessors never return null.
        attackerBodyId = attackerBodyId == null ? Optional.empty() : attackerBodyId;
        attackerPlayerId = attackerPlayerId == null ? Optional.empty() : attackerPlayerId;
    }

    /**
     * Shorthand for a destruction with no attacker known.
     */
    public BodyDestroyFact(Set<UUID> bodyIds) {
        this(bodyIds, Optional.empty(), Optional.empty());
    }
}
