/*
 * Result of one recovery tick: still running, or finished either way.
 */
package com.brabefen.taov.arcade.runtime.arcade;

public enum ArenaRecoveryStatus {
    RUNNING,
    COMPLETED,
    FAILED
}
