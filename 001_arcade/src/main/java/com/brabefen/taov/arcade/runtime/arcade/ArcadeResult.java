/*
 * Immutable pairing of an outcome with a message, built through factories for each outcome; the
 * compact constructor normalises its input.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import java.util.Objects;

public record ArcadeResult(ArcadeOutcome outcome, String message) {
    /**
     * Rejects a null outcome and turns a null message into an empty string, so message() never
     * returns null.
     */
    public ArcadeResult {
        Objects.requireNonNull(outcome, "outcome");
        message = message == null ? "" : message;
    }

    public static ArcadeResult applied() {
        return new ArcadeResult(ArcadeOutcome.APPLIED, "");
    }

    public static ArcadeResult failed(String message) {
        return new ArcadeResult(ArcadeOutcome.FAILED, message);
    }

    public static ArcadeResult rejected(String message) {
        return new ArcadeResult(ArcadeOutcome.REJECTED, message);
    }

    public static ArcadeResult ignored(String message) {
        return new ArcadeResult(ArcadeOutcome.IGNORED, message);
    }

    /**
     * Only APPLIED counts, so FAILED, REJECTED and IGNORED all return false here.
     */
    public boolean isApplied() {
        return outcome == ArcadeOutcome.APPLIED;
    }
}
