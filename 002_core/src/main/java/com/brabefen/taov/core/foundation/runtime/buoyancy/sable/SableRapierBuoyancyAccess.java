/*
 * Implements the backend contract on top of Sable sub-levels and the Rapier native bridge. Each
 * body-specific call first rejects bodies from another dimension and ground bodies. It then
 * resolves the body id to a live server sub-level and hands that sub-level's runtime id to
 * SableRapierBuoyancyNative. A body that cannot be resolved yields BODY_NOT_LOADED for queries and
 * false for setters, while setMode has no body to resolve and goes straight to the native layer.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BodyBuoyancyAccess;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyMode;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyQueryResult;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyQueryStatus;
import com.brabefen.taov.core.foundation.runtime.buoyancy.SimplifiedBuoyancyProfile;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public enum SableRapierBuoyancyAccess implements BodyBuoyancyAccess {
    INSTANCE;

    @Override
    public BuoyancyQueryResult lastBuoyancy(ServerLevel level, BodyId bodyId) {
        // A body from another dimension, or the ground body, has no simulated sub-level here, so
        // the query stops before any native lookup.
        if (!bodyId.dimension().equals(level.dimension()) || bodyId.isGround()) {
            return BuoyancyQueryResult.unavailable(
                    BuoyancyQueryStatus.BODY_NOT_LOADED,
                    "Body is not an active dynamic body in this level"
            );
        }

        return serverSubLevel(level, bodyId)
                .map(subLevel -> SableRapierBuoyancyNative.lastBuoyancy(level, subLevel.getRuntimeId()))
                .orElseGet(() -> BuoyancyQueryResult.unavailable(
                        BuoyancyQueryStatus.BODY_NOT_LOADED,
                        "Sable body is not loaded: " + bodyId.id()
                ));
    }

    @Override
    public boolean setMode(ServerLevel level, BuoyancyMode mode) {
        // No dimension or body check applies here; failures inside the native layer surface as
        // exceptions rather than as false, for example when the bridge method cannot be resolved.
        return SableRapierBuoyancyNative.setMode(level, mode);
    }

    @Override
    public boolean setSimplifiedProfile(ServerLevel level, BodyId bodyId, SimplifiedBuoyancyProfile profile) {
        if (!bodyId.dimension().equals(level.dimension()) || bodyId.isGround()) {
            return false;
        }
        return serverSubLevel(level, bodyId)
                .map(subLevel -> SableRapierBuoyancyNative.setSimplifiedProfile(level, subLevel.getRuntimeId(), profile))
                .orElse(false);
    }

    @Override
    public boolean clearSimplifiedProfile(ServerLevel level, BodyId bodyId) {
        if (!bodyId.dimension().equals(level.dimension()) || bodyId.isGround()) {
            return false;
        }
        return serverSubLevel(level, bodyId)
                .map(subLevel -> SableRapierBuoyancyNative.clearSimplifiedProfile(level, subLevel.getRuntimeId()))
                .orElse(false);
    }

    /**
     * Returns empty when the level has no sub-level container, the id is unknown, the sub-level is
     * not a server sub-level, or it has been removed; only a present, non-removed server sub-level
     * is returned.
     */
    private static Optional<ServerSubLevel> serverSubLevel(ServerLevel level, BodyId bodyId) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.empty();
        }

        SubLevel subLevel = container.getSubLevel(bodyId.id());
        if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
            return Optional.of(serverSubLevel);
        }
        return Optional.empty();
    }
}
