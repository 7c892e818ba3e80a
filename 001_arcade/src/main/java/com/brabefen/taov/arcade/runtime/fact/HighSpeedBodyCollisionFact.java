/*
 * Match fact for a fast collision in a level, either one body against the world or two bodies
 * against each other. It carries a non-negative normal closing speed.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record HighSpeedBodyCollisionFact(
        String levelId,
        UUID firstBodyId,
        Optional<UUID> secondBodyId,
        Kind kind,
        double normalClosingSpeed
) implements MatchFact {
    /**
     * Fields are assigned explicitly here only after every check passes.
     */
    public HighSpeedBodyCollisionFact(
            String levelId,
            UUID firstBodyId,
            Optional<UUID> secondBodyId,
            Kind kind,
            double normalClosingSpeed
    ) {
        Objects.requireNonNull(levelId, "levelId");
        Objects.requireNonNull(firstBodyId, "firstBodyId");
        // The null Optional is normalized before the kind checks, so a null second body counts as
        // absent.
        secondBodyId = secondBodyId == null ? Optional.empty() : secondBodyId;
        Objects.requireNonNull(kind, "kind");
        // NaN, infinities and negatives throw, so -0.1 fails while 0.0 passes.
        if (!Double.isFinite(normalClosingSpeed) || normalClosingSpeed < 0.0) {
            throw new IllegalArgumentException("normalClosingSpeed must be finite and non-negative");
        }
        // Kind and secondBodyId must agree: BODY_TO_BODY needs a second body, and BODY_TO_WORLD
        // must have none.
        if (kind == Kind.BODY_TO_BODY && secondBodyId.isEmpty()) {
            throw new IllegalArgumentException("body-to-body collision requires secondBodyId");
        }
        if (kind == Kind.BODY_TO_WORLD && secondBodyId.isPresent()) {
            throw new IllegalArgumentException("body-to-world collision cannot have secondBodyId");
        }
        this.levelId = levelId;
        this.firstBodyId = firstBodyId;
        this.secondBodyId = secondBodyId;
        this.kind = kind;
        this.normalClosingSpeed = normalClosingSpeed;
    }

    public enum Kind {
        BODY_TO_WORLD,
        BODY_TO_BODY,
    }
}
