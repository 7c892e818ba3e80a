/*
 * Phase of a whole run; TutorialModeState starts at WAITING_FOR_TRAINEE.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

public enum TutorialRunStatus {
    WAITING_FOR_TRAINEE,
    ACTIVE,
    STAGE_COMPLETING,
    BLOCKED,
    COMPLETED,
    ERROR
}
