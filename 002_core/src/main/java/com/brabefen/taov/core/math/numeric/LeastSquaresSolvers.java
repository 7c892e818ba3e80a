package com.brabefen.taov.core.math.numeric;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nonlinear least squares. The loss is the sum of squared residuals; the tolerance and the
 * result's residual are both on that scale.
 */
public final class LeastSquaresSolvers {
    private static final double MAX_DAMPING = 1.0E12;
    private static final double MIN_DAMPING = 1.0E-12;
    /**
     * Floor for the scaled diagonal, so a variable the residuals ignore still gets a damped,
     * solvable row.
     */
    private static final double DIAGONAL_FLOOR = 1.0E-9;

    private LeastSquaresSolvers() {
    }

    /**
     * Levenberg-Marquardt with Marquardt's diagonal scaling and a forward-difference Jacobian. Every
     * point, the start included, passes through project before it is evaluated, so the iterate
     * never leaves the caller's bounds. A step is kept only if it lowers the loss; otherwise the
     * damping grows tenfold and the step is retried.
     * <p>
     * VALID once the loss is at most tolerance. Running out of iterations or of damping gives
     * NO_SOLUTION, but the value still holds the best point reached, so callers with their own
     * acceptance test can use it.
     */
    @NotNull
    public static SolveResult<double[]> levenbergMarquardt(
        @NotNull Function<double[], double[]> residuals,
        double @NotNull [] initial,
        @Nullable UnaryOperator<double[]> project,
        double tolerance,
        double lambda,
        double finiteDifferenceStep,
        int maxIterations
    ) {
        if (residuals == null || initial == null || initial.length == 0
            || !(tolerance >= 0.0) || !(lambda > 0.0) || !(finiteDifferenceStep > 0.0))
            return new SolveResult<>(null, SolveStatus.INVALID, "lm_invalid_input", Double.POSITIVE_INFINITY);

        double[] x = project(project, initial.clone());
        double[] r = evaluate(residuals, x, -1);
        if (x.length != initial.length || r == null)
            return new SolveResult<>(null, SolveStatus.NO_SOLUTION, "lm_non_finite_start", Double.POSITIVE_INFINITY);
        double loss = sumOfSquares(r);
        double damping = Math.max(MIN_DAMPING, lambda);
        int n = x.length;

        for (int iteration = 0; iteration < maxIterations && loss > tolerance; iteration++) {
            double[][] jacobian = jacobian(residuals, x, r, finiteDifferenceStep);
            if (jacobian == null)
                return finish(x, loss, tolerance, "lm_non_finite_jacobian");
            // Normal equations: JᵀJ and Jᵀr.
            double[][] normal = new double[n][n];
            double[] gradient = new double[n];
            for (int i = 0; i < r.length; i++) {
                for (int a = 0; a < n; a++) {
                    gradient[a] += jacobian[i][a] * r[i];
                    for (int b = 0; b < n; b++) {
                        normal[a][b] += jacobian[i][a] * jacobian[i][b];
                    }
                }
            }

            boolean improved = false;
            while (damping <= MAX_DAMPING) {
                double[] step = solveDamped(normal, gradient, damping);
                if (step != null) {
                    double[] candidate = x.clone();
                    for (int a = 0; a < n; a++) {
                        candidate[a] += step[a];
                    }
                    candidate = project(project, candidate);
                    double[] candidateResiduals = candidate.length == n ? evaluate(residuals, candidate, r.length) : null;
                    double candidateLoss = candidateResiduals == null ? Double.POSITIVE_INFINITY : sumOfSquares(candidateResiduals);
                    if (candidateLoss < loss) {
                        x = candidate;
                        r = candidateResiduals;
                        loss = candidateLoss;
                        damping = Math.max(MIN_DAMPING, damping * 0.1);
                        improved = true;
                        break;
                    }
                }
                damping *= 10.0;
            }
            // No damping lowers the loss: a local minimum, or a step lost below rounding.
            if (!improved)
                return finish(x, loss, tolerance, "lm_stalled");
        }
        return finish(x, loss, tolerance, "lm_max_iterations");
    }

    private static SolveResult<double[]> finish(double[] x, double loss, double tolerance, String failureReason) {
        return loss <= tolerance
            ? new SolveResult<>(x, SolveStatus.VALID, "lm_converged", loss)
            : new SolveResult<>(x, SolveStatus.NO_SOLUTION, failureReason, loss);
    }

    private static double[] project(@Nullable UnaryOperator<double[]> project, double[] values) {
        return project == null ? values : project.apply(values);
    }

    /**
     * Null when the residual vector is missing, empty, of the wrong size (expected -1 accepts any)
     * or not finite.
     */
    @Nullable
    private static double[] evaluate(Function<double[], double[]> residuals, double[] x, int expected) {
        double[] values = residuals.apply(x.clone());
        if (values == null || values.length == 0 || (expected >= 0 && values.length != expected))
            return null;
        for (double value : values) {
            if (!Double.isFinite(value))
                return null;
        }
        return values;
    }

    /**
     * Forward differences with a step scaled by the variable's size. The perturbed point is not
     * projected, so a variable sitting on a bound still gets its one-sided slope.
     */
    @Nullable
    private static double[][] jacobian(Function<double[], double[]> residuals, double[] x, double[] r, double step) {
        double[][] jacobian = new double[r.length][x.length];
        for (int j = 0; j < x.length; j++) {
            double h = step * Math.max(1.0, Math.abs(x[j]));
            double[] shifted = x.clone();
            shifted[j] += h;
            double[] shiftedResiduals = evaluate(residuals, shifted, r.length);
            if (shiftedResiduals == null)
                return null;
            for (int i = 0; i < r.length; i++) {
                jacobian[i][j] = (shiftedResiduals[i] - r[i]) / h;
            }
        }
        return jacobian;
    }

    /**
     * Solves (JᵀJ + damping·diag(JᵀJ)) step = -Jᵀr by Gaussian elimination with partial pivoting.
     * Null when the system is singular or the step is not finite.
     */
    @Nullable
    private static double[] solveDamped(double[][] normal, double[] gradient, double damping) {
        int n = gradient.length;
        double[][] a = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(normal[i], 0, a[i], 0, n);
            a[i][i] += damping * Math.max(normal[i][i], DIAGONAL_FLOOR);
            a[i][n] = -gradient[i];
        }
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(a[row][column]) > Math.abs(a[pivot][column]))
                    pivot = row;
            }
            if (Math.abs(a[pivot][column]) < 1.0E-300)
                return null;
            double[] swap = a[column];
            a[column] = a[pivot];
            a[pivot] = swap;
            for (int row = column + 1; row < n; row++) {
                double factor = a[row][column] / a[column][column];
                for (int k = column; k <= n; k++) {
                    a[row][k] -= factor * a[column][k];
                }
            }
        }
        double[] step = new double[n];
        for (int row = n - 1; row >= 0; row--) {
            double sum = a[row][n];
            for (int k = row + 1; k < n; k++) {
                sum -= a[row][k] * step[k];
            }
            step[row] = sum / a[row][row];
            if (!Double.isFinite(step[row]))
                return null;
        }
        return step;
    }

    private static double sumOfSquares(double[] values) {
        double sum = 0.0;
        for (double value : values) {
            sum += value * value;
        }
        return sum;
    }
}
