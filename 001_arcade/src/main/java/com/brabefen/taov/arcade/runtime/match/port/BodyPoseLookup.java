/*
 * Looks up a body's transform in a level, and derives the pose from it.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Optional;
import java.util.UUID;

public interface BodyPoseLookup {
    BodyPoseLookup NONE = (levelId, bodyId) -> Optional.empty();

    /**
     * The transform is the only method an implementation must provide.
     */
    Optional<BodyTransformSnapshot> transform(String levelId, UUID bodyId);

    /**
     * Derives the pose from transform, so it is empty exactly when transform is empty.
     */
    default Optional<WorldPose> pose(String levelId, UUID bodyId) {
        return transform(levelId, bodyId).map(BodyTransformSnapshot::pose);
    }
}
