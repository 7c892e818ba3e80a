/*
 * Body states; ActorState counts LOADED for presence and all-DELETED for deletion.
 */
package com.brabefen.taov.arcade.runtime.match.state;

public enum BodyLifecycle {
    LOADED,
    UNLOADED,
    DELETED
}
