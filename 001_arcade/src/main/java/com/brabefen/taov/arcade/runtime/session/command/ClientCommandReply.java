/*
 * Outcome and message answering one request id, which the session service caches replies under; a
 * null message becomes an empty string.
 */
package com.brabefen.taov.arcade.runtime.session.command;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeOutcome;

import java.util.Objects;
import java.util.UUID;

public record ClientCommandReply(UUID requestId, ArcadeOutcome outcome, String message) {
    public ClientCommandReply {
        Objects.requireNonNull(requestId, "requestId");
        Objects.requireNonNull(outcome, "outcome");
        message = message == null ? "" : message;
    }
}
