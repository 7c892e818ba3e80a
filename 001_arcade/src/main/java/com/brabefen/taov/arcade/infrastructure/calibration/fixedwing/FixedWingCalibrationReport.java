/*
 * Builds a directory of CSV files, a Markdown guide and a Lua schedule that record how a
 * fixed-wing force model responds to forward speed, angular rate and control input. Each public
 * write overload leads into one private write, which gets a FixedWingAeroModel and runs a fixed
 * sequence of writers. A boolean switch adds heavier simulations of braking, discrete prediction,
 * one-frame control and view capture. Each writer opens its own UTF-8 file, writes a header and
 * loops over fixed probe grids, formatting numbers with Locale.ROOT so decimals always use a dot.
 * The class keeps no mutable state; the constants below set the grids and timing the writers
 * share.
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
import java.util.stream.Stream;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/// Writes calibration evidence from a fixed-wing force model.
public final class FixedWingCalibrationReport {
    /**
     * Forward speeds used by the summary, braking and view-capture sweeps, and the first seven
     * entries of viewAssistVelocities. Each speed goes on the z component of the local velocity,
     * with x and y left at zero.
     */
    private static final double[] FORWARD_SPEEDS = {40, 60, 80, 100, 120, 140, 180};
    /**
     * Control magnitudes in degrees whose linearization error fills summary.csv. The loop order
     * here must match the max_control_residual_1deg, 4deg, 8deg and 14deg header columns.
     */
    private static final double[] CONTROL_PROBES = {1, 4, 8, 14};
    /**
     * Angular-rate magnitudes, each applied with both signs. They fill the omega residual columns
     * of summary.csv in header order, and they are also the start or target rates of the braking
     * and one-frame control sweeps.
     */
    private static final double[] OMEGA_PROBES = {0.2, 0.5, 1.0};
    /**
     * Control limit passed to every simulateAxisStop call in braking_response.csv.
     */
    private static final double MAXIMUM_BRAKING_CONTROL_DEGREES = 14.0;
    /**
     * Control limit shared by the one-frame controller and every view-capture simulator, which is
     * why the extended file names carry "8deg".
     */
    private static final double VIEW_ASSIST_MAXIMUM_CONTROL_DEGREES = 8.0;
    /**
     * With INTEGRATION_SUBSTEP below, one control frame spans 25 substeps (0.025 / 0.001).
     */
    private static final double CONTROL_FRAME_TIME = 0.025;
    private static final double INTEGRATION_SUBSTEP = 0.001;
    /**
     * These three gains match one point of the tuning grid in writeViewCaptureTuning (1.25, 16.0,
     * 0.6). The selected-validation and summary files therefore recheck that tuning candidate on
     * more velocities and cases.
     */
    private static final double SELECTED_VIEW_MAXIMUM_RATE = 1.25;
    private static final double SELECTED_VIEW_TERMINAL_GAIN = 16.0;
    private static final double SELECTED_VIEW_BRAKING_FRACTION = 0.6;

    /**
     * Not instantiable; every entry point is static.
     */
    private FixedWingCalibrationReport() {}

    /**
     * Argument count picks the mode. No arguments writes the built-in model to
     * build/reports/fixedwing-calibration. One argument gives the output directory for the
     * built-in model. Two or more also load a config file, and an optional third argument turns on
     * extended validation.
     */
    public static void main(final String[] arguments) throws Exception {
        Path output = arguments.length == 0
            ? Path.of("build", "reports", "fixedwing-calibration")
            : Path.of(arguments[0]);
        if (arguments.length >= 2) {
            // try-with-resources closes the loaded input only after every file has been written
            // from it.
            try (FixedWingCalibrationInput input = FixedWingCalibrationConfigLoader.load(Path.of(arguments[1]))) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
                // or misspelled third argument silently means standard output only.
                boolean extendedValidation = arguments.length >= 3 && Boolean.parseBoolean(arguments[2]);
                write(output, input, extendedValidation);
            }
        } else {
            // The built-in branch always produces the extended outputs, because the
            // single-argument write below passes true.
            write(output);
        }
    }

    /**
     * Uses the measured fighter spec and mixer compiled into the code. It records empty strings
     * for both hashes in the manifest and always runs extended validation.
     */
    public static void write(final Path outputDirectory) throws IOException {
        FixedWingAeroModel model = new FixedWingAeroModel(
            FixedWingAircraftSpec.measuredFighter(),
            FixedWingMixers.measuredFighter()
        );
        write(outputDirectory, model, "built-in measured fighter", "", "", true);
    }

    public static void write(
        final Path outputDirectory,
        final FixedWingCalibrationInput input
    ) throws IOException {
        // Config-driven runs default to the standard set, so stale extended files are cleared
        // rather than rewritten.
        write(outputDirectory, input, false);
    }

    public static void write(
        final Path outputDirectory,
        final FixedWingCalibrationInput input,
        final boolean extendedValidation
    ) throws IOException {
        // Builds the model from the loaded aircraft and mixer. The input's description and the two
        // hashes go into the manifest so results can be tied back to the exact files.
        write(outputDirectory, new FixedWingAeroModel(input.aircraft(), input.mixer()),
            input.sourceDescription(), input.configSha256(), input.mixerSha256(), extendedValidation);
    }

    private static void write(
        final Path outputDirectory,
        final FixedWingAeroModel model,
        final String sourceDescription,
        final String configSha256,
        final String mixerSha256,
        final boolean extendedValidation
    ) throws IOException {
        // createDirectories does not fail when the directory already exists, so reruns write over
        // earlier reports in place.
        Files.createDirectories(outputDirectory);
        // Clearing has to run before any writer. Otherwise a standard run would leave extended
        // files from an earlier extended run next to fresh standard files, mixing two models in
        // one directory.
        if (!extendedValidation) {
            clearExtendedOutputs(outputDirectory);
        }
        // These standard files are always rewritten. Files.newBufferedWriter truncates an existing
        // file, so no separate delete is needed.
        writeManifest(outputDirectory.resolve("calibration_manifest.csv"), model, sourceDescription, configSha256, mixerSha256);
        writeReportGuide(outputDirectory.resolve("REPORT.md"));
        FixedWingCalibrationCsv.writeStateResponses(
            outputDirectory.resolve("state_response.csv"),
            model,
            FixedWingCalibrationSweep.standardStateSamples()
        );
        FixedWingCalibrationCsv.writeLinearizations(
            outputDirectory.resolve("local_jacobian.csv"),
            FixedWingCalibrationSweep.standardLinearizations(model)
        );
        writeSummary(outputDirectory.resolve("summary.csv"), model);
        // This file name starts with "deployable_", so clearExtendedOutputs deletes it on standard
        // runs. It must be written after the clear, or it would be removed right after creation.
        FixedWingDeployableReport.writeCoreSchedule(outputDirectory.resolve("deployable_schedule_60_100_150.lua"), model);
        if (extendedValidation) {
            // Writes the remaining deployable files. Each extended writer builds its own simulator
            // or controller from the shared model, and none depends on another's output.
            FixedWingDeployableReport.write(outputDirectory, model);
            writeBrakingResponse(outputDirectory.resolve("braking_response.csv"), model);
            writeDiscretePrediction(outputDirectory.resolve("discrete_prediction_8deg.csv"), model);
            writeOneFrameControl(outputDirectory.resolve("one_frame_control_8deg.csv"), model);
            writeViewCaptureSummary(outputDirectory.resolve("view_capture_summary_8deg.csv"), model);
            writeViewCaptureTrajectories(outputDirectory.resolve("view_capture_trajectory_8deg.csv"), model);
            writeViewCaptureTuning(outputDirectory.resolve("view_capture_tuning_8deg.csv"), model);
            writeSelectedViewCaptureValidation(outputDirectory.resolve("view_capture_selected_validation_8deg.csv"), model);
        }
    }

    /**
     * Files.list returns a lazy stream that holds a directory handle, so it is closed here. toList
     * collects all entries before any delete, so the loop does not change the directory while it
     * is still being read.
     */
    private static void clearExtendedOutputs(final Path outputDirectory) throws IOException {
        try (Stream<Path> files = Files.list(outputDirectory)) {
            for (Path path : files.toList()) {
                String name = path.getFileName().toString();
                // Matches every file the extended branch writes, plus the core deployable
                // schedule. Any new extended output needs a matching rule here, or a standard run
                // will leave it stale.
                if (name.startsWith("deployable_") || name.equals("braking_response.csv")
                        || name.equals("discrete_prediction_8deg.csv") || name.equals("one_frame_control_8deg.csv")
                        || name.startsWith("view_capture_")) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Each row is record_type, name, key, then three numeric columns and one text column. A row
     * fills either the numbers or the text, so every row keeps seven columns.
     */
    private static void writeManifest(
        final Path path,
        final FixedWingAeroModel model,
        final String sourceDescription,
        final String configSha256,
        final String mixerSha256
    ) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("record_type,name,key,value_x,value_y,value_z,value_text");
            writer.newLine();
            writeManifestText(writer, "model", "", "source", sourceDescription);
            writeManifestText(writer, "model", "", "config_sha256", configSha256);
            writeManifestText(writer, "model", "", "mixer_sha256", mixerSha256);
            writeManifestText(writer, "model", "", "mixer", model.mixer().description());
            writeManifestText(writer, "model", "", "compact_flap_rule", "synaxis-1.4.3");
            // Mass, centre of mass and inertia come from the model's spec, so the manifest
            // reflects the model actually analysed, whichever overload built it.
            writeManifestScalar(writer, "aircraft", "", "mass", model.spec().mass());
            writeManifestVector(writer, "aircraft", "", "center_of_mass", model.spec().centerOfMassFromOrigin());
            Matrix3dc inertia = model.spec().inertiaAboutCenterOfMassLocal();
            // JOML's Matrix3dc.get takes (column, row), so each vector written here is one matrix
            // row. For example, inertia_row_1 holds the elements in row 1, columns 0, 1 and 2.
            for (int row = 0; row < 3; row++) {
                writeManifestVector(writer, "aircraft", "", "inertia_row_" + row,
                    new Vector3d(inertia.get(0, row), inertia.get(1, row), inertia.get(2, row)));
            }
            // The list index is appended to the name so that two flaps with the same device name
            // still get distinct ids: a flap named N at index 3 becomes N#3.
            for (int flapIndex = 0; flapIndex < model.spec().flaps().size(); flapIndex++) {
                FixedWingFlapSpec flap = model.spec().flaps().get(flapIndex);
                String instanceId = flap.name() + "#" + flapIndex;
                writeManifestText(writer, "flap", instanceId, "device_name", flap.name());
                writeManifestText(writer, "flap", instanceId, "facing", flap.orientation().facing().name());
                writeManifestText(writer, "flap", instanceId, "axis_along_first_coordinate",
                    Boolean.toString(flap.orientation().axisAlongFirstCoordinate()));
                writeManifestVector(writer, "flap", instanceId, "center_local", flap.centerLocal());
                writeManifestVector(writer, "flap", instanceId, "base_normal_local", flap.orientation().baseNormalLocal());
                writeManifestVector(writer, "flap", instanceId, "angle_axis_local", flap.orientation().angleAxisLocal());
                writeManifestVector(writer, "flap", instanceId, "tilt_axis_local", flap.orientation().tiltAxisLocal());
                writeManifestScalar(writer, "flap", instanceId, "tilt_deg", flap.tiltDegrees());
                writeManifestScalar(writer, "flap", instanceId, "angle_offset_deg", flap.angleOffsetDegrees());
                writeManifestScalar(writer, "flap", instanceId, "lift", flap.lift());
                writeManifestScalar(writer, "flap", instanceId, "drag", flap.drag());
                writeManifestText(writer, "flap", instanceId, "legacy", Boolean.toString(flap.legacyAerodynamics()));
            }
        }
    }

    /**
     * The guide is static text and is overwritten on every run. Its field names must be kept in
     * step with the summary.csv header in writeSummary.
     */
    private static void writeReportGuide(final Path path) throws IOException {
        Files.writeString(path, """
                # Fixed-wing calibration report

                `local_jacobian.csv` contains the local A/G matrices for every sampled `(v, omega)` point.
                `summary.csv` is the model-quality report at the standard forward speeds.

                Important quality fields:

                - `pitch/yaw/roll_cross_ratio`: off-axis response divided by the intended-axis response; lower is better.
                - `max_control_residual_*deg`: worst relative error of the local G prediction at the stated control magnitude.
                - `max_omega_residual_*`: worst relative error of the local A prediction at the stated angular rate.
                - Values at 8 degrees are the primary view-assist operating-envelope check; 14 degrees is an extrapolation warning.

                `calibration_manifest.csv` records the source hashes, mass/inertia, original blockstate orientation,
                and all derived Compact Flap axes so a result can be reproduced and audited.
                """, StandardCharsets.UTF_8);
    }

    /**
     * Writes x, y and z with nine decimals. The trailing comma leaves the text column empty,
     * keeping the row at seven columns.
     */
    private static void writeManifestVector(
        final BufferedWriter writer,
        final String type,
        final String name,
        final String key,
        final Vector3dc value
    ) throws IOException {
        writer.write(String.format(Locale.ROOT, "%s,%s,%s,%.9f,%.9f,%.9f,",
            type, name, key, value.x(), value.y(), value.z()));
        writer.newLine();
    }

    /**
     * Only value_x is filled; the three trailing commas leave y, z and text empty.
     */
    private static void writeManifestScalar(
        final BufferedWriter writer,
        final String type,
        final String name,
        final String key,
        final double value
    ) throws IOException {
        writer.write(String.format(Locale.ROOT, "%s,%s,%s,%.9f,,,", type, name, key, value));
        writer.newLine();
    }

    /**
     * The three empty numeric columns come before the quoted text. The value goes through csvText,
     * so commas inside it stay within one field.
     */
    private static void writeManifestText(
        final BufferedWriter writer,
        final String type,
        final String name,
        final String key,
        final String value
    ) throws IOException {
        writer.write(type + "," + name + "," + key + ",,,," + csvText(value));
        writer.newLine();
    }

    /**
     * Wraps the value in double quotes and doubles any quote inside, as CSV requires. For example,
     * a"b becomes "a""b".
     */
    private static String csvText(final String value) {
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    /**
     * Runs only the BRAKING_ENVELOPE planner with the selected gains. Each of the 15 view-assist
     * velocities gets 26 rows (3 axes × 4 errors × 2 signs single-axis cases, plus 2 combined
     * cases). Six moving-capture rows follow, 396 rows in all.
     */
    private static void writeSelectedViewCaptureValidation(final Path path, final FixedWingAeroModel model) throws IOException {
        FixedWingViewCaptureSimulator simulator = viewCaptureSimulator(model);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("case,velocity_x,velocity_y,velocity_z,error_x_deg,error_y_deg,error_z_deg,"
                + "initial_omega_x,initial_omega_y,initial_omega_z,settled,settling_time,final_error_deg,"
                + "final_omega_norm,max_overshoot_deg,max_cross_error_deg,integrated_error_deg_s,"
                + "saturated_frames,total_frames,max_control_deg");
            writer.newLine();
            for (var velocity : viewAssistVelocities()) {
                for (int axis = 0; axis < 3; axis++) {
                    for (double errorDegrees : new double[]{1.0, 5.0, 15.0, 45.0}) {
                        for (double sign : new double[]{-1.0, 1.0}) {
                            writeSelectedValidationCase(writer, simulator, "single_axis", velocity,
                                axisVector(axis, Math.toRadians(sign * errorDegrees)), new Vector3d());
                        }
                    }
                }
                // The combined errors are given in degrees and converted to radians, because the
                // simulator works in radians. The CSV converts them back to degrees.
                writeSelectedValidationCase(writer, simulator, "combined_small", velocity,
                    degreesVector(10, -7, 12), new Vector3d());
                writeSelectedValidationCase(writer, simulator, "combined_large", velocity,
                    degreesVector(30, 10, -20), new Vector3d());
            }
            // Moving capture starts with a 15 degree error on one axis and an initial rate of ±0.5
            // on that same axis, so the planner must also cope with existing motion.
            Vector3d nominalVelocity = new Vector3d(0, 0, 100);
            for (int axis = 0; axis < 3; axis++) {
                for (double initialRate : new double[]{-0.5, 0.5}) {
                    writeSelectedValidationCase(writer, simulator, "moving_capture", nominalVelocity,
                        axisVector(axis, Math.toRadians(15.0)), axisVector(axis, initialRate));
                }
            }
        }
    }

    /**
     * The gains are constructor arguments, so one simulator is built for each of the 27 gain
     * combinations. Each runs 5 speeds × 3 axes × 4 errors × 2 signs, which gives 3240 rows.
     */
    private static void writeViewCaptureTuning(final Path path, final FixedWingAeroModel model) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("max_rate,terminal_gain,braking_fraction,forward_speed,axis,initial_error_deg,"
                + "settled,settling_time,final_error_deg,final_omega_norm,max_overshoot_deg,"
                + "max_cross_error_deg,integrated_error_deg_s,saturated_frames,total_frames,max_control_deg");
            writer.newLine();
            for (double maximumRate : new double[]{0.75, 1.0, 1.25}) {
                for (double terminalGain : new double[]{8.0, 12.0, 16.0}) {
                    for (double brakingFraction : new double[]{0.6, 0.8, 1.0}) {
                        // The 4.0 argument is the same one viewCaptureSimulator passes, so only
                        // rate, terminal gain and braking fraction vary across the grid.
                        FixedWingViewCaptureSimulator simulator = new FixedWingViewCaptureSimulator(model,
                            CONTROL_FRAME_TIME, INTEGRATION_SUBSTEP, VIEW_ASSIST_MAXIMUM_CONTROL_DEGREES,
                            maximumRate, 4.0, terminalGain, brakingFraction);
                        for (double speed : new double[]{40.0, 60.0, 100.0, 140.0, 180.0}) {
                            Vector3d velocity = new Vector3d(0, 0, speed);
                            for (int axis = 0; axis < 3; axis++) {
                                for (double errorDegrees : new double[]{1.0, 5.0, 15.0, 45.0}) {
                                    for (double sign : new double[]{-1.0, 1.0}) {
                                        // Every tuning run starts from rest (zero initial angular
                                        // velocity) and passes the same 3.0 as the other
                                        // view-capture runs, so rows stay comparable across files.
                                        FixedWingViewCaptureSimulator.CaptureResult result = simulator.simulate(
                                            FixedWingViewCaptureSimulator.Planner.BRAKING_ENVELOPE, velocity,
                                            axisVector(axis, Math.toRadians(sign * errorDegrees)), new Vector3d(), 3.0);
                                        writer.write(formatViewCaptureTuning(maximumRate, terminalGain, brakingFraction,
                                            speed, axis, sign * errorDegrees, result));
                                        writer.newLine();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every planner the simulator defines with the selected gains, so planners can be
     * compared row by row. There are 24 rows per planner for each of the seven forward speeds.
     */
    private static void writeViewCaptureSummary(final Path path, final FixedWingAeroModel model) throws IOException {
        FixedWingViewCaptureSimulator simulator = viewCaptureSimulator(model);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("planner,forward_speed,axis,initial_error_deg,settled,settling_time,"
                + "final_error_deg,final_omega_norm,max_overshoot_deg,max_cross_error_deg,"
                + "integrated_error_deg_s,saturated_frames,total_frames,max_control_deg");
            writer.newLine();
            // Velocity is rebuilt for each speed and shared across the planner and axis loops. The
            // simulate calls receive it as an argument.
            for (double speed : FORWARD_SPEEDS) {
                Vector3d velocity = new Vector3d(0, 0, speed);
                for (var planner : FixedWingViewCaptureSimulator.Planner.values()) {
                    for (int axis = 0; axis < 3; axis++) {
                        for (double errorDegrees : new double[]{1.0, 5.0, 15.0, 45.0}) {
                            for (double sign : new double[]{-1.0, 1.0}) {
                                Vector3d error = axisVector(axis, Math.toRadians(sign * errorDegrees));
                                var result = simulator.simulate(planner, velocity, error, new Vector3d(), 3.0);
                                writer.write(formatViewCaptureSummary(speed, axis, sign * errorDegrees, result));
                                writer.newLine();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one row per simulated frame, rather than one per run, for a 15 degree error on each
     * axis at forward speed 100. Row count therefore depends on how many frames each result holds.
     */
    private static void writeViewCaptureTrajectories(final Path path, final FixedWingAeroModel model) throws IOException {
        FixedWingViewCaptureSimulator simulator = viewCaptureSimulator(model);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("planner,axis,frame,time,error_x_deg,error_y_deg,error_z_deg,omega_x,omega_y,omega_z,"
                + "target_omega_x,target_omega_y,target_omega_z,pitch_deg,yaw_deg,roll_deg,saturated");
            writer.newLine();
            Vector3d velocity = new Vector3d(0, 0, 100);
            for (var planner : FixedWingViewCaptureSimulator.Planner.values()) {
                for (int axis = 0; axis < 3; axis++) {
                    var result = simulator.simulate(planner, velocity,
                        axisVector(axis, Math.toRadians(15.0)), new Vector3d(), 3.0);
                    for (var frame : result.frames()) {
                        writer.write(formatViewCaptureFrame(planner, axis, frame));
                        writer.newLine();
                    }
                }
            }
        }
    }

    /**
     * Checks how well the local linearization predicts one whole control frame. The model is
     * advanced with velocity held fixed, and the affine prediction is compared against it. This
     * gives 15 velocities × 9 starting rates × 3 axes × 3 magnitudes × 2 signs = 2430 rows.
     */
    private static void writeDiscretePrediction(final Path path, final FixedWingAeroModel model) throws IOException {
        FixedWingRotationalSimulator simulator = new FixedWingRotationalSimulator(model);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("velocity_x,velocity_y,velocity_z,initial_omega_x,initial_omega_y,initial_omega_z,"
                + "pitch_deg,yaw_deg,roll_deg,actual_next_omega_x,actual_next_omega_y,actual_next_omega_z,"
                + "affine_next_omega_x,affine_next_omega_y,affine_next_omega_z,error_x,error_y,error_z,"
                + "error_norm,error_relative_to_actual_delta");
            writer.newLine();
            for (Vector3d velocity : viewAssistVelocities()) {
                for (Vector3d initialOmega : discreteInitialAngularVelocities()) {
                    FixedWingState state = new FixedWingState(velocity, initialOmega);
                    // Linearized once per state and reused for all 18 controls of that state. The
                    // arguments here differ from the ones writeSummary uses (0.010, 0.100).
                    FixedWingLinearization linearization =
                        FixedWingResponseAnalyzer.linearize(model, state, INTEGRATION_SUBSTEP, 0.010);
                    for (int controlAxis = 0; controlAxis < 3; controlAxis++) {
                        for (double magnitude : new double[]{1.0, 4.0, 8.0}) {
                            for (double sign : new double[]{-1.0, 1.0}) {
                                FixedWingControl control = control(controlAxis, sign * magnitude);
                                Vector3d actual = simulator.advanceFrozenVelocity(
                                    velocity, initialOmega, control, CONTROL_FRAME_TIME, INTEGRATION_SUBSTEP);
                                Vector3d affine = FixedWingDiscretePredictor.advance(
                                    linearization, control, CONTROL_FRAME_TIME, INTEGRATION_SUBSTEP);
                                // The error is affine minus actual, so a positive component means
                                // the prediction overshot that component.
                                Vector3d error = new Vector3d(affine).sub(actual);
                                double actualDelta = new Vector3d(actual).sub(initialOmega).length();
                                // The error is measured against how much the rate actually
                                // changed. For example, an error norm of 0.002 with an actual
                                // change of 0.04 gives 0.05. The 1.0e-9 floor avoids dividing by
                                // zero when a control leaves the rate unchanged.
                                double relative = error.length() / Math.max(1.0e-9, actualDelta);
                                writer.write(formatDiscretePredictionRow(velocity, initialOmega, control, actual,
                                    affine, error, relative));
                                writer.newLine();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares three solvers of the one-frame controller side by side in each row: 15 velocities ×
     * 3 axes × 3 rates × 2 signs × 2 scenarios = 540 rows.
     */
    private static void writeOneFrameControl(final Path path, final FixedWingAeroModel model) throws IOException {
        FixedWingOneFrameController controller =
            new FixedWingOneFrameController(model, CONTROL_FRAME_TIME, INTEGRATION_SUBSTEP, VIEW_ASSIST_MAXIMUM_CONTROL_DEGREES);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("scenario,velocity_x,velocity_y,velocity_z,axis,initial_rate,target_rate,"
                + solutionHeader("linear") + ',' + solutionHeader("affine") + ',' + solutionHeader("refined"));
            writer.newLine();
            for (Vector3d velocity : viewAssistVelocities()) {
                for (int axis = 0; axis < 3; axis++) {
                    for (double magnitude : OMEGA_PROBES) {
                        for (double sign : new double[]{-1.0, 1.0}) {
                            // "stop" starts spinning on one axis and asks for zero rate. "track"
                            // starts at rest and asks for that same rate, so the two cases mirror
                            // each other.
                            Vector3d initialStop = axisVector(axis, sign * magnitude);
                            writeControlScenario(writer, controller, "stop", velocity, axis,
                                new FixedWingState(velocity, initialStop), new Vector3d());
                            Vector3d targetTrack = axisVector(axis, sign * magnitude);
                            writeControlScenario(writer, controller, "track", velocity, axis,
                                new FixedWingState(velocity, new Vector3d()), targetTrack);
                        }
                    }
                }
            }
        }
    }

    /**
     * One row per stop attempt: 7 speeds × 3 axes × 3 rates × 2 signs = 126 rows, each limited to
     * 14 degrees of control. The 5.0 argument is the same for every case.
     */
    private static void writeBrakingResponse(final Path path, final FixedWingAeroModel model) throws IOException {
        FixedWingRotationalSimulator simulator = new FixedWingRotationalSimulator(model);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("forward_speed,axis,initial_rate,control_pitch_deg,control_yaw_deg,control_roll_deg,"
                + "initial_axis_alpha,stopped,stopping_time,stopping_angle_rad,stopping_angle_deg,"
                + "constant_alpha_angle_rad,constant_alpha_relative_error,stop_omega_x,stop_omega_y,stop_omega_z");
            writer.newLine();
            for (double speed : FORWARD_SPEEDS) {
                Vector3d velocity = new Vector3d(0, 0, speed);
                for (int axis = 0; axis < 3; axis++) {
                    for (double magnitude : OMEGA_PROBES) {
                        for (double sign : new double[]{-1.0, 1.0}) {
                            var result = simulator.simulateAxisStop(velocity, axis, sign * magnitude,
                                MAXIMUM_BRAKING_CONTROL_DEGREES, INTEGRATION_SUBSTEP, 5.0);
                            writer.write(formatBrakingRow(speed, result));
                            writer.newLine();
                        }
                    }
                }
            }
        }
    }

    /**
     * One row per forward speed with 29 columns: speed, two 3×3 matrices flattened row by row,
     * three cross ratios, four control residuals and three omega residuals. This order has to
     * match the header built just above.
     */
    private static void writeSummary(final Path path, final FixedWingAeroModel model) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.write("forward_speed," + matrixHeader("dalpha_domega", "omega") + ','
                + matrixHeader("dalpha_dcontrol", "control")
                + ",pitch_cross_ratio,yaw_cross_ratio,roll_cross_ratio,"
                + "max_control_residual_1deg,max_control_residual_4deg,max_control_residual_8deg,"
                + "max_control_residual_14deg,max_omega_residual_0_2,max_omega_residual_0_5,"
                + "max_omega_residual_1_0");
            writer.newLine();
            for (double speed : FORWARD_SPEEDS) {
                // Linearizes about straight flight at zero angular velocity. Both residual checks
                // perturb from this same point.
                FixedWingState statePoint = new FixedWingState(new Vector3d(0, 0, speed), new Vector3d());
                FixedWingLinearization linearization = FixedWingResponseAnalyzer.linearize(
                    model, statePoint, 0.010, 0.100
                );
                StringBuilder row = new StringBuilder(format(speed));
                row.append(',');
                appendMatrix(row, linearization.angularVelocityJacobian());
                row.append(',');
                appendMatrix(row, linearization.controlJacobian());
                var controlJacobian = linearization.controlJacobian();
                for (int axis = 0; axis < 3; axis++) {
                    // One ratio per control column, in x, y, z order, matching the pitch, yaw,
                    // roll ratio header names.
                    row.append(',').append(format(crossAxisRatio(controlJacobian, axis)));
                }
                for (double controlProbe : CONTROL_PROBES) {
                    row.append(',').append(format(maxControlResidual(model, linearization, statePoint, controlProbe)));
                }
                for (double omegaProbe : OMEGA_PROBES) {
                    row.append(',').append(format(maxOmegaResidual(model, linearization, statePoint, omegaProbe)));
                }
                writer.write(row.toString());
                writer.newLine();
            }
        }
    }

    /**
     * Returns the worst relative error of the control Jacobian over six single-axis controls (3
     * axes × 2 signs) of the given size. The actual change comes from evaluating the full model
     * twice. The predicted change subtracts the baseline acceleration, so both sides measure only
     * the effect of the control.
     */
    private static double maxControlResidual(
        final FixedWingAeroModel model,
        final FixedWingLinearization linearization,
        final FixedWingState statePoint,
        final double degrees
    ) {
        double maximum = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (double sign : new double[]{-1, 1}) {
                FixedWingControl control = control(axis, sign * degrees);
                Vector3d actual = controlDelta(model, statePoint, control);
                Vector3d predicted = linearization.predictAngularAcceleration(statePoint, control, new Vector3d())
                    .sub(linearization.baselineAngularAcceleration());
                maximum = Math.max(maximum, FixedWingResponseAnalyzer.relativeResidual(actual, predicted, 1.0e-9));
            }
        }
        return maximum;
    }

    /**
     * Same check for the angular-velocity Jacobian. Control stays at zero while one omega
     * component is set to ±rate. The baseline is subtracted from both actual and predicted, so
     * only the rate-induced change is compared.
     */
    private static double maxOmegaResidual(
        final FixedWingAeroModel model,
        final FixedWingLinearization linearization,
        final FixedWingState statePoint,
        final double rate
    ) {
        double maximum = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (double sign : new double[]{-1, 1}) {
                Vector3d omega = new Vector3d();
                omega.setComponent(axis, sign * rate);
                FixedWingState state = new FixedWingState(statePoint.velocityLocal(), omega);
                Vector3d actual = new Vector3d(model.evaluate(state, FixedWingControl.ZERO)
                    .angularAccelerationLocal()).sub(linearization.baselineAngularAcceleration());
                Vector3d predicted = linearization.predictAngularAcceleration(state, FixedWingControl.ZERO, new Vector3d())
                    .sub(linearization.baselineAngularAcceleration());
                maximum = Math.max(maximum, FixedWingResponseAnalyzer.relativeResidual(actual, predicted, 1.0e-9));
            }
        }
        return maximum;
    }

    /**
     * Change in angular acceleration caused by the control alone. The model is evaluated with and
     * without it at the same state.
     */
    private static Vector3d controlDelta(
        final FixedWingAeroModel model,
        final FixedWingState state,
        final FixedWingControl control
    ) {
        return new Vector3d(model.evaluate(state, control).angularAccelerationLocal())
            .sub(model.evaluate(state, FixedWingControl.ZERO).angularAccelerationLocal());
    }

    /**
     * Fills only the constructor argument at position axis. Any axis outside 0 to 2 throws rather
     * than silently returning a zero control.
     */
    private static FixedWingControl control(final int axis, final double value) {
        return switch (axis) {
            case 0 -> new FixedWingControl(value, 0, 0);
            case 1 -> new FixedWingControl(0, value, 0);
            case 2 -> new FixedWingControl(0, 0, value);
            default -> throw new IllegalArgumentException("axis must be 0, 1, or 2");
        };
    }

    /**
     * Measures how much of a control column leaks into the other two axes. For example, column
     * (0.2, 2.0, 0.1) on axis 1 gives sqrt(0.04 + 0.01) / 2.0 ≈ 0.112. A near-zero on-axis term
     * returns infinity instead of dividing by zero.
     */
    private static double crossAxisRatio(final Matrix3dc matrix, final int controlAxis) {
        Vector3d response = matrix.getColumn(controlAxis, new Vector3d());
        double target = Math.abs(response.get(controlAxis));
        double crossSquared = 0;
        for (int axis = 0; axis < 3; axis++) {
            if (axis != controlAxis) {
                double value = response.get(axis);
                crossSquared += value * value;
            }
        }
        return target <= 1.0e-12 ? Double.POSITIVE_INFINITY : Math.sqrt(crossSquared) / target;
    }

    /**
     * Builds nine names in row-major order. For example, prefix "dalpha_domega" with "omega" gives
     * "dalpha_domega_x_domega_y" for row x, column y. The comma check keeps the first name free of
     * a leading comma.
     */
    private static String matrixHeader(final String prefix, final String columnPrefix) {
        StringBuilder header = new StringBuilder();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (!header.isEmpty()) {
                    header.append(',');
                }
                header.append(prefix).append('_').append("xyz".charAt(row))
                    .append("_d").append(columnPrefix).append('_').append("xyz".charAt(column));
            }
        }
        return header.toString();
    }

    /**
     * Calls get(column, row) so the values come out row by row, matching matrixHeader's order. The
     * caller supplies the separating comma before the first value.
     */
    private static void appendMatrix(final StringBuilder csv, final Matrix3dc matrix) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (row != 0 || column != 0) {
                    csv.append(',');
                }
                csv.append(format(matrix.get(column, row)));
            }
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator regardless of the machine's locale, so the
     * CSV columns stay parseable.
     */
    private static String format(final double value) {
        return String.format(Locale.ROOT, "%.9f", value);
    }

    /**
     * The axis index becomes its letter through "xyz", and the stopped flag prints as true or
     * false. The stopping angle appears twice, in radians and in degrees.
     */
    private static String formatBrakingRow(
        final double speed,
        final FixedWingRotationalSimulator.StoppingResult result
    ) {
        var stopOmega = result.angularVelocityAtStop();
        return String.format(Locale.ROOT,
            "%.9f,%s,%.9f,%.9f,%.9f,%.9f,%.9f,%s,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f",
            speed, "xyz".charAt(result.axis()), result.initialRate(),
            result.brakingControl().pitchDegrees(), result.brakingControl().yawDegrees(),
            result.brakingControl().rollDegrees(), result.initialAxisAcceleration(),
            result.stopped(), result.stoppingTime(), result.stoppingAngleRadians(),
            Math.toDegrees(result.stoppingAngleRadians()),
            result.constantAccelerationStoppingAngleRadians(), result.constantAccelerationRelativeError(),
            stopOmega.x(), stopOmega.y(), stopOmega.z());
    }

    /**
     * Runs all three solvers on the same state and target, so the columns differ only by solver.
     * solveRefined receives 3 as its extra argument.
     */
    private static void writeControlScenario(
        final BufferedWriter writer,
        final FixedWingOneFrameController controller,
        final String scenario,
        final Vector3dc velocity,
        final int axis,
        final FixedWingState state,
        final Vector3dc target
    ) throws IOException {
        FixedWingOneFrameController.Solution linear = controller.solveLinear(state, target);
        FixedWingOneFrameController.Solution affine = controller.solveAffineDiscrete(state, target);
        FixedWingOneFrameController.Solution refined = controller.solveRefined(state, target, 3);
        // Only the component on the probed axis is written for the initial rate and target. The
        // other components are zero by construction in writeOneFrameControl.
        writer.write(String.format(Locale.ROOT, "%s,%.9f,%.9f,%.9f,%s,%.9f,%.9f,%s,%s,%s",
            scenario, velocity.x(), velocity.y(), velocity.z(), "xyz".charAt(axis),
            state.angularVelocityLocal().get(axis), target.get(axis),
            formatSolution(linear), formatSolution(affine), formatSolution(refined)));
        writer.newLine();
    }

    /**
     * Fourteen columns per solver, in the same order formatSolution emits them. Changing one
     * without the other shifts every later column.
     */
    private static String solutionHeader(final String prefix) {
        return prefix + "_requested_pitch_deg," + prefix + "_requested_yaw_deg,"
            + prefix + "_requested_roll_deg," + prefix + "_applied_pitch_deg,"
            + prefix + "_applied_yaw_deg," + prefix + "_applied_roll_deg,"
            + prefix + "_saturated," + prefix + "_achieved_omega_x,"
            + prefix + "_achieved_omega_y," + prefix + "_achieved_omega_z,"
            + prefix + "_residual_x," + prefix + "_residual_y,"
            + prefix + "_residual_z," + prefix + "_residual_norm";
    }

    /**
     * Prints the requested and applied control, the saturation flag, the achieved angular
     * velocity, the residual components and the residual norm, which is computed here from the
     * residual vector.
     */
    private static String formatSolution(final FixedWingOneFrameController.Solution solution) {
        return String.format(Locale.ROOT, "%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%s,"
                + "%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f",
            solution.requestedControlDegrees().x(), solution.requestedControlDegrees().y(),
            solution.requestedControlDegrees().z(), solution.appliedControlDegrees().x(),
            solution.appliedControlDegrees().y(), solution.appliedControlDegrees().z(),
            solution.saturated(), solution.achievedAngularVelocity().x(),
            solution.achievedAngularVelocity().y(), solution.achievedAngularVelocity().z(),
            solution.residualAngularVelocity().x(), solution.residualAngularVelocity().y(),
            solution.residualAngularVelocity().z(), solution.residualAngularVelocity().length());
    }

    /**
     * Twenty numeric columns. The error norm is recomputed from the error vector, and the relative
     * value is passed in from writeDiscretePrediction.
     */
    private static String formatDiscretePredictionRow(
        final Vector3dc velocity,
        final Vector3dc initialOmega,
        final FixedWingControl control,
        final Vector3dc actual,
        final Vector3dc affine,
        final Vector3dc error,
        final double relative
    ) {
        return String.format(Locale.ROOT,
            "%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,"
                + "%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f",
            velocity.x(), velocity.y(), velocity.z(), initialOmega.x(), initialOmega.y(), initialOmega.z(),
            control.pitchDegrees(), control.yawDegrees(), control.rollDegrees(),
            actual.x(), actual.y(), actual.z(), affine.x(), affine.y(), affine.z(),
            error.x(), error.y(), error.z(), error.length(), relative);
    }

    /**
     * Nine starting rates: rest, ±0.5 on each single axis, and two opposite mixed-axis vectors.
     * Cases are therefore checked both with and without coupling between axes.
     */
    private static List<Vector3d> discreteInitialAngularVelocities() {
        var values = new ArrayList<Vector3d>();
        values.add(new Vector3d());
        for (int axis = 0; axis < 3; axis++) {
            values.add(axisVector(axis, -0.5));
            values.add(axisVector(axis, 0.5));
        }
        values.add(new Vector3d(0.30, -0.20, 0.40));
        values.add(new Vector3d(-0.30, 0.20, -0.40));
        return List.copyOf(values);
    }

    /**
     * Fifteen velocities: the seven forward speeds, then speed 100 with a sideways component of
     * −20, −10, 10 or 20 on x or on y. The list is unmodifiable, but the vectors in it are not
     * copied when callers read them.
     */
    private static List<Vector3d> viewAssistVelocities() {
        var values = new ArrayList<Vector3d>();
        for (double speed : FORWARD_SPEEDS) {
            values.add(new Vector3d(0, 0, speed));
        }
        for (double crossSpeed : new double[]{-20, -10, 10, 20}) {
            values.add(new Vector3d(crossSpeed, 0, 100));
            values.add(new Vector3d(0, crossSpeed, 100));
        }
        return List.copyOf(values);
    }

    /**
     * Returns a fresh vector with only one component set, so callers can change it without
     * affecting other cases.
     */
    private static Vector3d axisVector(final int axis, final double value) {
        Vector3d result = new Vector3d();
        result.setComponent(axis, value);
        return result;
    }

    /**
     * The simulator with the selected gains is shared by the summary, trajectory and
     * selected-validation files. Changing a SELECTED_ constant therefore changes all three files.
     */
    private static FixedWingViewCaptureSimulator viewCaptureSimulator(final FixedWingAeroModel model) {
        return new FixedWingViewCaptureSimulator(model, CONTROL_FRAME_TIME, INTEGRATION_SUBSTEP,
            VIEW_ASSIST_MAXIMUM_CONTROL_DEGREES, SELECTED_VIEW_MAXIMUM_RATE,
            4.0, SELECTED_VIEW_TERMINAL_GAIN, SELECTED_VIEW_BRAKING_FRACTION);
    }

    /**
     * maximumControl is the largest single-axis deflection over all frames. For example, frames
     * (3, −7.5, 2) and (6, 1, −1) give 7.5, and a result with no frames gives 0.0. Angles are
     * converted to degrees, but final_omega_norm keeps the simulator's units.
     */
    private static String formatViewCaptureSummary(
        final double speed,
        final int axis,
        final double initialErrorDegrees,
        final FixedWingViewCaptureSimulator.CaptureResult result
    ) {
        double maximumControl = result.frames().stream()
            .map(FixedWingViewCaptureSimulator.Frame::control)
            .mapToDouble(control -> Math.max(Math.abs(control.pitchDegrees()),
                Math.max(Math.abs(control.yawDegrees()), Math.abs(control.rollDegrees()))))
            .max().orElse(0.0);
        return String.format(Locale.ROOT,
            "%s,%.9f,%s,%.9f,%s,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%d,%d,%.9f",
            result.planner(), speed, "xyz".charAt(axis), initialErrorDegrees, result.settled(),
            result.settlingTime(), Math.toDegrees(result.finalErrorRotationVector().length()),
            result.finalAngularVelocity().length(),
            Math.toDegrees(result.maximumOvershootRadians()),
            Math.toDegrees(result.maximumCrossErrorRadians()),
            Math.toDegrees(result.integratedErrorRadiansSeconds()),
            result.saturatedFrames(), result.frames().size(), maximumControl);
    }

    /**
     * Error components are converted to degrees, while measured and target angular velocity are
     * written unconverted. The saturated flag prints as true or false.
     */
    private static String formatViewCaptureFrame(
        final FixedWingViewCaptureSimulator.Planner planner,
        final int axis,
        final FixedWingViewCaptureSimulator.Frame frame
    ) {
        var error = frame.errorRotationVector();
        var omega = frame.angularVelocity();
        var target = frame.targetAngularVelocity();
        var control = frame.control();
        return String.format(Locale.ROOT,
            "%s,%s,%d,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%s",
            planner, "xyz".charAt(axis), frame.index(), frame.time(),
            Math.toDegrees(error.x()), Math.toDegrees(error.y()), Math.toDegrees(error.z()),
            omega.x(), omega.y(), omega.z(), target.x(), target.y(), target.z(),
            control.pitchDegrees(), control.yawDegrees(), control.rollDegrees(), frame.saturated());
    }

    /**
     * Puts the three tuning gains first so rows can be grouped by candidate. After that it uses
     * the same result fields and maximum-control calculation as the summary rows.
     */
    private static String formatViewCaptureTuning(
        final double maximumRate,
        final double terminalGain,
        final double brakingFraction,
        final double speed,
        final int axis,
        final double initialErrorDegrees,
        final FixedWingViewCaptureSimulator.CaptureResult result
    ) {
        double maximumControl = result.frames().stream()
            .map(FixedWingViewCaptureSimulator.Frame::control)
            .mapToDouble(control -> Math.max(Math.abs(control.pitchDegrees()),
                Math.max(Math.abs(control.yawDegrees()), Math.abs(control.rollDegrees()))))
            .max().orElse(0.0);
        return String.format(Locale.ROOT,
            "%.9f,%.9f,%.9f,%.9f,%s,%.9f,%s,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%d,%d,%.9f",
            maximumRate, terminalGain, brakingFraction, speed, "xyz".charAt(axis), initialErrorDegrees,
            result.settled(), result.settlingTime(),
            Math.toDegrees(result.finalErrorRotationVector().length()),
            result.finalAngularVelocity().length(),
            Math.toDegrees(result.maximumOvershootRadians()),
            Math.toDegrees(result.maximumCrossErrorRadians()),
            Math.toDegrees(result.integratedErrorRadiansSeconds()),
            result.saturatedFrames(), result.frames().size(), maximumControl);
    }

    /**
     * Runs one BRAKING_ENVELOPE capture and writes the inputs (velocity, error in degrees, initial
     * rate) next to the outcome metrics. Each row can then be reproduced on its own.
     */
    private static void writeSelectedValidationCase(
        final BufferedWriter writer,
        final FixedWingViewCaptureSimulator simulator,
        final String caseName,
        final Vector3dc velocity,
        final Vector3dc error,
        final Vector3dc initialOmega
    ) throws IOException {
        var result = simulator.simulate(FixedWingViewCaptureSimulator.Planner.BRAKING_ENVELOPE,
            velocity, error, initialOmega, 3.0);
        double maximumControl = result.frames().stream()
            .map(FixedWingViewCaptureSimulator.Frame::control)
            .mapToDouble(control -> Math.max(Math.abs(control.pitchDegrees()),
                Math.max(Math.abs(control.yawDegrees()), Math.abs(control.rollDegrees()))))
            .max().orElse(0.0);
        writer.write(String.format(Locale.ROOT,
            "%s,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%s,%.9f,%.9f,%.9f,%.9f,%.9f,%.9f,%d,%d,%.9f",
            caseName, velocity.x(), velocity.y(), velocity.z(), Math.toDegrees(error.x()),
            Math.toDegrees(error.y()), Math.toDegrees(error.z()), initialOmega.x(),
            initialOmega.y(), initialOmega.z(), result.settled(), result.settlingTime(),
            Math.toDegrees(result.finalErrorRotationVector().length()), result.finalAngularVelocity().length(),
            Math.toDegrees(result.maximumOvershootRadians()), Math.toDegrees(result.maximumCrossErrorRadians()),
            Math.toDegrees(result.integratedErrorRadiansSeconds()), result.saturatedFrames(),
            result.frames().size(), maximumControl));
        writer.newLine();
    }

    /**
     * Converts each component from degrees to radians separately, treating the three values as a
     * rotation-vector error.
     */
    private static Vector3d degreesVector(final double x, final double y, final double z) {
        return new Vector3d(Math.toRadians(x), Math.toRadians(y), Math.toRadians(z));
    }
}
