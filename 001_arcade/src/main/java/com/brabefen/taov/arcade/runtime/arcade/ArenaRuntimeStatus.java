/*
 * Where an arena stands: free, hosting a match, being restored, or broken.
 */
package com.brabefen.taov.arcade.runtime.arcade;

public enum ArenaRuntimeStatus {
    AVAILABLE,
    IN_USE,
    RECOVERING,
    FAILED
}
