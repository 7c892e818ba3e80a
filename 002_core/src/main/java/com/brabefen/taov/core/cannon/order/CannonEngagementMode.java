/*
 * Engagement modes an order can carry; CannonBatteryOrder defaults to TRACK_ONLY.
 */
package com.brabefen.taov.core.cannon.order;

public enum CannonEngagementMode {
    TRACK_ONLY,
    SINGLE_SHOT,
    SALVO,
    CONTINUOUS,
    BARRAGE
}
