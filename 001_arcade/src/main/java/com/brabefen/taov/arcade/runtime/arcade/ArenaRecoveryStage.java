/*
 * Lists the phases that a recovery progress snapshot can report.
 */
package com.brabefen.taov.arcade.runtime.arcade;

public enum ArenaRecoveryStage {
    UNKNOWN,
    LOADING,
    WAITING_FOR_CHUNK,
    RESTORING,
    FINALIZING,
    COMPLETED,
    FAILED
}
