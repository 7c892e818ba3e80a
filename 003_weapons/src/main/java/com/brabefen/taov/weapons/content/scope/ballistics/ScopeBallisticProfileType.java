/*
 * Defines a pluggable aiming solver. A Query bundles muzzle, platform and target state in per-tick
 * units, and an implementation turns it into a DampedParabolicBallistics solution, or null.
 * Query.profile() packs the projectile parameters for that solver.
 */
package com.brabefen.taov.weapons.content.scope.ballistics;

import com.brabefen.taov.core.firecontrol.DampedParabolicBallistics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

@FunctionalInterface
public interface ScopeBallisticProfileType {
    @Nullable
    DampedParabolicBallistics.Solution solve(@NotNull Query query);

    record Query(
            @NotNull Vector3dc muzzlePosition,
            @NotNull Vector3dc platformVelocityPerTick,
            @NotNull Vector3dc targetPosition,
            @NotNull Vector3dc targetVelocityPerTick,
            double muzzleSpeedPerTick,
            double gravityPerTickSquared,
            double dragPerTick,
            double maxFlightTicks
    ) {
        /**
         * Gravity is forced negative whatever sign the caller passes, so 0.05 and -0.05 both
         * become -0.05.
         */
        public DampedParabolicBallistics.Profile profile() {
            return new DampedParabolicBallistics.Profile(
                    muzzleSpeedPerTick,
                    -Math.abs(gravityPerTickSquared),
                    dragPerTick,
                    maxFlightTicks
            );
        }
    }
}
