/*
 * Clients declare which body ids to follow with setSubscriptions and then read their latest
 * transforms. pose narrows a transform to its world pose, and clearing sets an empty subscription
 * list.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ClientBodyPoseService {
    void setSubscriptions(Collection<UUID> bodyIds);

    Optional<BodyTransformSnapshot> transform(UUID bodyId);

    default Optional<WorldPose> pose(UUID bodyId) {
        return transform(bodyId).map(BodyTransformSnapshot::pose);
    }

    default void clearSubscriptions() {
        setSubscriptions(List.of());
    }
}
