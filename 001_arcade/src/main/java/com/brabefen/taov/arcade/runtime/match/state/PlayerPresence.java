/*
 * Connection status stored on PlayerState; a rejoin through PlayerStates.join resets it to
 * CONNECTED.
 */
package com.brabefen.taov.arcade.runtime.match.state;

public enum PlayerPresence {
    CONNECTED,
    DISCONNECTED,
    LEFT
}
