package com.brabefen.taov.core.foundation.server.effect;

/**
 * Success flag plus message returned by the outline reveal operations; both factories turn a null
 * message into an empty string.
 */
public record BodyOutlineRevealResult(boolean success, String message) {
    public static BodyOutlineRevealResult success(String message) {
        return new BodyOutlineRevealResult(true, message == null ? "" : message);
    }

    public static BodyOutlineRevealResult failure(String message) {
        return new BodyOutlineRevealResult(false, message == null ? "" : message);
    }
}
