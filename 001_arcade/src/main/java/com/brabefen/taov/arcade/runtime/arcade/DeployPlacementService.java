/*
 * Chooses where a deploy lands; DIRECT applies the preferred pose unchanged, without any checks.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import java.util.Objects;

@FunctionalInterface
public interface DeployPlacementService {
    DeployPlacementService DIRECT = request -> DeployPlacementResult.applied(
            Objects.requireNonNull(request, "request").preferredPose()
    );

    DeployPlacementResult resolve(DeployPlacementRequest request);
}
