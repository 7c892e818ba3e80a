/*
 * Aim points an order can request; CannonBatteryOrder defaults to CENTER_MASS.
 */
package com.brabefen.taov.core.cannon.order;

public enum CannonAimPolicy {
    CENTER_MASS,
    WATERLINE,
    SUPERSTRUCTURE,
    LEAD_CENTER,
    BRACKET
}
