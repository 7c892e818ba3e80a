/*
 * Answers whether a world pose is in water; the shared NONE instance, also returned by none(),
 * answers false for every pose.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

/**
 * Read-only world fluid probe.
 */
@FunctionalInterface
public interface WorldFluidLookup {
    WorldFluidLookup NONE = pose -> false;

    boolean isWater(WorldPose pose);

    static WorldFluidLookup none() {
        return NONE;
    }
}
