/*
 * Records a physics body's hold on a deploy area, with the model's box, its tags and the last tick
 * it was seen. A null tag set becomes empty, tags are copied immutably, and a negative tick is
 * raised to zero.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;
import java.util.Set;

public record DeployAreaLease(
        BodyId bodyId,
        ArenaAreaId areaId,
        BoxAreaGeometry modelBox,
        Set<ArcadeTag> tags,
        long lastSeenTick
) {
    public DeployAreaLease {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(areaId, "areaId");
        Objects.requireNonNull(modelBox, "modelBox");
        tags = tags == null ? Set.of() : Set.copyOf(tags);
        tags.forEach(tag -> Objects.requireNonNull(tag, "tag"));
        lastSeenTick = Math.max(0L, lastSeenTick);
    }
}
