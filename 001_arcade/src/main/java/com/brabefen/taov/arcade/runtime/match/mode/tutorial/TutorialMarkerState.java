/*
 * Holds the mutable visibility and objective status of one tutorial marker. It starts hidden and
 * INACTIVE, and setting a null status resets it to INACTIVE.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

public final class TutorialMarkerState {
    private boolean visible;
    private TutorialObjectiveStatus status = TutorialObjectiveStatus.INACTIVE;

    public boolean visible() { return visible; }
    public TutorialObjectiveStatus status() { return status; }
    public void visible(boolean value) { visible = value; }

    public void status(TutorialObjectiveStatus value) {
        status = value == null ? TutorialObjectiveStatus.INACTIVE : value;
    }
}
