/*
 * Names the level and body for a mount snapshot.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;
import java.util.UUID;

public record MountSnapshotRequest(
        String levelId,
        UUID bodyId
) {
    public MountSnapshotRequest {
        // Trims the level id and rejects it if blank.
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isEmpty()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
    }
}
