// Stand-in for Synaxis' ControlChairSessionEndReason: why a player's chair session ended.
package com.brabefen.synaxis.api.controlchair;

public enum ControlChairSessionEndReason {
    CHAIR_CHANGED,
    CHAIR_REMOVED,
    RELEASED
}
