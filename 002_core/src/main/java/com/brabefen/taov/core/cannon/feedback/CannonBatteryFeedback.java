/*
 * Immutable feedback a cannon battery reports: its control state, order and target keys, time to
 * ready, solution confidence, and preferred bearing and range. The compact constructor normalises
 * every field, including those built by the factories. As a result, keys and reasons are never
 * null or blank, tick counts and tolerances are never negative, and the range is ordered. The
 * query methods read those normalised fields.
 */
package com.brabefen.taov.core.cannon.feedback;

import com.brabefen.taov.core.math.TaovMath;

import org.jetbrains.annotations.NotNull;

import java.util.Locale;

public record CannonBatteryFeedback(
        @NotNull CannonBatteryControlState state,
        @NotNull String orderKey,
        @NotNull String targetKey,
        int timeToReadyTicks,
        double solutionConfidence,
        double preferredBearingInBodyRad,
        double bearingToleranceRad,
        double preferredRangeMin,
        double preferredRangeMax,
        boolean wantsHullAlignment,
        boolean holdingFire,
        @NotNull String reason
) {
    /**
     * Shared instance returned by idle(); cleared() builds an equivalent one that carries the
     * caller's reason instead.
     */
    private static final CannonBatteryFeedback IDLE = new CannonBatteryFeedback(
            CannonBatteryControlState.IDLE,
            "idle",
            "idle",
            0,
            0.0,
            0.0,
            0.0,
            0.0,
            0.0,
            false,
            false,
            "idle"
    );

    public CannonBatteryFeedback {
        state = state == null ? CannonBatteryControlState.IDLE : state;
        // A null or blank key becomes "none", unlike the "idle" keys that the idle factories pass
        // in.
        orderKey = orderKey == null || orderKey.isBlank() ? "none" : orderKey;
        targetKey = targetKey == null || targetKey.isBlank() ? "none" : targetKey;
        timeToReadyTicks = Math.max(0, timeToReadyTicks);
        solutionConfidence = TaovMath.clamp01(solutionConfidence);
        preferredBearingInBodyRad = Double.isFinite(preferredBearingInBodyRad) ? preferredBearingInBodyRad : 0.0;
        bearingToleranceRad = Math.max(0.0, bearingToleranceRad);
        preferredRangeMin = Math.max(0.0, preferredRangeMin);
        // Runs after the minimum is clamped, so min -5 with max 30 gives 0 and 30, and min 50 with
        // max 30 gives 50 for both.
        preferredRangeMax = Math.max(preferredRangeMin, preferredRangeMax);
        // Holding fire can be set in any state, but the HOLDING_FIRE state always forces the flag
        // on.
        holdingFire = holdingFire || state == CannonBatteryControlState.HOLDING_FIRE;
        // Uses the already-defaulted state, so a null state together with a null reason yields
        // "idle".
        reason = reason == null || reason.isBlank() ? state.name().toLowerCase(Locale.ROOT) : reason;
    }

    @NotNull
    public static CannonBatteryFeedback idle() {
        return IDLE;
    }

    @NotNull
    public static CannonBatteryFeedback cleared(String reason) {
        return new CannonBatteryFeedback(
                CannonBatteryControlState.IDLE,
                "idle",
                "idle",
                0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                false,
                false,
                reason
        );
    }

    @NotNull
    public static CannonBatteryFeedback disabled(String orderKey, String targetKey, String reason) {
        return new CannonBatteryFeedback(
                CannonBatteryControlState.DISABLED,
                orderKey,
                targetKey,
                0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                false,
                true,
                reason
        );
    }

    public boolean isActionable() {
        return state == CannonBatteryControlState.TRACKING
                || state == CannonBatteryControlState.READY
                || state == CannonBatteryControlState.FIRING;
    }

    public boolean requiresHullAlignment() {
        return wantsHullAlignment && state != CannonBatteryControlState.DISABLED;
    }

    public int estimatedImpactTicks() {
        return timeToReadyTicks;
    }
}
