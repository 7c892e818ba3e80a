/*
 * Autonomy levels; CannonAutonomySnapshot compares them by ordinal, so their order matters.
 */
package com.brabefen.taov.core.cannon.mount;

public enum CannonAutonomyLevel {
    MANUAL_TRACK,
    AUTO_AIM,
    AUTO_RELOAD,
    AUTO_FIRE,
    SELF_DEFENSE
}
