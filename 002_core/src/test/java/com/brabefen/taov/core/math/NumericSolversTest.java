/*
 * Checks the numeric solvers' values and statuses. Bisection and secant must converge on known
 * roots and must report NO_SOLUTION, APPROXIMATE, INVALID or an unusable result for bad inputs.
 * levenbergMarquardt must keep to a projection and must also solve without one.
 */
package com.brabefen.taov.core.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.core.math.numeric.LeastSquaresSolvers;
import com.brabefen.taov.core.math.numeric.RootSolvers;
import com.brabefen.taov.core.math.numeric.SolveResult;
import com.brabefen.taov.core.math.numeric.SolveStatus;

import org.junit.jupiter.api.Test;

class NumericSolversTest {
    @Test
    void rootFindersConvergeWithinTolerance() {
        // The bracket is given high end first, from 2 down to 0, and x*x-2 changes sign across it.
        // The root, the square root of 2 (about 1.41421), must be found to within 1e-10 in at most
        // 200 steps.
        SolveResult<Double> bisection = RootSolvers.bisection(x -> x * x - 2.0, 2.0, 0.0, 1e-10, 200);
        assertEquals(SolveStatus.VALID, bisection.status());
        assertEquals(Math.sqrt(2.0), bisection.value(), 1e-9);
        assertTrue(bisection.residual() <= 1e-10);

        SolveResult<Double> secant = RootSolvers.secant(x -> Math.cos(x) - x, 0.0, 0.1, 1e-12, 50);
        assertTrue(secant.usable());
        assertEquals(0.7390851332151607, secant.value(), 1e-9);
    }

    @Test
    void rootFindersReportWhatTheyCannotSolve() {
        // x*x+1 is positive at both ends of -1 to 1, so there is no sign change and the status is
        // NO_SOLUTION. Three halvings of 0 to 1 leave a bracket 0.125 wide, far wider than 1e-15,
        // so the status is APPROXIMATE.
        assertEquals(SolveStatus.NO_SOLUTION, RootSolvers.bisection(x -> x * x + 1.0, -1.0, 1.0, 1e-9, 100).status());
        assertEquals(SolveStatus.APPROXIMATE, RootSolvers.bisection(x -> x - 0.3, 0.0, 1.0, 1e-15, 3).status());
        assertEquals(SolveStatus.INVALID, RootSolvers.secant(x -> x, 1.0, 0.0, 1e-9, 10).status());
        assertFalse(RootSolvers.secant(x -> x * x + 1.0, 0.5, 0.1, 1e-9, 40).usable());
    }

    @Test
    void levenbergMarquardtKeepsToItsProjection() {
        // Minimum of (a - 3)^2 + (b + 1)^2 with b projected to b >= 0: the answer is (3, 0).
        SolveResult<double[]> result = LeastSquaresSolvers.levenbergMarquardt(
                x -> new double[] {x[0] - 3.0, x[1] + 1.0},
                new double[] {0.0, 2.0},
                x -> new double[] {x[0], Math.max(0.0, x[1])},
                1e-12, 1e-3, 1e-6, 100);
        // The projection clamps b at zero, so the expected answer is (3, 0) and not the free
        // minimum (3, -1).
        assertArrayEquals(new double[] {3.0, 0.0}, result.value(), 1e-6);

        SolveResult<double[]> exact = LeastSquaresSolvers.levenbergMarquardt(
                x -> new double[] {x[0] * x[0] - 4.0}, new double[] {1.0}, null, 1e-12, 1e-3, 1e-6, 100);
        assertTrue(exact.usable());
        assertEquals(2.0, exact.value()[0], 1e-5);
    }
}
