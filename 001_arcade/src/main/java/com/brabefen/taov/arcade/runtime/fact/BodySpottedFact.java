/*
 * Match fact that a player spotted a body at a given world pose; the constructor rejects null for
 * each of the three components.
 */
package com.brabefen.taov.arcade.runtime.fact;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.UUID;

public record BodySpottedFact(
        UUID playerId,
        UUID bodyId,
        WorldPose spotPose
) implements MatchFact {
    public BodySpottedFact {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(spotPose, "spotPose");
    }
}
