// Stand-in for Synaxis' ConstraintKind: the kind of joint between two bodies.
package com.brabefen.synaxis.foundation.physics.constraint;

public enum ConstraintKind {
    FIXED,
    FREE,
    NO_CONTACT,
    ROTARY,
    GENERIC
}
