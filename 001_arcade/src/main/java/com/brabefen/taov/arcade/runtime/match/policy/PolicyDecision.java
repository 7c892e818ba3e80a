/*
 * Result of a policy check: whether the action is allowed, plus a message that is never null. The
 * constructor turns a null message into an empty one, while reject requires a non-null message.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import java.util.Objects;

public record PolicyDecision(
    boolean allowed,
    String message
) {
    public PolicyDecision {
        message = message == null ? "" : message;
    }

    public static PolicyDecision allow() {
        return new PolicyDecision(true, "");
    }

    public static PolicyDecision allow(String message) {
        return new PolicyDecision(true, message);
    }

    public static PolicyDecision reject(String message) {
        return new PolicyDecision(false, Objects.requireNonNull(message, "message"));
    }
}
