/*
 * Names the player, the body and the mount point to use. All three are required, and a missing one
 * throws NullPointerException.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.identity.MountId;

import java.util.Objects;
import java.util.UUID;

public record MountRequest(
        UUID playerId,
        UUID bodyId,
        MountId mountId
) {
    public MountRequest {
        playerId = Objects.requireNonNull(playerId, "playerId");
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        mountId = Objects.requireNonNull(mountId, "mountId");
    }
}
