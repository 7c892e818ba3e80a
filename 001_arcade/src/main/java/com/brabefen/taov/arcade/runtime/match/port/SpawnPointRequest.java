/*
 * Names the player and the pose to use as that player's spawn point. Both are required.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;
import java.util.UUID;

public record SpawnPointRequest(UUID playerId, WorldPose spawnPose) {
    public SpawnPointRequest {
        playerId = Objects.requireNonNull(playerId, "playerId");
        spawnPose = Objects.requireNonNull(spawnPose, "spawnPose");
    }
}
