package com.brabefen.taov.arcade.runtime.arcade;

/**
 * Tells a recovery service whether it must restore the whole registered arena
 * or only chunks proven dirty by the runtime.
 */
public enum ArenaRecoveryScope {
    /**
     * FULL ignores any chunk list; see ArenaRecoveryRequest.
     */
    FULL,
    DIRTY_ONLY
}
