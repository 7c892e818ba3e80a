/*
 * Names the bodies to remove from one level.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record BodyCleanupRequest(
        String levelId,
        List<UUID> bodyIds
) {
    public BodyCleanupRequest {
        // The level id is trimmed before the blank check, so a value such as "  " is rejected.
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isEmpty()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
        if (bodyIds == null || bodyIds.isEmpty()) {
            bodyIds = List.of();
        } else {
            // Removes duplicate ids but keeps first-seen order. A null id throws
            // NullPointerException.
            LinkedHashSet<UUID> copy = new LinkedHashSet<>();
            bodyIds.forEach(bodyId -> copy.add(Objects.requireNonNull(bodyId, "bodyId")));
            bodyIds = List.copyOf(copy);
        }
    }
}
