/*
 * Builds the fixed calibration grids of flight states: one list of state/control sample points and
 * one list of linearizations of a supplied aero model. Both sweeps use the same forward speeds,
 * placed in the velocity z component, and the same cross speeds, placed in x or in y, and both
 * return unmodifiable copies. Angular velocity is zero except in the omega slices, and control is
 * zero except in the control slices.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public final class FixedWingCalibrationSweep {
    /**
     * Forward speeds go in the velocity z component and are shared by both sweeps; each extra
     * value adds 58 sample points and 11 linearizations.
     */
    private static final double[] FORWARD_SPEEDS = {
            40.0, 60.0, 80.0, 100.0, 120.0, 140.0, 180.0
    };
    /**
     * Cross speeds are applied separately to velocity x and to velocity y, so the value 0 yields
     * the pure-forward state in both the x loop and the y loop.
     */
    private static final double[] CROSS_SPEEDS = {
            -20.0, -10.0, 0.0, 10.0, 20.0
    };
    private static final double[] ANGULAR_RATES = {
            -1.0, -0.5, -0.2, 0.0, 0.2, 0.5, 1.0
    };
    private static final double[] CONTROL_DEGREES = {
            -14.0, -8.0, -4.0, -1.0, 0.0, 1.0, 4.0, 8.0, 14.0
    };

    private FixedWingCalibrationSweep() {}

    /**
     * Each forward speed gives 27 control slices (3 axes x 9 deflections), 21 omega slices (3 axes
     * x 7 rates) and 10 cross-speed states, so 7 x 58 = 406 points in total.
     */
    public static List<FixedWingCalibrationCsv.SamplePoint> standardStateSamples() {
        List<FixedWingCalibrationCsv.SamplePoint> samples = new ArrayList<>();
        for (double forwardSpeed : FORWARD_SPEEDS) {
            addControlSlices(samples, new Vector3d(0.0, 0.0, forwardSpeed));
            addOmegaSlices(samples, new Vector3d(0.0, 0.0, forwardSpeed));
            for (double crossSpeed : CROSS_SPEEDS) {
                addZeroState(samples, new Vector3d(crossSpeed, 0.0, forwardSpeed));
                addZeroState(samples, new Vector3d(0.0, crossSpeed, forwardSpeed));
            }
        }
        return List.copyOf(samples);
    }

    /**
     * Makes one linearization at each pure-forward state plus one per cross speed on x and one on
     * y, giving 7 x 11 = 77 entries; the arguments 0.01 and 0.1 are passed to linearize unchanged
     * for every point.
     */
    public static List<FixedWingLinearization> standardLinearizations(FixedWingAeroModel model) {
        List<FixedWingLinearization> samples = new ArrayList<>();
        for (double forwardSpeed : FORWARD_SPEEDS) {
            samples.add(FixedWingResponseAnalyzer.linearize(
                    model,
                    new FixedWingState(new Vector3d(0.0, 0.0, forwardSpeed), new Vector3d()),
                    0.01,
                    0.1
            ));
            for (double crossSpeed : CROSS_SPEEDS) {
                samples.add(FixedWingResponseAnalyzer.linearize(
                        model,
                        new FixedWingState(new Vector3d(crossSpeed, 0.0, forwardSpeed), new Vector3d()),
                        0.01,
                        0.1
                ));
                samples.add(FixedWingResponseAnalyzer.linearize(
                        model,
                        new FixedWingState(new Vector3d(0.0, crossSpeed, forwardSpeed), new Vector3d()),
                        0.01,
                        0.1
                ));
            }
        }
        return List.copyOf(samples);
    }

    /**
     * Varies one control axis at a time over CONTROL_DEGREES with zero angular velocity, passing
     * the same velocity vector to every state it builds.
     */
    private static void addControlSlices(
            List<FixedWingCalibrationCsv.SamplePoint> samples,
            Vector3d velocity
    ) {
        for (int axis = 0; axis < 3; ++axis) {
            for (double degrees : CONTROL_DEGREES) {
                samples.add(new FixedWingCalibrationCsv.SamplePoint(
                        new FixedWingState(velocity, new Vector3d()),
                        control(axis, degrees)
                ));
            }
        }
    }

    /**
     * Each sample sets a single angular-velocity component and leaves the other two at zero, with
     * zero control.
     */
    private static void addOmegaSlices(
            List<FixedWingCalibrationCsv.SamplePoint> samples,
            Vector3d velocity
    ) {
        for (int axis = 0; axis < 3; ++axis) {
            for (double rate : ANGULAR_RATES) {
                Vector3d omega = new Vector3d();
                omega.setComponent(axis, rate);
                samples.add(new FixedWingCalibrationCsv.SamplePoint(
                        new FixedWingState(velocity, omega),
                        FixedWingControl.ZERO
                ));
            }
        }
    }

    private static void addZeroState(
            List<FixedWingCalibrationCsv.SamplePoint> samples,
            Vector3d velocity
    ) {
        samples.add(new FixedWingCalibrationCsv.SamplePoint(
                new FixedWingState(velocity, new Vector3d()),
                FixedWingControl.ZERO
        ));
    }

    /**
     * Axis 0, 1 and 2 select pitch, yaw and roll deflection; any other axis throws.
     */
    private static FixedWingControl control(int axis, double degrees) {
        return switch (axis) {
            case 0 -> new FixedWingControl(degrees, 0.0, 0.0);
            case 1 -> new FixedWingControl(0.0, degrees, 0.0);
            case 2 -> new FixedWingControl(0.0, 0.0, degrees);
            default -> throw new IllegalArgumentException("axis must be 0, 1, or 2");
        };
    }
}
