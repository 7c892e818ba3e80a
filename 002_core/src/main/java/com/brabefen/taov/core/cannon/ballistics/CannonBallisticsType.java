/*
 * Categories of cannon ballistics, used as the type tag of every ballistics description.
 */
package com.brabefen.taov.core.cannon.ballistics;

public enum CannonBallisticsType {
    UNKNOWN,
    DIRECT,
    STANDARD_BALLISTICS,
    TORPEDO,
    ROCKET,
    DEPTH_CHARGE,
    CIWS
}
