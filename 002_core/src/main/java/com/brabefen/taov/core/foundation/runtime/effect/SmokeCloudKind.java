package com.brabefen.taov.core.foundation.runtime.effect;

/**
 * The ordinal travels over the network, so constants must only ever be appended.
 */
public enum SmokeCloudKind {
    SMOKE,
    /**
     * Clears smoke inside its radius, for example after an explosion.
     */
    NEGATIVE_SMOKE;

    private static final SmokeCloudKind[] VALUES = values();

    /**
     * An unknown ordinal falls back to SMOKE.
     */
    public static SmokeCloudKind byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : SMOKE;
    }
}
