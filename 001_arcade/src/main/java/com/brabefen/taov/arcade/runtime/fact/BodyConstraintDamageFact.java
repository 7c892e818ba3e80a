/*
 * Match fact reporting damage to a constraint between two bodies, together with the constraint's
 * kind and the damage cause. The constructor rejects a null in any of the four components.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.UUID;

public record BodyConstraintDamageFact(
        UUID bodyAId,
        UUID bodyBId,
        ArcadeConstraintKind kind,
        ArcadeConstraintDamageCause cause
) implements MatchFact {
    public BodyConstraintDamageFact {
        Objects.requireNonNull(bodyAId, "bodyAId");
        Objects.requireNonNull(bodyBId, "bodyBId");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(cause, "cause");
    }
}
