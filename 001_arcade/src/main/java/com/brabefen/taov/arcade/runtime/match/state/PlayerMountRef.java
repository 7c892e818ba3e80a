/*
 * Links a player to the actor, body and mount they occupy, with tags and the tick it was observed.
 * The ids are required, null tags become an empty unmodifiable set, and a negative tick is clamped
 * to 0.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record PlayerMountRef(
        ActorId actorId,
        UUID bodyId,
        MountId mountId,
        Set<ArcadeTag> tags,
        long observedTick
) {
    public PlayerMountRef {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(mountId, "mountId");
        tags = tags == null ? Set.of() : Set.copyOf(tags);
        observedTick = Math.max(0L, observedTick);
    }
}
