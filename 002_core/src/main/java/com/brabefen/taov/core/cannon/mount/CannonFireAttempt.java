/*
 * Outcome of one launch try, with the shot sequence floored at zero.
 */
package com.brabefen.taov.core.cannon.mount;

public record CannonFireAttempt(boolean fired, long shotSequence) {
    public CannonFireAttempt {
        shotSequence = Math.max(0L, shotSequence);
    }
}
