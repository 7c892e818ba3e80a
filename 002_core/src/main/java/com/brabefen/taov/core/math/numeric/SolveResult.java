package com.brabefen.taov.core.math.numeric;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * A solver's value with its status. The value may be present even when the status is not usable:
 * it is then the best point the solver reached. residual is on the scale the solver's tolerance is
 * compared with.
 */
public record SolveResult<T>(
    @Nullable T value,
    @NotNull SolveStatus status,
    @NotNull String reason,
    double residual
) {
    /**
     * Null status becomes INVALID, a blank reason becomes the lowercase status name, and a NaN or
     * negative residual becomes +infinity.
     */
    public SolveResult {
        status = status == null ? SolveStatus.INVALID : status;
        reason = reason == null || reason.isBlank() ? status.name().toLowerCase(Locale.ROOT) : reason;
        residual = Double.isNaN(residual) || residual < 0.0 ? Double.POSITIVE_INFINITY : residual;
    }

    public boolean usable() {
        return status.isUsable();
    }
}
