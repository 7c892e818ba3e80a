package com.brabefen.taov.arcade.runtime.match.result;

/** Outcome classification for an action attempt. */
public enum ActionOutcome {
    /**
     * Each outcome has a matching ActionReport factory and predicate.
     */
    APPLIED,
    FAILED,
    REJECTED,
    IGNORED
}
