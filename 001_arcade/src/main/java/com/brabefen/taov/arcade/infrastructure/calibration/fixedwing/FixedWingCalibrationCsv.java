/*
 * Writes two CSV reports for fixed-wing calibration. One is a sweep that evaluates the model once
 * per sample and logs state, control and response. The other is a table of precomputed
 * linearizations flattened to one row each. Both share the same formatting helpers, so every
 * vector fills three columns and every number has nine decimals in the root locale. Each call
 * creates or overwrites its target file and writes a single header line before the data rows.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

/** CSV writers for the state sweep and the local Jacobians of a fixed-wing model. */
public final class FixedWingCalibrationCsv {
    private FixedWingCalibrationCsv() {
    }

    /** One row per sample: the state, the control and the model's total response. */
    public static void writeStateResponses(Path path, FixedWingAeroModel model, List<SamplePoint> samples) throws IOException {
        // newBufferedWriter truncates an existing file. try-with-resources closes the writer even
        // when the model throws partway through the samples.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            // This header must stay in step with the row built below: 3 velocity, 3 omega, 3
            // control angles, 3 force, 3 torque and 3 alpha columns, 18 in all.
            writer.write("velocity_x,velocity_y,velocity_z,omega_x,omega_y,omega_z,pitch_deg,yaw_deg,roll_deg,"
                    + "force_x,force_y,force_z,torque_x,torque_y,torque_z,alpha_x,alpha_y,alpha_z");
            writer.newLine();
            for (SamplePoint sample : samples) {
                // The model runs here, during writing, so the cost of the whole sweep is paid
                // inside this method.
                FixedWingResponse response = model.evaluate(sample.state(), sample.control());
                FixedWingControl control = sample.control();
                // The column order mirrors the header. Control angles are written in pitch, yaw,
                // roll order, each as a single number.
                writer.write(vector(sample.state().velocityLocal()) + "," + vector(sample.state().angularVelocityLocal()) + ","
                        + number(control.pitchDegrees()) + "," + number(control.yawDegrees()) + "," + number(control.rollDegrees()) + ","
                        + vector(response.totalForceLocal()) + "," + vector(response.totalTorqueAboutCenterOfMassLocal()) + ","
                        + vector(response.angularAccelerationLocal()));
                writer.newLine();
            }
        }
    }

    /**
     * One row per linearization: the state point, the baseline acceleration, then A (omega
     * Jacobian) and G (control Jacobian) row by row, so a_r_c is d(alpha_r)/d(omega_c).
     */
    public static void writeLinearizations(Path path, List<FixedWingLinearization> linearizations) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            // The nine leading columns are state and baseline acceleration. The loops then append
            // a_0_0 through a_2_2 followed by g_0_0 through g_2_2, giving 27 columns, with the row
            // index first to match matrix().
            StringBuilder header = new StringBuilder("velocity_x,velocity_y,velocity_z,omega_x,omega_y,omega_z,alpha0_x,alpha0_y,alpha0_z");
            for (String matrix : new String[] {"a", "g"}) {
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 3; column++) {
                        header.append(',').append(matrix).append('_').append(row).append('_').append(column);
                    }
                }
            }
            writer.write(header.toString());
            writer.newLine();
            for (FixedWingLinearization linearization : linearizations) {
                // The fields appear in header order, and each matrix expands to nine
                // comma-separated values.
                writer.write(vector(linearization.statePoint().velocityLocal()) + ","
                        + vector(linearization.statePoint().angularVelocityLocal()) + ","
                        + vector(linearization.baselineAngularAcceleration()) + ","
                        + matrix(linearization.angularVelocityJacobian()) + "," + matrix(linearization.controlJacobian()));
                writer.newLine();
            }
        }
    }

    private static String vector(Vector3dc value) {
        return number(value.x()) + "," + number(value.y()) + "," + number(value.z());
    }

    /** JOML's get(column, row); written row-major. */
    private static String matrix(Matrix3dc value) {
        StringBuilder text = new StringBuilder();
        // JOML's get takes the column first, so iterating rows in the outer loop and passing
        // (column, row) emits row-major text. A matrix whose first row is (1, 2, 3) starts
        // "1.000000000,2.000000000,3.000000000".
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // The separator is skipped only before row 0, column 0, so each matrix adds
                // exactly nine values and eight commas.
                text.append(row + column == 0 ? "" : ",").append(number(value.get(column, row)));
            }
        }
        return text.toString();
    }

    private static String number(double value) {
        // Locale.ROOT keeps '.' as the decimal mark, so no locale can put a comma inside a number.
        // For example, 0.25 becomes "0.250000000".
        return String.format(Locale.ROOT, "%.9f", value);
    }

    /**
     * Pairs one state with the control applied to it. writeStateResponses evaluates each pair
     * once.
     */
    public record SamplePoint(FixedWingState state, FixedWingControl control) {
    }
}
