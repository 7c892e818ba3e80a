/*
 * Lists the control states a cannon battery can report in its feedback.
 */
package com.brabefen.taov.core.cannon.feedback;

public enum CannonBatteryControlState {
    IDLE,
    OUT_OF_ARC,
    TRAINING,
    TRACKING,
    READY,
    FIRING,
    RELOADING,
    NO_SOLUTION,
    BLOCKED,
    HOLDING_FIRE,
    DISABLED
}
