/*
 * Outcome of a deploy placement, with an optional pose and a message. A null pose or message
 * becomes empty. An APPLIED result must carry a pose, and the applied factory guarantees this by
 * requiring one.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.Optional;

public record DeployPlacementResult(
        ArcadeOutcome outcome,
        Optional<WorldPose> pose,
        String message
) {
    public DeployPlacementResult {
        Objects.requireNonNull(outcome, "outcome");
        pose = pose == null ? Optional.empty() : pose;
        message = message == null ? "" : message;
        // Only APPLIED is constrained here; a rejected or failed result built through this
        // constructor may still hold a pose.
        if (outcome == ArcadeOutcome.APPLIED && pose.isEmpty()) {
            throw new IllegalArgumentException("successful deploy placement must include a pose");
        }
    }

    public static DeployPlacementResult applied(WorldPose pose) {
        return new DeployPlacementResult(
                ArcadeOutcome.APPLIED,
                Optional.of(Objects.requireNonNull(pose, "pose")),
                ""
        );
    }

    public static DeployPlacementResult rejected(String message) {
        return new DeployPlacementResult(ArcadeOutcome.REJECTED, Optional.empty(), message);
    }

    public static DeployPlacementResult failed(String message) {
        return new DeployPlacementResult(ArcadeOutcome.FAILED, Optional.empty(), message);
    }

    public boolean isApplied() {
        return outcome == ArcadeOutcome.APPLIED;
    }
}
