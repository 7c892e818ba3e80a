// Stand-in for Shaolib's ProjectileSyncPolicy: when a projectile data value is sent to clients.
package com.brabefen.shaolib.api.projectile.data;

public enum ProjectileSyncPolicy {
    /** Sent once, with the spawn. */
    SPAWN_ONLY,
    /** Sent again whenever the value changes. */
    ON_CHANGE
}
