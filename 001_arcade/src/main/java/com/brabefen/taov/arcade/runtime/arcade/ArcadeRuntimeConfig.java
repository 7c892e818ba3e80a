/*
 * Holds the runtime's settings, currently the lobby pose that players are sent to; the pose must
 * not be null.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Objects;

public record ArcadeRuntimeConfig(WorldPose lobbyPose) {
    public ArcadeRuntimeConfig {
        Objects.requireNonNull(lobbyPose, "lobbyPose");
    }
}
