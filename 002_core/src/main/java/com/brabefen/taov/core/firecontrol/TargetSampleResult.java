/*
 * Holds the outcome of sampling a target: a status, an observation that is kept only when the
 * status is SAMPLED, and a reason string. The static factories build one result per status.
 */
package com.brabefen.taov.core.firecontrol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record TargetSampleResult(
    @NotNull TargetSampleStatus status,
    @Nullable TargetObservation observation,
    @NotNull String reason
) {
    /**
     * Inputs are normalized. A null status becomes TEMPORARILY_UNAVAILABLE, the observation is
     * dropped unless the status is SAMPLED, and SAMPLED with no observation is downgraded, so a
     * non-null observation always means SAMPLED.
     */
    public TargetSampleResult {
        status = status == null ? TargetSampleStatus.TEMPORARILY_UNAVAILABLE : status;
        if (status != TargetSampleStatus.SAMPLED) {
            observation = null;
        }
        if (status == TargetSampleStatus.SAMPLED && observation == null) {
            status = TargetSampleStatus.TEMPORARILY_UNAVAILABLE;
        }
        reason = reason == null ? "target_sample" : reason;
    }

    /**
     * Passing null here yields TEMPORARILY_UNAVAILABLE with reason "sampled" rather than an
     * exception.
     */
    public static @NotNull TargetSampleResult sampled(@NotNull TargetObservation observation) {
        return new TargetSampleResult(TargetSampleStatus.SAMPLED, observation, "sampled");
    }

    public static @NotNull TargetSampleResult unavailable(@NotNull String reason) {
        return new TargetSampleResult(TargetSampleStatus.TEMPORARILY_UNAVAILABLE, null, reason);
    }

    public static @NotNull TargetSampleResult missing(@NotNull String reason) {
        return new TargetSampleResult(TargetSampleStatus.MISSING, null, reason);
    }

    public static @NotNull TargetSampleResult removed(@NotNull String reason) {
        return new TargetSampleResult(TargetSampleStatus.REMOVED, null, reason);
    }
}
