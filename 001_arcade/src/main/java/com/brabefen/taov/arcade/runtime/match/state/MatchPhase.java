/*
 * Phases a match can be in; CoreMatchState stores one but does not enforce their order.
 */
package com.brabefen.taov.arcade.runtime.match.state;

public enum MatchPhase {
    LOBBY,
    RUNNING,
    ENDING,
    CLOSED
}
