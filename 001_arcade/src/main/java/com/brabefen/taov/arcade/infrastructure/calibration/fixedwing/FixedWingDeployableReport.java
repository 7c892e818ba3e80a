/*
 * Derives a discrete angular-velocity model of a fixed-wing plant at one reference forward speed,
 * and a speed schedule of such models, then writes them as Lua tables and CSV files together with
 * checks against the plant. write first builds the single 100 model, dumps its matrices, and
 * compares its one-frame prediction with FixedWingRotationalSimulator over a grid of velocities,
 * rates and controls. It then records capture runs and per-frame trajectories. After that it
 * builds the 60/100/150 schedule through writeCoreSchedule and repeats the prediction, capture and
 * trajectory outputs using the schedule. Every String.format call passes Locale.ROOT, so numbers
 * are written with a decimal point whatever the host locale is.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class FixedWingDeployableReport {

    /**
     * Length of one control frame. It is passed to every model derivation, prediction and
     * scheduled simulation here. SUBSTEP is the integration step inside a frame, so 0.025 / 0.001
     * gives 25 substeps per frame.
     */
    public static final double FRAME_TIME = 0.025;
    public static final double SUBSTEP = 0.001;
    /**
     * These four tuning values go unchanged to both kinds of capture simulator built here. The 8.0
     * limit also matches the largest control magnitude in predictionControls.
     */
    public static final double MAXIMUM_CONTROL_DEGREES = 8.0;
    public static final double MAXIMUM_RATE = 1.25;
    public static final double TERMINAL_GAIN = 16.0;
    public static final double BRAKING_FRACTION = 0.6;
    /**
     * Purely forward velocity along +Z at 100. It matches the "100" in the single-model file
     * names, the middle schedule node, and the speed used for the disturbance capture rows.
     */
    public static final Vector3dc REFERENCE_VELOCITY = new Vector3d(0.0, 0.0, 100.0);

    private FixedWingDeployableReport() {
    }

    /**
     * Derives one model per forward speed 60, 100 and 150, each with velocity (0, 0, speed), and
     * writes them as one Lua table. It returns the schedule so that write can reuse it without
     * deriving it again.
     */
    public static FixedWingDeployableSchedule writeCoreSchedule(
            Path luaFile,
            FixedWingAeroModel plant
    ) throws IOException {
        FixedWingDeployableSchedule schedule = FixedWingDeployableSchedule.derive(
                plant,
                new double[]{60.0, 100.0, 150.0},
                FRAME_TIME,
                SUBSTEP
        );
        writeScheduleLua(luaFile, schedule);
        return schedule;
    }

    /**
     * Produces nine files in outputDirectory and returns the single-speed model. createDirectories
     * does not fail when the directory already exists, so the report can be rerun into the same
     * folder. Existing files are overwritten, because newBufferedWriter truncates by default.
     */
    public static FixedWingDeployableModel write(
            Path outputDirectory,
            FixedWingAeroModel plant
    ) throws IOException {
        Files.createDirectories(outputDirectory);
        FixedWingDeployableModel model = FixedWingDeployableModel.derive(
                plant,
                REFERENCE_VELOCITY,
                FRAME_TIME,
                SUBSTEP
        );
        writeModelCsv(outputDirectory.resolve("deployable_model_100.csv"), model);
        writeLua(outputDirectory.resolve("deployable_model_100.lua"), model);
        // The lambda ignores the velocity argument, so every grid row is predicted with the fixed
        // 100 model, even at 60, at 150 and with cross-flow. The error columns therefore show how
        // far that model drifts off its reference speed.
        writePrediction(
                outputDirectory.resolve("deployable_prediction_100.csv"),
                plant,
                (velocity, omega, control) -> model.predictNext(omega, control)
        );
        // The single-model capture sweep only covers 90, 100 and 110, around the reference speed.
        // The scheduled sweep below also reaches 60, 120 and 150.
        writeCapture(
                outputDirectory.resolve("deployable_capture_100.csv"),
                captureSimulator(plant, model),
                new double[]{90.0, 100.0, 110.0}
        );
        writeTrajectory(
                outputDirectory.resolve("deployable_trajectory_100.csv"),
                captureSimulator(plant, model)
        );

        FixedWingDeployableSchedule schedule = writeCoreSchedule(
                outputDirectory.resolve("deployable_schedule_60_100_150.lua"),
                plant
        );
        // The schedule is sampled by velocity.z() alone, so the x and y cross-flow components of a
        // grid velocity never change the coefficients. They only affect the plant's actual result.
        writePrediction(
                outputDirectory.resolve("deployable_prediction_scheduled.csv"),
                plant,
                (velocity, omega, control) -> predictNext(
                        schedule.sample(velocity.z()),
                        omega,
                        control
                )
        );
        // Unlike captureSimulator, this constructor takes the schedule together with 100.0 and
        // FRAME_TIME. The same instance is reused for both the scheduled capture and the scheduled
        // trajectory files.
        FixedWingDeployableCaptureSimulator scheduledSimulator = new FixedWingDeployableCaptureSimulator(
                plant,
                schedule,
                100.0,
                FRAME_TIME,
                SUBSTEP,
                MAXIMUM_CONTROL_DEGREES,
                MAXIMUM_RATE,
                TERMINAL_GAIN,
                BRAKING_FRACTION
        );
        writeCapture(
                outputDirectory.resolve("deployable_capture_scheduled.csv"),
                scheduledSimulator,
                new double[]{60.0, 90.0, 100.0, 110.0, 120.0, 150.0}
        );
        writeTrajectory(
                outputDirectory.resolve("deployable_trajectory_scheduled.csv"),
                scheduledSimulator
        );
        return model;
    }

    /**
     * Writes the matrices in long format, one row per element. Four 3x3 matrices give 36 rows,
     * then the three c_d offset entries follow with column fixed at 0, for 39 data rows after the
     * header.
     */
    private static void writeModelCsv(
            Path path,
            FixedWingDeployableModel model
    ) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("matrix,row,column,value");
            writer.newLine();
            writeMatrixRows(writer, "A_d", model.stateTransition());
            writeMatrixRows(writer, "G_d", model.controlResponse());
            writeMatrixRows(writer, "G_d_inverse", model.inverseControlResponse());
            writeMatrixRows(writer, "B_continuous", model.controlAccelerationJacobian());
            for (int row = 0; row < 3; row++) {
                writer.write(String.format(
                        Locale.ROOT,
                        "c_d,%d,0,%.12f",
                        row,
                        model.affineOffset().get(row)
                ));
                writer.newLine();
            }
        }
    }

    /**
     * Emits a Lua chunk that returns a single table. It holds dt, the four matrices as nested row
     * tables indented four spaces, and the offset vector c. The trailing commas after each field
     * are valid Lua table syntax.
     */
    private static void writeLua(
            Path path,
            FixedWingDeployableModel model
    ) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("-- Generated by FixedWingDeployableReport. Units: rad/s and control degrees.");
            writer.newLine();
            writer.write("local DEPLOY_MODEL_100 = {");
            writer.newLine();
            writer.write(String.format(Locale.ROOT, "    dt = %.12f,", model.frameTime()));
            writer.newLine();
            writeLuaMatrix(writer, "a", model.stateTransition());
            writeLuaMatrix(writer, "g", model.controlResponse());
            writeLuaMatrix(writer, "g_inv", model.inverseControlResponse());
            writeLuaMatrix(writer, "b_control", model.controlAccelerationJacobian());
            writer.write(String.format(
                    Locale.ROOT,
                    "    c = { %.12f, %.12f, %.12f },",
                    model.affineOffset().x(),
                    model.affineOffset().y(),
                    model.affineOffset().z()
            ));
            writer.newLine();
            writer.write("}");
            writer.newLine();
            writer.newLine();
            writer.write("return DEPLOY_MODEL_100");
            writer.newLine();
        }
    }

    /**
     * Compares a predictor's next angular velocity with the plant simulated over one FRAME_TIME
     * for every velocity, rate and control combination. The grid is 16 velocities x 13 rates x 19
     * controls = 3952 rows. Error is actual minus predicted, and error_norm is its Euclidean
     * length.
     */
    private static void writePrediction(
            Path path,
            FixedWingAeroModel plant,
            NextPredictor predictor
    ) throws IOException {
        // One simulator instance is built per file and reused for all 3952 calls.
        FixedWingRotationalSimulator simulator = new FixedWingRotationalSimulator(plant);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("vx,vy,vz,omega_x,omega_y,omega_z,pitch_deg,yaw_deg,roll_deg,"
                    + "predicted_x,predicted_y,predicted_z,actual_x,actual_y,actual_z,"
                    + "error_x,error_y,error_z,error_norm");
            writer.newLine();
            for (Vector3d velocity : predictionVelocities()) {
                for (Vector3d omega : predictionRates()) {
                    for (FixedWingControl control : predictionControls()) {
                        Vector3d predicted = predictor.predict(velocity, omega, control);
                        Vector3d actual = simulator.advanceFrozenVelocity(
                                velocity,
                                omega,
                                control,
                                FRAME_TIME,
                                SUBSTEP
                        );
                        Vector3d error = new Vector3d(actual).sub(predicted);
                        writer.write(String.format(
                                Locale.ROOT,
                                "%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,%.6f,"
                                        + "%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f",
                                velocity.x,
                                velocity.y,
                                velocity.z,
                                omega.x,
                                omega.y,
                                omega.z,
                                control.pitchDegrees(),
                                control.yawDegrees(),
                                control.rollDegrees(),
                                predicted.x,
                                predicted.y,
                                predicted.z,
                                actual.x,
                                actual.y,
                                actual.z,
                                error.x,
                                error.y,
                                error.z,
                                error.length()
                        ));
                        writer.newLine();
                    }
                }
            }
        }
    }

    /**
     * For each speed it sweeps pitch (axis 0) and yaw (axis 1), eight signed aim errors and three
     * initial rates on the same axis: 2 x 8 x 3 = 48 rows per speed. That gives 144 rows for three
     * speeds and 288 for six. Roll is never swept.
     */
    private static void writeCapture(
            Path path,
            FixedWingDeployableCaptureSimulator simulator,
            double[] forwardSpeeds
    ) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("vx,vy,vz,axis,error_deg,initial_rate,external_pitch_alpha,"
                    + "settled,settling_time,final_error_x_deg,final_error_y_deg,final_error_z_deg,"
                    + "final_omega_norm,max_overshoot_deg,saturated_frames");
            writer.newLine();
            for (double speed : forwardSpeeds) {
                for (int axis = 0; axis < 2; axis++) {
                    for (double error : new double[]{-45.0, -15.0, -5.0, -1.0, 1.0, 5.0, 15.0, 45.0}) {
                        for (double initialRate : new double[]{-0.5, 0.0, 0.5}) {
                            writeCaptureRow(writer, simulator, new Vector3d(0.0, 0.0, speed),
                                    axis, error, initialRate, 0.0);
                        }
                    }
                }
            }
            // Four extra rows at speed 100 with a 15-degree error from rest. Each adds an external
            // pitch acceleration of -0.25 or +0.25, applied as pitch even in the yaw-axis runs.
            for (int axis = 0; axis < 2; axis++) {
                for (double disturbance : new double[]{-0.25, 0.25}) {
                    writeCaptureRow(writer, simulator, new Vector3d(0.0, 0.0, 100.0),
                            axis, 15.0, 0.0, disturbance);
                }
            }
        }
    }

    /**
     * Places the aim error and the initial rate on the same axis. The error is converted from
     * degrees to radians before simulating, while the rate is passed as given. The final simulate
     * argument is 3.0, matching writeTrajectory.
     */
    private static void writeCaptureRow(
            BufferedWriter writer,
            FixedWingDeployableCaptureSimulator simulator,
            Vector3dc velocity,
            int axis,
            double errorDegrees,
            double initialRate,
            double externalPitchAcceleration
    ) throws IOException {
        Vector3d error = axisVector(axis, Math.toRadians(errorDegrees));
        Vector3d omega = axisVector(axis, initialRate);
        FixedWingDeployableCaptureSimulator.CaptureResult result = simulator.simulate(
                velocity,
                error,
                omega,
                externalPitchAcceleration,
                3.0
        );
        // Final error and overshoot are converted back from radians to degrees. Final angular
        // velocity is written as its vector length in the simulator's own units. %s prints settled
        // as true or false.
        writer.write(String.format(
                Locale.ROOT,
                "%.6f,%.6f,%.6f,%s,%.6f,%.6f,%.6f,%s,%.6f,"
                        + "%.9f,%.9f,%.9f,%.9f,%.9f,%d",
                velocity.x(),
                velocity.y(),
                velocity.z(),
                axis == 0 ? "pitch" : "yaw",
                errorDegrees,
                initialRate,
                externalPitchAcceleration,
                result.settled(),
                result.settlingTime(),
                Math.toDegrees(result.finalErrorRotationVector().x()),
                Math.toDegrees(result.finalErrorRotationVector().y()),
                Math.toDegrees(result.finalErrorRotationVector().z()),
                result.finalAngularVelocity().length(),
                Math.toDegrees(result.maximumAimOvershootRadians()),
                result.saturatedFrames()
        ));
        writer.newLine();
    }

    /**
     * For pitch and then yaw, runs one 15-degree step from rest at REFERENCE_VELOCITY with no
     * disturbance. It writes one row per frame that the simulator returns, so the row count
     * follows result.frames().
     */
    private static void writeTrajectory(
            Path path,
            FixedWingDeployableCaptureSimulator simulator
    ) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("axis,frame,time,error_x_deg,error_y_deg,error_z_deg,"
                    + "omega_x,omega_y,omega_z,target_x,target_y,target_z,"
                    + "pitch_deg,yaw_deg,roll_deg,predicted_next_x,predicted_next_y,predicted_next_z,"
                    + "saturated");
            writer.newLine();
            for (int axis = 0; axis < 2; axis++) {
                FixedWingDeployableCaptureSimulator.CaptureResult result = simulator.simulate(
                        REFERENCE_VELOCITY,
                        axisVector(axis, Math.toRadians(15.0)),
                        new Vector3d(),
                        0.0,
                        3.0
                );
                for (FixedWingDeployableCaptureSimulator.Frame frame : result.frames()) {
                    writer.write(String.format(
                            Locale.ROOT,
                            "%s,%d,%.6f,"
                                    + "%.9f,%.9f,%.9f,"
                                    + "%.9f,%.9f,%.9f,"
                                    + "%.9f,%.9f,%.9f,"
                                    + "%.9f,%.9f,%.9f,"
                                    + "%.9f,%.9f,%.9f,%s",
                            axis == 0 ? "pitch" : "yaw",
                            frame.index(),
                            frame.time(),
                            Math.toDegrees(frame.errorRotationVector().x()),
                            Math.toDegrees(frame.errorRotationVector().y()),
                            Math.toDegrees(frame.errorRotationVector().z()),
                            frame.angularVelocity().x(),
                            frame.angularVelocity().y(),
                            frame.angularVelocity().z(),
                            frame.targetAngularVelocity().x(),
                            frame.targetAngularVelocity().y(),
                            frame.targetAngularVelocity().z(),
                            frame.control().pitchDegrees(),
                            frame.control().yawDegrees(),
                            frame.control().rollDegrees(),
                            frame.predictedNextAngularVelocity().x(),
                            frame.predictedNextAngularVelocity().y(),
                            frame.predictedNextAngularVelocity().z(),
                            frame.saturated()
                    ));
                    writer.newLine();
                }
            }
        }
    }

    /**
     * Builds a simulator around the fixed single-speed model. Unlike the scheduled constructor, no
     * FRAME_TIME or speed is passed here. A new instance is returned on each call.
     */
    private static FixedWingDeployableCaptureSimulator captureSimulator(
            FixedWingAeroModel plant,
            FixedWingDeployableModel model
    ) {
        return new FixedWingDeployableCaptureSimulator(
                plant,
                model,
                SUBSTEP,
                MAXIMUM_CONTROL_DEGREES,
                MAXIMUM_RATE,
                TERMINAL_GAIN,
                BRAKING_FRACTION
        );
    }

    // next = A * omega + c + G * control
    private static Vector3d predictNext(
            FixedWingDeployableCoefficients coefficients,
            Vector3dc angularVelocity,
            FixedWingControl control
    ) {
        // transform writes into a fresh vector, so the caller's angularVelocity is left unchanged.
        Vector3d next = coefficients.stateTransition().transform(angularVelocity, new Vector3d())
                .add(coefficients.affineOffset());
        // Packs the control as pitch, yaw, roll into x, y, z, matching the pitch/X, yaw/Y, roll/Z
        // row order declared in the schedule Lua header.
        Vector3d controlVector = new Vector3d(
                control.pitchDegrees(),
                control.yawDegrees(),
                control.rollDegrees()
        );
        // G * control is formed in a temporary vector. add(next, next) then stores temp + next
        // back into next, completing A * omega + c + G * control.
        coefficients.controlResponse().transform(controlVector, new Vector3d()).add(next, next);
        return next;
    }

    /**
     * Writes one Lua table entry per node, in the ascending speed order the schedule constructor
     * enforces. Matrices are indented eight spaces, so their rows sit at twelve, inside each
     * node's braces.
     */
    private static void writeScheduleLua(
            Path path,
            FixedWingDeployableSchedule schedule
    ) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("-- Generated speed schedule. Matrix rows: pitch/X, yaw/Y, roll/Z.");
            writer.newLine();
            writer.write("local DEPLOY_SCHEDULE = {");
            writer.newLine();
            for (FixedWingDeployableSchedule.Node node : schedule.nodes()) {
                writer.write(String.format(
                        Locale.ROOT,
                        "    { speed = %.6f,",
                        node.forwardSpeed()
                ));
                writer.newLine();
                FixedWingDeployableCoefficients value = node.coefficients();
                writeLuaMatrix(writer, "a", value.stateTransition(), 8);
                writeLuaMatrix(writer, "g", value.controlResponse(), 8);
                writeLuaMatrix(writer, "g_inv", value.inverseControlResponse(), 8);
                writeLuaMatrix(writer, "b_control", value.controlAccelerationJacobian(), 8);
                writer.write(String.format(
                        Locale.ROOT,
                        "        c = { %.12f, %.12f, %.12f },",
                        value.affineOffset().x(),
                        value.affineOffset().y(),
                        value.affineOffset().z()
                ));
                writer.newLine();
                writer.write("    },");
                writer.newLine();
            }
            writer.write("}");
            writer.newLine();
            writer.newLine();
            writer.write("return DEPLOY_SCHEDULE");
            writer.newLine();
        }
    }

    /**
     * Returns 16 velocities: eight pure forward speeds from 60 to 150, then eight cross-flow cases
     * at forward speed 100 with x or y set to -10, -5, 5 or 10.
     */
    private static List<Vector3d> predictionVelocities() {
        List<Vector3d> result = new ArrayList<>();
        for (double speed : new double[]{60.0, 90.0, 95.0, 100.0, 105.0, 110.0, 120.0, 150.0}) {
            result.add(new Vector3d(0.0, 0.0, speed));
        }
        for (double cross : new double[]{-10.0, -5.0, 5.0, 10.0}) {
            result.add(new Vector3d(cross, 0.0, 100.0));
            result.add(new Vector3d(0.0, cross, 100.0));
        }
        return result;
    }

    /**
     * Returns 13 rates: zero, then -1, -0.5, 0.5 and 1 on each axis alone.
     */
    private static List<Vector3d> predictionRates() {
        List<Vector3d> result = new ArrayList<>();
        result.add(new Vector3d());
        for (int axis = 0; axis < 3; axis++) {
            for (double value : new double[]{-1.0, -0.5, 0.5, 1.0}) {
                result.add(axisVector(axis, value));
            }
        }
        return result;
    }

    /**
     * Returns 19 controls: FixedWingControl.ZERO, then one axis at a time set to -8, -4, -1, 1, 4
     * or 8 while the other two stay at 0.
     */
    private static List<FixedWingControl> predictionControls() {
        List<FixedWingControl> result = new ArrayList<>();
        result.add(FixedWingControl.ZERO);
        for (int axis = 0; axis < 3; axis++) {
            for (double value : new double[]{-8.0, -4.0, -1.0, 1.0, 4.0, 8.0}) {
                Vector3d vector = axisVector(axis, value);
                result.add(new FixedWingControl(vector.x, vector.y, vector.z));
            }
        }
        return result;
    }

    /**
     * Returns a vector with only one component set. Index 0 is x, 1 is y and 2 is z.
     */
    private static Vector3d axisVector(int axis, double value) {
        Vector3d result = new Vector3d();
        result.setComponent(axis, value);
        return result;
    }

    /**
     * JOML's get takes (column, row), so the output is written row by row in mathematical order.
     * For example, the row "A_d,0,2" holds the first row's third entry.
     */
    private static void writeMatrixRows(
            BufferedWriter writer,
            String name,
            Matrix3dc matrix
    ) throws IOException {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                writer.write(String.format(
                        Locale.ROOT,
                        "%s,%d,%d,%.12f",
                        name,
                        row,
                        column,
                        matrix.get(column, row)
                ));
                writer.newLine();
            }
        }
    }

    private static void writeLuaMatrix(
            BufferedWriter writer,
            String name,
            Matrix3dc matrix
    ) throws IOException {
        writeLuaMatrix(writer, name, matrix, 4);
    }

    /**
     * Nested rows are indented four spaces beyond the matrix name. The default of 4 gives "    a =
     * {" with rows at 8 spaces, and the schedule's 8 puts rows at 12. Each row lists get(0..2,
     * row), so row r of the Lua table is row r of the matrix.
     */
    private static void writeLuaMatrix(
            BufferedWriter writer,
            String name,
            Matrix3dc matrix,
            int indentation
    ) throws IOException {
        String outerIndent = " ".repeat(indentation);
        String rowIndent = " ".repeat(indentation + 4);
        writer.write(outerIndent + name + " = {");
        writer.newLine();
        for (int row = 0; row < 3; row++) {
            writer.write(String.format(
                    Locale.ROOT,
                    rowIndent + "{ %.12f, %.12f, %.12f },",
                    matrix.get(0, row),
                    matrix.get(1, row),
                    matrix.get(2, row)
            ));
            writer.newLine();
        }
        writer.write(outerIndent + "},");
        writer.newLine();
    }

    /**
     * Lets writePrediction run the same grid against either the fixed model or the schedule. The
     * velocity parameter is there for predictors that depend on speed.
     */
    @FunctionalInterface
    private interface NextPredictor {
        Vector3d predict(Vector3dc velocity, Vector3dc omega, FixedWingControl control);
    }
}
