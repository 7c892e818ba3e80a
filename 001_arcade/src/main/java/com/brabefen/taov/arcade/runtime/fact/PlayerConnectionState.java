/*
 * The two connection states a PlayerConnectionFact can report.
 */
package com.brabefen.taov.arcade.runtime.fact;

public enum PlayerConnectionState {
    CONNECTED,
    DISCONNECTED
}
