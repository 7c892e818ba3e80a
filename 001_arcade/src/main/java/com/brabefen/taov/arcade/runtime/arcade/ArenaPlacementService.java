/*
 * Resolves a world pose for an arena area and a placement purpose; an empty Optional means no
 * pose.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Optional;

public interface ArenaPlacementService {
    Optional<WorldPose> resolvePose(ArenaConfig arena, ArenaAreaConfig area, PlacementPurpose purpose);
}
