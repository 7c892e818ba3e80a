/*
 * Holds a deploy area carried by a physics body, copied from a DeployAreaLease. It derives a
 * per-body area id so that the same area on different bodies gets distinct ids.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;
import java.util.Set;

public record DynamicDeployAreaState(
        BodyId bodyId,
        ArenaAreaId areaId,
        BoxAreaGeometry modelBox,
        Set<ArcadeTag> tags,
        long lastSeenTick
) {
    private static final String RUNTIME_ID_PREFIX = "dynamic";

    public DynamicDeployAreaState {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(areaId, "areaId");
        Objects.requireNonNull(modelBox, "modelBox");
        // Tags become an immutable copy; null becomes an empty set and a null tag throws.
        // lastSeenTick is clamped at 0.
        tags = tags == null ? Set.of() : Set.copyOf(tags);
        tags.forEach(tag -> Objects.requireNonNull(tag, "tag"));
        lastSeenTick = Math.max(0L, lastSeenTick);
    }

    public DynamicDeployAreaState(DeployAreaLease lease) {
        this(lease.bodyId(), lease.areaId(), lease.modelBox(), lease.tags(), lease.lastSeenTick());
    }

    public ArenaAreaId runtimeAreaId() {
        return runtimeAreaId(bodyId, areaId);
    }

    /**
     * Builds dynamic, the body id and the area value joined by colons; for area pad on a body
     * whose id prints as 7, the result is dynamic:7:pad.
     */
    public static ArenaAreaId runtimeAreaId(BodyId bodyId, ArenaAreaId areaId) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(areaId, "areaId");
        return ArenaAreaId.of(RUNTIME_ID_PREFIX + ":" + bodyId.id() + ":" + areaId.value());
    }
}
