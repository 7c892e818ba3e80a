/*
 * Flat, immutable list of mount slots, each carrying the actor, body and mount ids it belongs to,
 * its tags and the tick it was observed at.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record LocalMountView(
        List<MountView> mounts
) {
    public LocalMountView {
        mounts = mounts == null ? List.of() : List.copyOf(mounts);
    }

    public record MountView(
            ActorId actorId,
            UUID bodyId,
            MountId mountId,
            Set<ArcadeTag> tags,
            long observedTick
    ) {
        public MountView {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(mountId, "mountId");
            // Duplicate tags collapse through Set.copyOf, and a negative tick such as -1 is stored
            // as 0.
            tags = tags == null ? Set.of() : Set.copyOf(tags);
            observedTick = Math.max(0L, observedTick);
        }
    }
}
