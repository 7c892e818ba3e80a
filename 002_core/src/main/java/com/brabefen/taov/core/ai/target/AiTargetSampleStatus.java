/*
 * Sampling outcomes; only SAMPLED results carry a non-empty snapshot.
 */
package com.brabefen.taov.core.ai.target;

public enum AiTargetSampleStatus {
    SAMPLED,
    MISSING,
    REMOVED,
    UNAVAILABLE
}
