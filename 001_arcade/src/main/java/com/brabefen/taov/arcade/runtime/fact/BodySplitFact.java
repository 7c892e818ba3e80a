/*
 * Match fact linking a source body to the bodies split from it; a null list becomes empty, and the
 * rest is copied unmodifiable.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record BodySplitFact(
        UUID sourceBodyId,
        List<UUID> newBodyIds
) implements MatchFact {
    public BodySplitFact {
        Objects.requireNonNull(sourceBodyId, "sourceBodyId");
        newBodyIds = newBodyIds == null ? List.of() : List.copyOf(newBodyIds);
        newBodyIds.forEach(bodyId -> Objects.requireNonNull(bodyId, "bodyId"));
    }
}
