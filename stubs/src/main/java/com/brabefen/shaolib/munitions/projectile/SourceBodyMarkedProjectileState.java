// Stand-in for Shaolib Munitions' SourceBodyMarkedProjectileState: a state that remembers the bodies it was fired from, so it passes through them.
package com.brabefen.shaolib.munitions.projectile;

import java.util.Set;
import java.util.UUID;

public interface SourceBodyMarkedProjectileState {
    void addSourceBodies(Set<UUID> bodyIds);

    Set<UUID> sourceBodies();
}
