/*
 * Mutable status holder for one arena space, starting AVAILABLE with no task and no message. Each
 * transition sets the status and also resets the recovery task and failure message. As a result, a
 * task is held only while RECOVERING, and a non-empty message only while FAILED. Progress is not
 * stored; it is derived from the current status each time it is read.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.identity.ArenaSpaceId;

import java.util.Objects;
import java.util.Optional;

final class ArenaSpaceRuntimeState {
    private final ArenaSpaceId spaceId;
    private ArenaRuntimeStatus status = ArenaRuntimeStatus.AVAILABLE;
    private ArenaRecoveryTask recoveryTask;
    private String failureMessage = "";

    ArenaSpaceRuntimeState(ArenaSpaceId spaceId) {
        this.spaceId = Objects.requireNonNull(spaceId, "spaceId");
    }

    ArenaSpaceId spaceId() {
        return spaceId;
    }

    ArenaRuntimeStatus status() {
        return status;
    }

    Optional<ArenaRecoveryTask> recoveryTask() {
        return Optional.ofNullable(recoveryTask);
    }

    /**
     * RECOVERING asks the live task for its progress, FAILED reports the stored message, AVAILABLE
     * reads as completed, and IN_USE falls through to unknown.
     */
    ArenaRecoveryProgress recoveryProgress() {
        if (status == ArenaRuntimeStatus.RECOVERING && recoveryTask != null) {
            return recoveryTask.progress();
        }
        if (status == ArenaRuntimeStatus.FAILED) {
            return ArenaRecoveryProgress.failed(failureMessage);
        }
        if (status == ArenaRuntimeStatus.AVAILABLE) {
            return ArenaRecoveryProgress.completed();
        }
        return ArenaRecoveryProgress.unknown();
    }

    String failureMessage() {
        return failureMessage;
    }

    void markInUse() {
        status = ArenaRuntimeStatus.IN_USE;
        recoveryTask = null;
        failureMessage = "";
    }

    void startRecovery(ArenaRecoveryTask recoveryTask) {
        status = ArenaRuntimeStatus.RECOVERING;
        this.recoveryTask = Objects.requireNonNull(recoveryTask, "recoveryTask");
        failureMessage = "";
    }

    void markAvailable() {
        status = ArenaRuntimeStatus.AVAILABLE;
        recoveryTask = null;
        failureMessage = "";
    }

    void markFailed(String message) {
        status = ArenaRuntimeStatus.FAILED;
        recoveryTask = null;
        failureMessage = message == null ? "" : message;
    }
}
