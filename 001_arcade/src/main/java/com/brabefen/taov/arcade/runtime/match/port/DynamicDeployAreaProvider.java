/*
 * Supplies the deploy areas currently active for a body. NONE returns no areas.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;

import java.util.List;

@FunctionalInterface
public interface DynamicDeployAreaProvider {
    DynamicDeployAreaProvider NONE = request -> List.of();

    List<DeployAreaLease> activeDeployAreas(DynamicDeployAreaRequest request);
}
