/*
 * Life stages tracked by PlayerState; a new player starts at JOINED.
 */
package com.brabefen.taov.arcade.runtime.match.state;

public enum PlayerLifeState {
    JOINED,
    DEPLOYING,
    ALIVE,
    DEAD
}
