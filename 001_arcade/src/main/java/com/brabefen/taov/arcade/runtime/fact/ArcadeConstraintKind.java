/*
 * Enumerates the five constraint kinds a BodyConstraintDamageFact can carry.
 */
package com.brabefen.taov.arcade.runtime.fact;

public enum ArcadeConstraintKind {
    FIXED,
    FREE,
    NO_CONTACT,
    ROTARY,
    GENERIC
}
