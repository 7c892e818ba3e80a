package com.brabefen.taov.core.foundation.runtime.collision.impact;

/**
 * Impact-resistance class configured for a voxel collider.
 */
public enum ImpactKind {
    /**
     * Never destroys the colliding block.
     */
    HARD(0),

    /**
     * Destroys the block once the configured minimum normal closing speed is reached.
     */
    FRAGILE(1),

    /**
     * Destroys the block once the configured normal speed and impulse thresholds are met.
     */
    MEDIUM(2);

    /**
     * Must match the ids the native bridge expects; fromNativeId maps them back.
     */
    private final int nativeId;

    ImpactKind(int nativeId) {
        this.nativeId = nativeId;
    }

    /**
     * Stable integer identifier passed to the native bridge.
     */
    public int nativeId() {
        return nativeId;
    }

    /**
     * Returns whether Taov may convert this impact into a voxel-removal event.
     */
    public boolean breakable() {
        return this != HARD;
    }

    static ImpactKind fromNativeId(int nativeId) {
        return switch (nativeId) {
            case 1 -> FRAGILE;
            case 2 -> MEDIUM;
            // Any unknown id, including negative ones, decodes as HARD and so is never breakable.
            default -> HARD;
        };
    }
}
