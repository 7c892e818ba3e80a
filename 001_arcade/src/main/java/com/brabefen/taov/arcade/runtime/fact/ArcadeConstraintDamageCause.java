/*
 * Enumerates the six causes a BodyConstraintDamageFact can report.
 */
package com.brabefen.taov.arcade.runtime.fact;

public enum ArcadeConstraintDamageCause {
    BACKEND_ADDED,
    BACKEND_REMOVED,
    BODY_UNLOADED,
    BODY_REMOVED,
    HANDLE_REFRESH,
    HANDLE_PRUNE
}
