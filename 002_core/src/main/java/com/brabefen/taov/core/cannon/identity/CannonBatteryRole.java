/*
 * Tactical roles a cannon battery can be given.
 */
package com.brabefen.taov.core.cannon.identity;

public enum CannonBatteryRole {
    MAIN_BATTERY,
    SECONDARY_BATTERY,
    DUAL_PURPOSE,
    ANTI_AIR,
    TORPEDO,
    ASW,
    CIWS,
    DECOY,
    UTILITY
}
