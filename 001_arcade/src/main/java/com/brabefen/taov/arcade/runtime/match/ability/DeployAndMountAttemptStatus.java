/*
 * Outcome kinds of a deploy-and-mount attempt; only MOUNT_FAILED allows a mount retry.
 */
package com.brabefen.taov.arcade.runtime.match.ability;

public enum DeployAndMountAttemptStatus {
    MOUNTED,
    MOUNT_FAILED,
    FAILED;
}
