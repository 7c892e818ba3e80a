/*
 * Outcome of one objective; it starts INACTIVE, and only ACTIVE ones move on.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

public enum TutorialObjectiveStatus {
    INACTIVE,
    ACTIVE,
    COMPLETE,
    BLOCKED,
    FAILED
}
