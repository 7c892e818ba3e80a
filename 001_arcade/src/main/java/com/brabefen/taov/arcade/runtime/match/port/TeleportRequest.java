/*
 * Names the player and the pose to move them to. Both are required.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.UUID;

public record TeleportRequest(UUID playerId, WorldPose target) {
    public TeleportRequest {
        playerId = Objects.requireNonNull(playerId, "playerId");
        target = Objects.requireNonNull(target, "target");
    }
}
