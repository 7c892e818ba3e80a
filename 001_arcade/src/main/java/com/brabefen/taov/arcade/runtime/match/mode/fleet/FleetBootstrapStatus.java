/*
 * Bootstrap lifecycle: PENDING, then WARMING, then COMPLETE, or else FAILED.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

public enum FleetBootstrapStatus {
    PENDING,
    WARMING,
    COMPLETE,
    FAILED
}
