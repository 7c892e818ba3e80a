/*
 * Readiness, shot counter and reason reported by a mount. ready() is true only for READY, and
 * tryFire compares shotSequence before and after an edge to detect a launch.
 */
package com.brabefen.taov.core.cannon.mount;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable fire-control state for a cannon mount.
 */
public record CannonMountFireState(
        @NotNull Readiness readiness,
        long shotSequence,
        @NotNull String reason
) {
    /**
     * Replaces nulls: readiness becomes UNAVAILABLE and reason becomes "cannon_mount"; a negative
     * shot sequence becomes 0.
     */
    public CannonMountFireState {
        readiness = readiness == null ? Readiness.UNAVAILABLE : readiness;
        shotSequence = Math.max(0L, shotSequence);
        reason = reason == null ? "cannon_mount" : reason;
    }

    public boolean ready() {
        return readiness == Readiness.READY;
    }

    @NotNull
    public Readiness readiness() {
        return readiness;
    }

    @NotNull
    public String reason() {
        return reason;
    }

    public enum Readiness {
        READY,
        NOT_READY,
        UNAVAILABLE,
        UNSUPPORTED
    }
}
