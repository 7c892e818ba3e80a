/*
 * Shape of an arena area: gives a centre pose in a level, and by default contains no pose.
 */
package com.brabefen.taov.arcade.runtime.config;

import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

public interface AreaGeometry {
    WorldPose center(String levelId);

    default boolean contains(WorldPose pose) {
        return false;
    }
}
