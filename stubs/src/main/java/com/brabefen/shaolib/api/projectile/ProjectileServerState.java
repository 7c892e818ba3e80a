// Stand-in for Shaolib's ProjectileServerState: the server-only state object each projectile type creates per projectile.
package com.brabefen.shaolib.api.projectile;

import java.util.Set;
import java.util.UUID;

public interface ProjectileServerState {
    /** Bodies the projectile's flight trace passes through (its launcher); none by default. */
    default Set<UUID> raycastIgnoredBodies() {
        return Set.of();
    }
}
