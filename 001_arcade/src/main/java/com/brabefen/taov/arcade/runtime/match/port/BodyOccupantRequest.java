/*
 * Identifies the body and game tick for an occupant query.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;
import java.util.UUID;

public record BodyOccupantRequest(
        String levelId,
        UUID bodyId,
        long gameTick
) {
    public BodyOccupantRequest {
        // Unlike other requests here, a null level id becomes an empty string and is not rejected.
        levelId = levelId == null ? "" : levelId;
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        // A negative tick is clamped to 0.
        gameTick = Math.max(0L, gameTick);
    }
}
