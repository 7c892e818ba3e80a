/*
 * Why a pose is being resolved: deploying, teleporting or respawning.
 */
package com.brabefen.taov.arcade.runtime.arcade;

public enum PlacementPurpose {
    DEPLOY,
    TELEPORT,
    RESPAWN
}
