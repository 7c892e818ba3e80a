package com.brabefen.taov.core.ai.target;

import org.jetbrains.annotations.NotNull;

/**
 * Handle to a target that can be sampled into snapshots.
 */
public interface AiTargetHandle {
    @NotNull
    AiTargetKey key();

    /**
     * Must never return null. An unavailable target is reported through the result's status.
     */
    @NotNull
    AiTargetSampleResult sample(@NotNull AiTargetSampleContext context);
}
