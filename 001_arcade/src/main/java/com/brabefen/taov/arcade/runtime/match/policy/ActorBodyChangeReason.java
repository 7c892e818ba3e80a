/*
 * Reasons an ActorBodiesChangedNotice can carry for a change to an actor's bodies.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

public enum ActorBodyChangeReason {
    REGISTERED,
    SPLIT,
    LIFECYCLE,
    MOUNT_SNAPSHOT
}
