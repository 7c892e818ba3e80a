/*
 * Carries one prediction: the chosen motion model, how far to trust it, the fit residual, the
 * track to follow, and the latest observed position and velocity.
 */
package com.brabefen.taov.core.firecontrol;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public record FireControlPrediction(
    @NotNull FireControlPrediction.Model model,
    double confidence,
    double residualRatio,
    @NotNull PredictedTrack trajectory,
    @NotNull Vector3d latestPosition,
    @NotNull Vector3d latestVelocity
) {

    public enum Model {
        LINEAR,
        HELIX
    }

    /**
     * Confidence is clamped to [0, 1], with NaN becoming 0. A non-finite residual becomes +∞ and a
     * negative one becomes 0. Both vectors are copied, but the accessors return those copies
     * directly.
     */
    public FireControlPrediction {
        confidence = clamp01(confidence);
        residualRatio = Double.isFinite(residualRatio) ? Math.max(0.0, residualRatio) : Double.POSITIVE_INFINITY;
        latestPosition = new Vector3d(latestPosition);
        latestVelocity = new Vector3d(latestVelocity);
    }

    private static double clamp01(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    @Override
    public @NotNull Model model() {
        return model;
    }

    @Override
    public @NotNull PredictedTrack trajectory() {
        return trajectory;
    }

    @Override
    public @NotNull Vector3d latestPosition() {
        return latestPosition;
    }

    @Override
    public @NotNull Vector3d latestVelocity() {
        return latestVelocity;
    }
}
