/*
 * Defines the pluggable backend contract for reading a body's last buoyancy result and for
 * changing buoyancy settings per level or per body. The UNAVAILABLE constant answers every query
 * with BACKEND_UNAVAILABLE, and the default setters return false, meaning the change was not
 * applied.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.server.level.ServerLevel;

public interface BodyBuoyancyAccess {

    BodyBuoyancyAccess UNAVAILABLE = (level, bodyId) -> BuoyancyQueryResult.unavailable(
            BuoyancyQueryStatus.BACKEND_UNAVAILABLE,
            "No buoyancy backend is installed"
    );

    BuoyancyQueryResult lastBuoyancy(ServerLevel level, BodyId bodyId);

    default boolean setMode(ServerLevel level, BuoyancyMode mode) {
        return false;
    }

    default boolean setSimplifiedProfile(ServerLevel level, BodyId bodyId, SimplifiedBuoyancyProfile profile) {
        return false;
    }

    default boolean clearSimplifiedProfile(ServerLevel level, BodyId bodyId) {
        return false;
    }
}
