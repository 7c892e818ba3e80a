/*
 * Measures how a helicopter rotor rig's body rotation responds to small cyclic changes around a
 * solved trim, and records the results as text lines and two CSV files. For each wind case, run
 * solves pitch and roll trim through HelicopterWindTunnelTrimSample, then calls measureResponse
 * once per variant: the trim itself and one degree either way in pitch and in roll.
 * measureResponse warms a RotorRigSession up with aerodynamics off, then turns on cyclic
 * aerodynamics and records every physics substep through a trace sink. summarize reduces each
 * trace to slopes of omega x and z over time. writeArtifact saves all traces and summaries under
 * the world folder, and the overall result is true only if every solve, response and write
 * succeeds.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class HelicopterWindTunnelTrimResponse {
    /**
     * Passed unchanged as the phase argument of RotorAeroSpec.cyclicLocal for every response run,
     * and printed in the header line.
     */
    private static final double PHASE_DEGREES = 185.0;
    /**
     * Size in degrees of the cyclic step that the four non-trim variants add to the solved pitch
     * or roll trim.
     */
    private static final double PERTURB_DEGREES = 1.0;
    /**
     * Ticks run with aerodynamics disabled before measuring, so the rotor spins up under the motor
     * alone before any cyclic input acts.
     */
    private static final int WARMUP_TICKS = 24;
    /**
     * Ticks measured after the cyclic aerodynamics is switched on; the rig is built for warmup
     * plus response ticks in total.
     */
    private static final int RESPONSE_TICKS = 80;
    private static final HelicopterWindTunnelTrimSample.TrimConfig DEFAULT_CONFIG =
            HelicopterWindTunnelTrimSample.TrimConfig.DEFAULT;

    /**
     * Each case gives a name, local x and z airspeed and a collective angle in degrees; with five
     * variants each, a default run makes 25 response runs.
     */
    private static final List<CaseSpec> DEFAULT_CASES = List.of(
            new CaseSpec("clc10_vz40", 0.0, 40.0, 10.0),
            new CaseSpec("clc10_vz60", 0.0, 60.0, 10.0),
            new CaseSpec("clc10_vx20", 20.0, 0.0, 10.0),
            new CaseSpec("clc10_vx-20", -20.0, 0.0, 10.0),
            new CaseSpec("clc12_vx20_vz40", 20.0, 40.0, 12.0)
    );

    /**
     * Offsets are added to the solved trim, so "trim" flies the trim exactly and each other entry
     * moves a single axis by one degree.
     */
    private static final List<VariantSpec> VARIANTS = List.of(
            new VariantSpec("trim", 0.0, 0.0),
            new VariantSpec("pitch_plus", PERTURB_DEGREES, 0.0),
            new VariantSpec("pitch_minus", -PERTURB_DEGREES, 0.0),
            new VariantSpec("roll_plus", 0.0, PERTURB_DEGREES),
            new VariantSpec("roll_minus", 0.0, -PERTURB_DEGREES)
    );

    private HelicopterWindTunnelTrimResponse() {
    }

    /**
     * Runs the built-in case list with the default trim configuration and a fixed label, which
     * also names the output folder.
     */
    public static WindTunnelSmokeResult runDefault(ServerLevel level, Vec3 center) {
        return run(level, center, DEFAULT_CASES, DEFAULT_CONFIG, "default_legacyfalse");
    }

    /**
     * Runs one case with caller-supplied motor gain, lift, drag and aerodynamics mode, under a
     * label built from every input so output folders from different settings do not collide.
     */
    public static WindTunnelSmokeResult runSingle(
            ServerLevel level,
            Vec3 center,
            double vxLocal,
            double vzLocal,
            double collectiveDegrees,
            double motorOmegaP,
            double lift,
            double drag,
            boolean legacyAerodynamics
    ) {
        HelicopterWindTunnelTrimSample.TrimConfig config =
                new HelicopterWindTunnelTrimSample.TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics);
        // With fmt, vx -20 becomes "-20p000", so a label reads like single_vx-20p000_vz40p000_...
        // and keeps no decimal points.
        String label = "single_vx%s_vz%s_clc%s_p%s_lift%s_drag%s_legacy%s".formatted(
                fmt(vxLocal),
                fmt(vzLocal),
                fmt(collectiveDegrees),
                fmt(motorOmegaP),
                fmt(lift),
                fmt(drag),
                legacyAerodynamics
        );
        return run(level, center, List.of(new CaseSpec("single", vxLocal, vzLocal, collectiveDegrees)), config, label);
    }

    private static WindTunnelSmokeResult run(
            ServerLevel level,
            Vec3 center,
            List<CaseSpec> cases,
            HelicopterWindTunnelTrimSample.TrimConfig config,
            String label
    ) {
        // All later steps, including the CSV columns, use the sanitized copy, so the values logged
        // are the ones actually simulated.
        HelicopterWindTunnelTrimSample.TrimConfig cfg = HelicopterWindTunnelTrimSample.TrimConfig.sanitize(config);
        List<String> samples = new ArrayList<>();
        List<ResponseSample> responseSamples = new ArrayList<>();
        List<ResponseSummary> summaries = new ArrayList<>();
        boolean successful = true;

        samples.add("trim response label=%s cases=%d variants=%d warmupTicks=%d responseTicks=%d phase=%.3f perturb=%.3f"
                .formatted(label, cases.size(), VARIANTS.size(), WARMUP_TICKS, RESPONSE_TICKS, PHASE_DEGREES, PERTURB_DEGREES));
        samples.add("trim response config motorP=%.3f lift=%.3f drag=%.3f legacy=%s"
                .formatted(cfg.motorOmegaP(), cfg.lift(), cfg.drag(), cfg.legacyAerodynamics()));

        // Each case is trimmed before its variants run, because every variant's cyclic input is
        // the trim plus an offset.
        for (CaseSpec caseSpec : cases) {
            HelicopterWindTunnelTrimSample.TrimResult trim = HelicopterWindTunnelTrimSample.solveTrim(
                    level,
                    center,
                    caseSpec.vxLocal(),
                    caseSpec.vzLocal(),
                    caseSpec.collectiveDegrees(),
                    cfg
            );
            // A failed trim is still used and its variants still run, so the log shows what a bad
            // trim does instead of stopping the whole run.
            successful &= trim.successful();
            samples.add("case=%s vx=%.3f vz=%.3f clc=%.3f trim=(pitch=%.6f,roll=%.6f) residual=%.6f rotor=%.3f ok=%s"
                    .formatted(
                            caseSpec.name(),
                            caseSpec.vxLocal(),
                            caseSpec.vzLocal(),
                            caseSpec.collectiveDegrees(),
                            trim.pitchTrimDegrees(),
                            trim.rollTrimDegrees(),
                            trim.residualNorm(),
                            trim.rotorSpeed(),
                            trim.successful()
                    ));

            for (VariantSpec variant : VARIANTS) {
                // Each variant gets its own fresh rig session, so one variant's motion does not
                // carry into the next.
                ResponseRun run = measureResponse(level, center, caseSpec, variant, trim, cfg);
                successful &= run.successful();
                responseSamples.addAll(run.samples());
                summaries.add(run.summary());
                samples.add(formatSummary(run.summary()));
            }
        }

        // Written once after all cases, so both CSV files hold every case and variant from this
        // run, failed ones included.
        Artifact artifact = writeArtifact(level, label, cfg, responseSamples, summaries);
        successful &= artifact.successful();
        samples.add(artifact.successful()
                ? "trim response csv=" + artifact.csvPath()
                : "trim response artifact failed=" + artifact.message());

        return new WindTunnelSmokeResult(
                successful,
                successful ? "trim response completed" : "trim response completed with failures",
                List.copyOf(samples)
        );
    }

    /**
     * Runs one variant in its own session and returns its per-substep samples together with their
     * summary. Any invalid state or runtime exception ends the run early with successful false,
     * and the summary is built from whatever samples were gathered.
     */
    private static ResponseRun measureResponse(
            ServerLevel level,
            Vec3 center,
            CaseSpec caseSpec,
            VariantSpec variant,
            HelicopterWindTunnelTrimSample.TrimResult trim,
            HelicopterWindTunnelTrimSample.TrimConfig config
    ) {
        List<ResponseSample> samples = new ArrayList<>();
        // Aerodynamics is disabled at creation and is only switched on after warmup, so warmup
        // never sees cyclic input.
        RotorRigSpec spec = RotorRigSpec.smokeDefault()
                .withMotorOmegaP(config.motorOmegaP())
                .withTicks(WARMUP_TICKS + RESPONSE_TICKS)
                .withAeroSpec(RotorAeroSpec.disabled());
        double pitchInput = trim.pitchTrimDegrees() + variant.pitchOffsetDegrees();
        double rollInput = trim.rollTrimDegrees() + variant.rollOffsetDegrees();
        // try-with-resources closes the session on every return path, including the early failure
        // returns and the catch block.
        try (RotorRigSession session = RotorRigSession.create(level, new Vector3d(center.x, center.y, center.z), spec)) {
            for (int tick = 0; tick < WARMUP_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    // No samples exist yet during warmup, so the failure summary is the NaN-filled
                    // one rather than a computed one.
                    ResponseSummary failed = ResponseSummary.failed(
                            caseSpec,
                            variant,
                            pitchInput,
                            rollInput,
                            "invalid during warmup: " + session.invalidReason()
                    );
                    return new ResponseRun(false, samples, failed);
                }
            }

            // Mutable counter shared with the substep trace sink.
            int[] sampleIndex = new int[] {0};
            // Captured after warmup, so recorded times start near zero at the first response
            // substep.
            double startTime = session.physicsTime();
            // The sink is installed before the aero spec changes, so every substep from the first
            // response tick on is recorded, not just one sample per tick.
            session.setSubstepTraceSink((traceSession, timeStep) -> {
                Vector3d omega = traceSession.fuselageOmegaLocal();
                double time = traceSession.physicsTime() - startTime;
                samples.add(new ResponseSample(
                        caseSpec.name(),
                        variant.name(),
                        sampleIndex[0]++,
                        time,
                        caseSpec.vxLocal(),
                        caseSpec.vzLocal(),
                        caseSpec.collectiveDegrees(),
                        trim.pitchTrimDegrees(),
                        trim.rollTrimDegrees(),
                        pitchInput,
                        rollInput,
                        omega.x,
                        omega.y,
                        omega.z,
                        traceSession.rotorSpeed()
                ));
            });
            // Local airflow is built from the case's x and z speed with zero y component, and
            // cyclic pitch and roll are the trim plus this variant's offset.
            session.setAeroSpec(RotorAeroSpec.cyclicLocal(
                    new Vector3d(caseSpec.vxLocal(), 0.0, caseSpec.vzLocal()),
                    caseSpec.collectiveDegrees(),
                    pitchInput,
                    rollInput,
                    PHASE_DEGREES,
                    config.lift(),
                    config.drag(),
                    config.legacyAerodynamics()
            ));
            for (int tick = 0; tick < RESPONSE_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    // Samples gathered before the session became invalid are still summarized and
                    // kept, so the partial trace reaches the CSV.
                    ResponseSummary failed = summarize(
                            caseSpec,
                            variant,
                            pitchInput,
                            rollInput,
                            samples,
                            false,
                            "invalid during response: " + session.invalidReason()
                    );
                    return new ResponseRun(false, samples, failed);
                }
            }
            // Detached once measuring ends so the sink stops adding to the samples list; the
            // returned list is the one the sink filled.
            session.setSubstepTraceSink(null);
            return new ResponseRun(
                    true,
                    samples,
                    summarize(caseSpec, variant, pitchInput, rollInput, samples, true, "")
            );
        } catch (RuntimeException exception) {
            // The exception's simple class name and message become the summary message, which ends
            // up in the summary CSV and in the log line.
            ResponseSummary failed = summarize(
                    caseSpec,
                    variant,
                    pitchInput,
                    rollInput,
                    samples,
                    false,
                    exception.getClass().getSimpleName() + ": " + exception.getMessage()
            );
            return new ResponseRun(false, samples, failed);
        }
    }

    /**
     * Reduces one trace to slopes of omega x and z over four windows, the final and largest body
     * rates, and rotor speed range and mean. Fewer than four samples yield the NaN summary, with
     * "not enough samples" when no other message was given, and then successful is false even
     * after a clean run.
     */
    private static ResponseSummary summarize(
            CaseSpec caseSpec,
            VariantSpec variant,
            double pitchInput,
            double rollInput,
            List<ResponseSample> samples,
            boolean successful,
            String message
    ) {
        if (samples.size() < 4) {
            return ResponseSummary.failed(
                    caseSpec,
                    variant,
                    pitchInput,
                    rollInput,
                    message == null || message.isBlank() ? "not enough samples" : message
            );
        }

        int n = samples.size();
        // A quarter of the trace, but never under four samples; with 320 samples the window is 80,
        // while with 10 samples it is 4.
        int window = Math.max(4, n / 4);
        Slope first = slope(samples, 0, window);
        // Centered window: with n=320 and window 80 it covers samples 120 to 199; with n=10 and
        // window 4 it covers 3 to 6.
        Slope middle = slope(samples, (n - window) / 2, (n + window) / 2);
        Slope last = slope(samples, n - window, n);
        Slope all = slope(samples, 0, n);
        ResponseSample finalSample = samples.get(n - 1);
        double maxOmegaXz = 0.0;
        double minRotor = Double.POSITIVE_INFINITY;
        double maxRotor = Double.NEGATIVE_INFINITY;
        double sumRotor = 0.0;
        for (ResponseSample sample : samples) {
            // The x/z rate magnitude ignores omega y, so this tracks only how the body rotates
            // about those two axes.
            maxOmegaXz = Math.max(maxOmegaXz, Math.hypot(sample.omegaX(), sample.omegaZ()));
            minRotor = Math.min(minRotor, sample.rotorSpeed());
            maxRotor = Math.max(maxRotor, sample.rotorSpeed());
            sumRotor += sample.rotorSpeed();
        }
        // Change between the early and late slope; curvatureNorm is zero when the response grows
        // at a steady rate and larger when it bends over the trace.
        double curveX = last.x() - first.x();
        double curveZ = last.z() - first.z();
        return new ResponseSummary(
                caseSpec.name(),
                variant.name(),
                caseSpec.vxLocal(),
                caseSpec.vzLocal(),
                caseSpec.collectiveDegrees(),
                pitchInput,
                rollInput,
                samples.size(),
                first.x(),
                first.z(),
                middle.x(),
                middle.z(),
                last.x(),
                last.z(),
                all.x(),
                all.z(),
                Math.hypot(curveX, curveZ),
                finalSample.omegaX(),
                finalSample.omegaZ(),
                maxOmegaXz,
                minRotor,
                sumRotor / samples.size(),
                maxRotor,
                successful,
                message == null ? "" : message
        );
    }

    // Least-squares slope of omega x/z over time for the given sample range.
    private static Slope slope(List<ResponseSample> samples, int fromInclusive, int toExclusive) {
        int from = Math.max(0, fromInclusive);
        // Forcing at least from+1 keeps count above zero for ranges given in reverse or as empty,
        // as long as from lies inside the list.
        int to = Math.min(samples.size(), Math.max(from + 1, toExclusive));
        double meanT = 0.0;
        double meanX = 0.0;
        double meanZ = 0.0;
        for (int i = from; i < to; i++) {
            ResponseSample sample = samples.get(i);
            meanT += sample.timeSeconds();
            meanX += sample.omegaX();
            meanZ += sample.omegaZ();
        }
        int count = to - from;
        meanT /= count;
        meanX /= count;
        meanZ /= count;

        double denominator = 0.0;
        double numeratorX = 0.0;
        double numeratorZ = 0.0;
        for (int i = from; i < to; i++) {
            ResponseSample sample = samples.get(i);
            double dt = sample.timeSeconds() - meanT;
            denominator += dt * dt;
            numeratorX += dt * (sample.omegaX() - meanX);
            numeratorZ += dt * (sample.omegaZ() - meanZ);
        }
        // With one sample, or with all samples at the same time, the time spread is zero, so a
        // zero slope is returned instead of dividing by nearly zero.
        if (denominator <= 1.0e-12) {
            return new Slope(0.0, 0.0);
        }
        return new Slope(numeratorX / denominator, numeratorZ / denominator);
    }

    /**
     * Creates taov_wind_tunnel/helicopter_trim_response_<label>_<timestamp> under the world root
     * and writes response.csv and summary.csv in it. I/O or runtime errors come back as an
     * unsuccessful Artifact carrying the error text, never as an exception.
     */
    private static Artifact writeArtifact(
            ServerLevel level,
            String label,
            HelicopterWindTunnelTrimSample.TrimConfig config,
            List<ResponseSample> samples,
            List<ResponseSummary> summaries
    ) {
        try {
            Path root = level.getServer().getWorldPath(LevelResource.ROOT).resolve("taov_wind_tunnel");
            // The label is sanitized before use in a path, and the timestamp only has second
            // resolution, so two runs with one label in the same second pick the same folder.
            String name = "helicopter_trim_response_%s_%s".formatted(
                    sanitize(label),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            );
            Path directory = root.resolve(name);
            Files.createDirectories(directory);
            Path response = directory.resolve("response.csv").toAbsolutePath();
            Path summary = directory.resolve("summary.csv").toAbsolutePath();
            Files.writeString(response, buildResponseCsv(config, samples), StandardCharsets.UTF_8);
            Files.writeString(summary, buildSummaryCsv(config, summaries), StandardCharsets.UTF_8);
            // csvPath holds both absolute paths, and run prints it as they are.
            return new Artifact(true, response + " summary=" + summary, "");
        } catch (IOException | RuntimeException exception) {
            return new Artifact(false, "", exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * One row per substep sample; the configuration columns are copied into every row so each row
     * can be read on its own.
     */
    private static String buildResponseCsv(HelicopterWindTunnelTrimSample.TrimConfig config, List<ResponseSample> samples) {
        StringBuilder csv = new StringBuilder();
        csv.append("case,variant,sample,time_s,vx_local,vz_local,collective_deg,motor_p,lift,drag,legacy,")
                .append("pitch_trim_deg,roll_trim_deg,pitch_input_deg,roll_input_deg,")
                .append("omega_x,omega_y,omega_z,rotor_speed\n");
        for (ResponseSample sample : samples) {
            csv.append(escapeCsv(sample.caseName())).append(',')
                    .append(escapeCsv(sample.variant())).append(',')
                    .append(sample.sample()).append(',')
                    .append(formatCsv(sample.timeSeconds())).append(',')
                    .append(formatCsv(sample.vxLocal())).append(',')
                    .append(formatCsv(sample.vzLocal())).append(',')
                    .append(formatCsv(sample.collectiveDegrees())).append(',')
                    .append(formatCsv(config.motorOmegaP())).append(',')
                    .append(formatCsv(config.lift())).append(',')
                    .append(formatCsv(config.drag())).append(',')
                    .append(config.legacyAerodynamics()).append(',')
                    .append(formatCsv(sample.pitchTrimDegrees())).append(',')
                    .append(formatCsv(sample.rollTrimDegrees())).append(',')
                    .append(formatCsv(sample.pitchInputDegrees())).append(',')
                    .append(formatCsv(sample.rollInputDegrees())).append(',')
                    .append(formatCsv(sample.omegaX())).append(',')
                    .append(formatCsv(sample.omegaY())).append(',')
                    .append(formatCsv(sample.omegaZ())).append(',')
                    .append(formatCsv(sample.rotorSpeed())).append('\n');
        }
        return csv.toString();
    }

    /**
     * One row per case and variant, failed ones included; their metric columns hold NaN and their
     * message column holds the reason.
     */
    private static String buildSummaryCsv(HelicopterWindTunnelTrimSample.TrimConfig config, List<ResponseSummary> summaries) {
        StringBuilder csv = new StringBuilder();
        csv.append("case,variant,vx_local,vz_local,collective_deg,motor_p,lift,drag,legacy,")
                .append("pitch_input_deg,roll_input_deg,samples,")
                .append("first_slope_x,first_slope_z,middle_slope_x,middle_slope_z,last_slope_x,last_slope_z,")
                .append("all_slope_x,all_slope_z,curvature_norm,final_omega_x,final_omega_z,max_omega_xz,")
                .append("rotor_min,rotor_mean,rotor_max,successful,message\n");
        for (ResponseSummary summary : summaries) {
            csv.append(escapeCsv(summary.caseName())).append(',')
                    .append(escapeCsv(summary.variant())).append(',')
                    .append(formatCsv(summary.vxLocal())).append(',')
                    .append(formatCsv(summary.vzLocal())).append(',')
                    .append(formatCsv(summary.collectiveDegrees())).append(',')
                    .append(formatCsv(config.motorOmegaP())).append(',')
                    .append(formatCsv(config.lift())).append(',')
                    .append(formatCsv(config.drag())).append(',')
                    .append(config.legacyAerodynamics()).append(',')
                    .append(formatCsv(summary.pitchInputDegrees())).append(',')
                    .append(formatCsv(summary.rollInputDegrees())).append(',')
                    .append(summary.samples()).append(',')
                    .append(formatCsv(summary.firstSlopeX())).append(',')
                    .append(formatCsv(summary.firstSlopeZ())).append(',')
                    .append(formatCsv(summary.middleSlopeX())).append(',')
                    .append(formatCsv(summary.middleSlopeZ())).append(',')
                    .append(formatCsv(summary.lastSlopeX())).append(',')
                    .append(formatCsv(summary.lastSlopeZ())).append(',')
                    .append(formatCsv(summary.allSlopeX())).append(',')
                    .append(formatCsv(summary.allSlopeZ())).append(',')
                    .append(formatCsv(summary.curvatureNorm())).append(',')
                    .append(formatCsv(summary.finalOmegaX())).append(',')
                    .append(formatCsv(summary.finalOmegaZ())).append(',')
                    .append(formatCsv(summary.maxOmegaXz())).append(',')
                    .append(formatCsv(summary.rotorMin())).append(',')
                    .append(formatCsv(summary.rotorMean())).append(',')
                    .append(formatCsv(summary.rotorMax())).append(',')
                    .append(summary.successful()).append(',')
                    .append(escapeCsv(summary.message())).append('\n');
        }
        return csv.toString();
    }

    /**
     * Log line with the first and last slopes only; the middle and whole-trace slopes and the max
     * rate appear only in the summary CSV.
     */
    private static String formatSummary(ResponseSummary summary) {
        return "case=%s variant=%s pitch=%.3f roll=%.3f firstSlope=(%.5f,%.5f) lastSlope=(%.5f,%.5f) curve=%.5f finalOmega=(%.5f,%.5f) rotor=(%.3f,%.3f,%.3f) ok=%s"
                .formatted(
                        summary.caseName(),
                        summary.variant(),
                        summary.pitchInputDegrees(),
                        summary.rollInputDegrees(),
                        summary.firstSlopeX(),
                        summary.firstSlopeZ(),
                        summary.lastSlopeX(),
                        summary.lastSlopeZ(),
                        summary.curvatureNorm(),
                        summary.finalOmegaX(),
                        summary.finalOmegaZ(),
                        summary.rotorMin(),
                        summary.rotorMean(),
                        summary.rotorMax(),
                        summary.successful()
                );
    }

    private static String formatCsv(double value) {
        // Locale.ROOT keeps '.' as the decimal separator, since a comma would split a CSV field;
        // NaN and infinities are written as Java spells them, for example "NaN".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.9f", value) : Double.toString(value);
    }

    private static String escapeCsv(String value) {
        if (value == null) {
            return "";
        }
        // Every string is quoted and inner quotes are doubled, so commas or quotes in names or
        // messages stay inside their field; null gives an empty unquoted field.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private static String sanitize(String value) {
        // Anything other than letters, digits, underscore, dot or hyphen becomes an underscore, so
        // "a b/c" becomes "a_b_c" in the folder name.
        return value == null ? "response" : value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    // Formats a value for use in a label, with 'p' in place of the decimal point.
    private static String fmt(double value) {
        // Three decimals, so 12.0 becomes "12p000"; NaN and infinities all become "nan".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.3f", value).replace('.', 'p') : "nan";
    }

    /**
     * One wind condition: local x and z airspeed plus collective angle in degrees.
     */
    private record CaseSpec(String name, double vxLocal, double vzLocal, double collectiveDegrees) {
    }

    /**
     * Offsets in degrees added to the solved pitch and roll trim.
     */
    private record VariantSpec(String name, double pitchOffsetDegrees, double rollOffsetDegrees) {
    }

    /**
     * successful is false when the session went invalid or threw; the summary can still report
     * false on a clean run when too few samples were collected.
     */
    private record ResponseRun(
            boolean successful,
            List<ResponseSample> samples,
            ResponseSummary summary
    ) {
    }

    /**
     * One substep record; sample counts from zero within its variant and timeSeconds is measured
     * from the end of warmup.
     */
    private record ResponseSample(
            String caseName,
            String variant,
            int sample,
            double timeSeconds,
            double vxLocal,
            double vzLocal,
            double collectiveDegrees,
            double pitchTrimDegrees,
            double rollTrimDegrees,
            double pitchInputDegrees,
            double rollInputDegrees,
            double omegaX,
            double omegaY,
            double omegaZ,
            double rotorSpeed
    ) {
    }

    /**
     * Holds every column of one summary.csv row, in the same order as the header that
     * buildSummaryCsv writes.
     */
    private record ResponseSummary(
            String caseName,
            String variant,
            double vxLocal,
            double vzLocal,
            double collectiveDegrees,
            double pitchInputDegrees,
            double rollInputDegrees,
            int samples,
            double firstSlopeX,
            double firstSlopeZ,
            double middleSlopeX,
            double middleSlopeZ,
            double lastSlopeX,
            double lastSlopeZ,
            double allSlopeX,
            double allSlopeZ,
            double curvatureNorm,
            double finalOmegaX,
            double finalOmegaZ,
            double maxOmegaXz,
            double rotorMin,
            double rotorMean,
            double rotorMax,
            boolean successful,
            String message
    ) {
        /**
         * Zero samples and NaN for every computed metric, so failed rows are told apart from real
         * measurements and CSV readers see them as missing values.
         */
        private static ResponseSummary failed(
                CaseSpec caseSpec,
                VariantSpec variant,
                double pitchInput,
                double rollInput,
                String message
        ) {
            return new ResponseSummary(
                    caseSpec.name(),
                    variant.name(),
                    caseSpec.vxLocal(),
                    caseSpec.vzLocal(),
                    caseSpec.collectiveDegrees(),
                    pitchInput,
                    rollInput,
                    0,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    Double.NaN,
                    false,
                    message
            );
        }
    }

    /**
     * Least-squares rate of change of omega x and omega z per second over a window.
     */
    private record Slope(double x, double z) {
    }

    /**
     * On success csvPath holds both file paths and message is empty; on failure csvPath is empty
     * and message holds the error.
     */
    private record Artifact(boolean successful, String csvPath, String message) {
    }
}
