package com.brabefen.taov.core.math.numeric;

import java.util.function.DoubleUnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Scalar root finders. The residual of a result is |f(value)|, and a result is VALID only when that
 * residual is at most the tolerance.
 */
public final class RootSolvers {
    private RootSolvers() {
    }

    /**
     * Bisection over [left, right] (either order). An end that is already within tolerance is
     * returned as is. Without a sign change there is NO_SOLUTION. When the iterations run out, the
     * best point sampled is APPROXIMATE, since the bracket still holds a root.
     */
    @NotNull
    public static SolveResult<Double> bisection(
        @NotNull DoubleUnaryOperator f,
        double left,
        double right,
        double tol,
        int maxIter
    ) {
        if (f == null || !Double.isFinite(left) || !Double.isFinite(right) || !(tol >= 0.0))
            return new SolveResult<>(null, SolveStatus.INVALID, "bisection_invalid_input", Double.POSITIVE_INFINITY);
        double low = Math.min(left, right);
        double high = Math.max(left, right);
        double lowValue = f.applyAsDouble(low);
        double highValue = f.applyAsDouble(high);
        if (!Double.isFinite(lowValue) || !Double.isFinite(highValue))
            return new SolveResult<>(null, SolveStatus.NO_SOLUTION, "bisection_non_finite", Double.POSITIVE_INFINITY);
        double best = Math.abs(lowValue) <= Math.abs(highValue) ? low : high;
        double bestResidual = Math.min(Math.abs(lowValue), Math.abs(highValue));
        if (bestResidual <= tol)
            return new SolveResult<>(best, SolveStatus.VALID, "bisection_converged", bestResidual);
        if (lowValue * highValue > 0.0)
            return new SolveResult<>(best, SolveStatus.NO_SOLUTION, "bisection_no_sign_change", bestResidual);

        for (int i = 0; i < maxIter; i++) {
            double middle = low + (high - low) * 0.5;
            double middleValue = f.applyAsDouble(middle);
            if (!Double.isFinite(middleValue))
                return new SolveResult<>(best, SolveStatus.NO_SOLUTION, "bisection_non_finite", bestResidual);
            if (Math.abs(middleValue) < bestResidual) {
                best = middle;
                bestResidual = Math.abs(middleValue);
            }
            if (bestResidual <= tol)
                return new SolveResult<>(best, SolveStatus.VALID, "bisection_converged", bestResidual);
            // Keep the half whose ends still differ in sign.
            if (lowValue * middleValue < 0.0) {
                high = middle;
            } else {
                low = middle;
                lowValue = middleValue;
            }
        }
        return new SolveResult<>(best, SolveStatus.APPROXIMATE, "bisection_max_iterations", bestResidual);
    }

    /**
     * Secant method from x0 and x0 + step. Unlike bisection nothing bounds it, so a flat or
     * diverging run, or one that runs out of iterations, gives NO_SOLUTION with the best point seen.
     */
    @NotNull
    public static SolveResult<Double> secant(
        @NotNull DoubleUnaryOperator f,
        double x0,
        double step,
        double tol,
        int maxIter
    ) {
        if (f == null || !Double.isFinite(x0) || !Double.isFinite(step) || step == 0.0 || !(tol >= 0.0))
            return new SolveResult<>(null, SolveStatus.INVALID, "secant_invalid_input", Double.POSITIVE_INFINITY);
        double previous = x0;
        double previousValue = f.applyAsDouble(previous);
        if (!Double.isFinite(previousValue))
            return new SolveResult<>(null, SolveStatus.NO_SOLUTION, "secant_non_finite", Double.POSITIVE_INFINITY);
        double best = previous;
        double bestResidual = Math.abs(previousValue);
        if (bestResidual <= tol)
            return new SolveResult<>(best, SolveStatus.VALID, "secant_converged", bestResidual);

        double current = x0 + step;
        for (int i = 0; i < maxIter; i++) {
            double currentValue = f.applyAsDouble(current);
            if (!Double.isFinite(currentValue))
                return new SolveResult<>(best, SolveStatus.NO_SOLUTION, "secant_non_finite", bestResidual);
            if (Math.abs(currentValue) < bestResidual) {
                best = current;
                bestResidual = Math.abs(currentValue);
            }
            if (bestResidual <= tol)
                return new SolveResult<>(best, SolveStatus.VALID, "secant_converged", bestResidual);
            double slope = currentValue - previousValue;
            if (slope == 0.0)
                return new SolveResult<>(best, SolveStatus.NO_SOLUTION, "secant_flat", bestResidual);
            double next = current - currentValue * (current - previous) / slope;
            if (!Double.isFinite(next))
                return new SolveResult<>(best, SolveStatus.NO_SOLUTION, "secant_non_finite", bestResidual);
            previous = current;
            previousValue = currentValue;
            current = next;
        }
        return new SolveResult<>(best, SolveStatus.NO_SOLUTION, "secant_max_iterations", bestResidual);
    }
}
