/*
 * Tests fire-control ballistics. The intercept solver must give a launch whose shell, flown by
 * positionAt, ends within 0.05 of a moving target. Both solvers must give no usable answer for a
 * point 5000 blocks away. The direct solve must find an intercept close to the end of its time
 * window.
 */
package com.brabefen.taov.core.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.core.firecontrol.DampedLmInterceptSolver;
import com.brabefen.taov.core.firecontrol.DampedParabolicBallistics;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class InterceptBallisticsTest {
    private static final DampedParabolicBallistics.Profile PROFILE = DampedParabolicBallistics.Profile.defaults();

    @Test
    void interceptSolverHitsAMovingTarget() {
        Vector3d muzzle = new Vector3d(0.0, 64.0, 0.0);
        Vector3d still = new Vector3d();
        Vector3d target = new Vector3d(120.0, 70.0, 40.0);
        Vector3d targetVelocity = new Vector3d(-0.4, 0.0, 0.3);
        // The target moves in a straight line from its start at constant velocity, and t is in the
        // same units as interceptTime.
        DampedParabolicBallistics.TargetTrajectory trajectory = t -> new Vector3d(target).fma(t, targetVelocity);

        DampedLmInterceptSolver.Result result = new DampedLmInterceptSolver()
                .solve(muzzle, still, trajectory, target, targetVelocity, PROFILE, null);
        assertTrue(result.usable(), result.reason());

        DampedParabolicBallistics.Solution solution = result.solution();
        // Rescaling the returned direction to the profile's muzzle speed and flying it to
        // interceptTime checks the solution without relying on the solver's own numbers.
        Vector3d launch = new Vector3d(solution.launchDirection()).normalize(PROFILE.muzzleSpeed());
        Vector3d shell = DampedParabolicBallistics.positionAt(muzzle, launch, solution.interceptTime(), PROFILE, new Vector3d());
        assertTrue(shell.distance(trajectory.positionAt(solution.interceptTime())) < 0.05);
    }

    @Test
    void targetsOutOfReachHaveNoSolution() {
        Vector3d origin = new Vector3d();
        Vector3d farAway = new Vector3d(5000.0, 0.0, 0.0);
        assertNull(DampedParabolicBallistics.solve(origin, origin, farAway, origin, PROFILE));
        assertFalse(new DampedLmInterceptSolver()
                .solve(origin, origin, t -> new Vector3d(farAway), farAway, origin, PROFILE, null).usable());
    }

    /** The window's last ticks are searched too: a point the shell reaches at 159.9 of 160 ticks is found. */
    @Test
    void aTargetReachedAtTheEndOfTheWindowIsSolved() {
        Vector3d origin = new Vector3d();
        // The target is where a shell launched at 5 along x is after 159.9 time units. A search
        // that stopped before the window's end would return null or a different time.
        Vector3d target = DampedParabolicBallistics.positionAt(origin, new Vector3d(5.0, 0.0, 0.0), 159.9, PROFILE, new Vector3d());
        DampedParabolicBallistics.Solution solution = DampedParabolicBallistics.solve(origin, origin, target, origin, PROFILE);
        assertNotNull(solution);
        assertEquals(159.9, solution.interceptTime(), 1e-6);
    }
}
