/*
 * Computes random angular aim offsets from a spread config, a shot counter and the target
 * distance, drawing two values from a Gaussian source the caller supplies. nextShots advances the
 * counter between shots.
 */
package com.brabefen.taov.core.cannon.spread;

import java.util.Objects;
import java.util.function.DoubleSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * 基于高斯采样的炮台角散布器，高斯源由调用方注入。
 */
public final class CannonAngularSpreadSampler {

    public static final double DEFAULT_SHOTS = 0.2;
    public static final double MAX_SHOTS = 2.0;
    public static final double SHOT_INCREMENT = 0.1;

    private CannonAngularSpreadSampler() {
    }

    /**
     * Adds 0.1 while the count is below 2.0, so from the 0.2 default it climbs and stops at, or
     * through floating-point steps just above, 2.0.
     */
    public static double nextShots(double currentShots) {
        return currentShots < MAX_SHOTS ? currentShots + SHOT_INCREMENT : currentShots;
    }

    @NotNull
    public static CannonAngularSpreadSample sample(@NotNull CannonAngularSpreadConfig config,
                                                   double shots,
                                                   double shooterToTargetDistance,
                                                   @NotNull DoubleSupplier gaussian) {
        Objects.requireNonNull(config, "config");
        Objects.requireNonNull(gaussian, "gaussian");
        double distance = Math.max(1.0, shooterToTargetDistance);
        // The first factor falls from 3 at shots 0 toward 1 as shots grow, and the second grows as
        // distance drops, with distance floored at 1. Example: shots 0, coefficient 2, constant 1
        // and distance 50 give 3 × (1 + 1) = 6.
        double spreadFactor = (2.0 / Math.exp(Math.max(0.0, shots)) + 1.0)
                * (config.spreadCoefficient() / 2.0 + config.spreadConstant() * 50.0 / distance);
        double yaw = spreadFactor * gaussian.getAsDouble() * config.sigma();
        // Pitch uses a second, separate draw at one eighth of the yaw scale.
        double pitch = spreadFactor * gaussian.getAsDouble() * config.sigma() / 8.0;
        return new CannonAngularSpreadSample(yaw, pitch);
    }
}
