/*
 * Match fact recording that a munition was fired from a body at a given pose; both components must
 * be non-null.
 */
package com.brabefen.taov.arcade.runtime.fact;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.UUID;

public record MunitionFiredFact(
        UUID fireBodyId,
        WorldPose firePose
) implements MatchFact {
    public MunitionFiredFact {
        Objects.requireNonNull(fireBodyId, "fireBodyId");
        Objects.requireNonNull(firePose, "firePose");
    }
}
