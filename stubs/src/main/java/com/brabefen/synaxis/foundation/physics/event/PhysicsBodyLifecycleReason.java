// Stand-in for Synaxis' PhysicsBodyLifecycleReason: why a body came or went.
package com.brabefen.synaxis.foundation.physics.event;

public enum PhysicsBodyLifecycleReason {
    ADDED,
    UNLOADED,
    REMOVED
}
