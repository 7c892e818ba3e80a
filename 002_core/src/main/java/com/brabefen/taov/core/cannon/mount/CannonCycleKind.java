/*
 * Cycle phases a cannon can report, with UNKNOWN as the fallback.
 */
package com.brabefen.taov.core.cannon.mount;

public enum CannonCycleKind {
    FIRE_COOLDOWN,
    RELOAD_COOLDOWN,
    READY,
    UNKNOWN
}
