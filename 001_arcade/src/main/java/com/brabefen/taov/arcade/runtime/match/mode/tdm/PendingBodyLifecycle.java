/*
 * Records a body's lifecycle as observed at a tick, with its last known pose if there is one; a
 * null pose becomes empty and a negative tick becomes 0.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record PendingBodyLifecycle(
        UUID bodyId,
        BodyLifecycle lifecycle,
        Optional<WorldPose> lastKnownPose,
        long observedTick
) {
    public PendingBodyLifecycle {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(lifecycle, "lifecycle");
        lastKnownPose = lastKnownPose == null ? Optional.empty() : lastKnownPose;
        observedTick = Math.max(0L, observedTick);
    }
}
