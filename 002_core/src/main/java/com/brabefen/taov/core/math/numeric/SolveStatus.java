package com.brabefen.taov.core.math.numeric;

/**
 * Outcome of a numeric solve. Callers use the lowercase name as a fallback reason.
 */
public enum SolveStatus {
    /**
     * Converged within the requested tolerance.
     */
    VALID,
    /**
     * Stopped early, but the value is still a reasonable estimate.
     */
    APPROXIMATE,
    NO_SOLUTION,
    /**
     * The inputs themselves were unusable, so no solve was attempted.
     */
    INVALID;

    public boolean isUsable() {
        return this == VALID || this == APPROXIMATE;
    }
}
