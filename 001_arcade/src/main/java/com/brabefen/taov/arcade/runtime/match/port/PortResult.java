/*
 * Holds the success flag and message returned by port operations.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.Objects;

public record PortResult(boolean successful, String message) {
    public PortResult {
        // A null message becomes an empty string, so message() is never null.
        message = message == null ? "" : message;
    }

    public static PortResult success() {
        return new PortResult(true, "");
    }

    /**
     * A null message is allowed here and becomes an empty string.
     */
    public static PortResult success(String message) {
        return new PortResult(true, message);
    }

    /**
     * Unlike the success factories, a failure requires a non-null message.
     */
    public static PortResult failure(String message) {
        return new PortResult(false, Objects.requireNonNull(message, "message"));
    }
}
