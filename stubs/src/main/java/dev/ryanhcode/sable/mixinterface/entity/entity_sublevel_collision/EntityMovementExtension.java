// Stand-in for Sable's EntityMovementExtension: what Sable's entity mixin adds for sub-level collision.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

import org.jetbrains.annotations.Nullable;

public interface EntityMovementExtension {
    boolean sable$ignoresSubLevelCollisions();

    void sable$setTrackingSubLevel(@Nullable SubLevel subLevel);
}
