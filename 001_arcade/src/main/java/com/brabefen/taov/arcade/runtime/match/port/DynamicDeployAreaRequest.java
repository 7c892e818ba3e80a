/*
 * Names the level and body whose active deploy areas are wanted.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;
import java.util.UUID;

public record DynamicDeployAreaRequest(
        String levelId,
        UUID bodyId
) {
    public DynamicDeployAreaRequest {
        // Trims the level id and rejects it if blank.
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isEmpty()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
        // Rejects a null body id. The field keeps the caller's value as given.
        Objects.requireNonNull(bodyId, "bodyId");
    }
}
