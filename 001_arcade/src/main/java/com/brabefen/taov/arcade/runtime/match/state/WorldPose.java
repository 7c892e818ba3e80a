/*
 * Records a position in a named level; the level id is trimmed and must not be blank, while
 * coordinates are unchecked.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.Objects;

public record WorldPose(
        String levelId,
        double x,
        double y,
        double z
) {
    public WorldPose {
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isEmpty()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
    }
}
