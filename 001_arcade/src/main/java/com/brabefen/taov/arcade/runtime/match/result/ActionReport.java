/*
 * Pairs an ActionOutcome with a message string. Each static factory builds the report for one
 * outcome, and each is-method compares the outcome by enum identity. applied() with no argument
 * gives an APPLIED report with an empty message.
 */
package com.brabefen.taov.arcade.runtime.match.result;

import java.util.Objects;

/**
 * Result of an executed action: its outcome and an optional message.
 */
public record ActionReport(
        ActionOutcome outcome,
        String message
) {
    public ActionReport {
        Objects.requireNonNull(outcome, "outcome");
        // A null message becomes the empty string, so message() never returns null; a null outcome
        // throws NullPointerException instead.
        message = message == null ? "" : message;
    }

    public static ActionReport applied() {
        return new ActionReport(ActionOutcome.APPLIED, "");
    }

    public static ActionReport applied(String message) {
        return new ActionReport(ActionOutcome.APPLIED, message);
    }

    public static ActionReport rejected(String message) {
        return new ActionReport(ActionOutcome.REJECTED, message);
    }

    public static ActionReport failed(String message) {
        return new ActionReport(ActionOutcome.FAILED, message);
    }

    public static ActionReport ignored(String message) {
        return new ActionReport(ActionOutcome.IGNORED, message);
    }

    public boolean isApplied() {
        return outcome == ActionOutcome.APPLIED;
    }

    public boolean isRejected() {
        return outcome == ActionOutcome.REJECTED;
    }

    public boolean isFailed() {
        return outcome == ActionOutcome.FAILED;
    }

    public boolean isIgnored() {
        return outcome == ActionOutcome.IGNORED;
    }
}
