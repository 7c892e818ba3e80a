// Stand-in for Synaxis' ConstraintTopologyCause: why the constraint graph changed.
package com.brabefen.synaxis.foundation.physics.constraint.topology;

public enum ConstraintTopologyCause {
    BACKEND_ADDED,
    BACKEND_REMOVED,
    BODY_UNLOADED,
    BODY_REMOVED,
    HANDLE_REFRESH,
    HANDLE_PRUNE
}
