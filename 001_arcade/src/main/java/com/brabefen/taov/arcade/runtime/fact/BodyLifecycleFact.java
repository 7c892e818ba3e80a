/*
 * Match fact recording a body's lifecycle state and, if known, its last world pose. The canonical
 * constructor requires the id and lifecycle and maps a null Optional to empty. The second
 * constructor takes a plain pose, where null means no pose.
 */
package com.brabefen.taov.arcade.runtime.fact;

import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record BodyLifecycleFact(
        UUID bodyId,
        BodyLifecycle lifecycle,
        Optional<WorldPose> lastKnownPose
) implements MatchFact {
    public BodyLifecycleFact {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(lifecycle, "lifecycle");
        lastKnownPose = lastKnownPose == null ? Optional.empty() : lastKnownPose;
    }

    public BodyLifecycleFact(UUID bodyId, BodyLifecycle lifecycle, WorldPose lastKnownPose) {
        this(bodyId, lifecycle, Optional.ofNullable(lastKnownPose));
    }
}
