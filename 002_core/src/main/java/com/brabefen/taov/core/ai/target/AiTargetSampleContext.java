package com.brabefen.taov.core.ai.target;

/**
 * Sampling request describing when AI wants to observe a target.
 */
public record AiTargetSampleContext(long gameTick) {
    public AiTargetSampleContext {
        // Negative ticks are clamped to 0, so the tick is never negative.
        gameTick = Math.max(0L, gameTick);
    }
}
