/*
 * Immutable snapshot of an automatic cannon battery: its order, feedback, current aim angles, aim
 * distance, per-axis aim errors and reload cooldown. The compact constructor cleans every field,
 * so readers never meet null references or non-finite numbers.
 */
package com.brabefen.taov.core.cannon.runtime;

import com.brabefen.taov.core.cannon.feedback.CannonBatteryFeedback;
import com.brabefen.taov.core.cannon.order.CannonBatteryOrder;

import org.jetbrains.annotations.NotNull;

public record AutomaticCannonBatteryRuntimeSnapshot(
        @NotNull CannonBatteryOrder currentOrder,
        @NotNull CannonBatteryFeedback feedback,
        double currentAimYaw,
        double currentAimPitch,
        double currentAimDistance,
        double yawError,
        double pitchError,
        int reloadCooldownTicks
) {

    /**
     * Null order or feedback becomes the idle instance, and non-finite doubles become 0.0.
     * Distance, both errors and cooldown are also floored at zero, while aim yaw and pitch keep
     * their sign. For example, yawError -2.0 becomes 0.0, but currentAimYaw -2.0 stays -2.0.
     */
    public AutomaticCannonBatteryRuntimeSnapshot {
        currentOrder = currentOrder == null ? CannonBatteryOrder.idle() : currentOrder;
        feedback = feedback == null ? CannonBatteryFeedback.idle() : feedback;
        currentAimYaw = finiteOr(currentAimYaw, 0.0);
        currentAimPitch = finiteOr(currentAimPitch, 0.0);
        currentAimDistance = Math.max(0.0, finiteOr(currentAimDistance, 0.0));
        yawError = Math.max(0.0, finiteOr(yawError, 0.0));
        pitchError = Math.max(0.0, finiteOr(pitchError, 0.0));
        reloadCooldownTicks = Math.max(0, reloadCooldownTicks);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
