/*
 * Carries the outcome of sampling a target: a status, a snapshot that is never null, and a reason
 * that is never blank. The compact constructor makes sure a SAMPLED result holds a non-empty
 * snapshot. The factories for missing, removed and unavailable outcomes always attach the empty
 * snapshot.
 */
package com.brabefen.taov.core.ai.target;

import org.jetbrains.annotations.NotNull;

public record AiTargetSampleResult(AiTargetSampleStatus status, AiTargetSnapshot snapshot, String reason) {
    public AiTargetSampleResult {
        status = status == null ? AiTargetSampleStatus.UNAVAILABLE : status;
        snapshot = snapshot == null ? AiTargetSnapshot.empty() : snapshot;
        // A sampled status with an unknown-keyed snapshot is downgraded, so sampled() returning
        // true always implies a usable snapshot.
        if (status == AiTargetSampleStatus.SAMPLED && snapshot.isEmpty()) {
            status = AiTargetSampleStatus.UNAVAILABLE;
        }
        // This runs after status normalisation, so defaultReason never sees null; a null or blank
        // reason becomes the status name in lower case, e.g. missing(null) yields the reason
        // "missing".
        reason = reason == null || reason.isBlank() ? defaultReason(status) : reason;
    }

    @NotNull
    public static AiTargetSampleResult sampled(final AiTargetSnapshot snapshot) {
        return new AiTargetSampleResult(AiTargetSampleStatus.SAMPLED, snapshot, "sampled");
    }

    @NotNull
    public static AiTargetSampleResult missing(final String reason) {
        return absent(AiTargetSampleStatus.MISSING, reason);
    }

    @NotNull
    public static AiTargetSampleResult removed(final String reason) {
        return absent(AiTargetSampleStatus.REMOVED, reason);
    }

    @NotNull
    public static AiTargetSampleResult unavailable(final String reason) {
        return absent(AiTargetSampleStatus.UNAVAILABLE, reason);
    }

    public boolean sampled() {
        return status == AiTargetSampleStatus.SAMPLED;
    }

    public boolean hasSnapshot() {
        return sampled();
    }

    @NotNull
    private static AiTargetSampleResult absent(final AiTargetSampleStatus status, final String reason) {
        return new AiTargetSampleResult(status, AiTargetSnapshot.empty(), reason);
    }

    @NotNull
    private static String defaultReason(final AiTargetSampleStatus status) {
        return switch (status) {
            case SAMPLED -> "sampled";
            case MISSING -> "missing";
            case REMOVED -> "removed";
            case UNAVAILABLE -> "unavailable";
        };
    }
}
