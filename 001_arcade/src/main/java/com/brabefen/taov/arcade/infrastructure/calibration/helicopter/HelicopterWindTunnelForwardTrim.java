/*
 * Runs batches of rotor-rig wind-tunnel cases and, for each case, searches for the pitch and roll
 * cyclic inputs that bring the late mean fuselage angular rate about x and z close to zero, then
 * writes CSV artifacts and returns log lines. Each public entry point builds a case list and a
 * label and hands them to the shared run method. That method calls solveCase for each case in
 * order. solveCase seeds pitch and roll from solveTrim, then takes damped Newton steps whose
 * Jacobian comes from finite-difference measurements, and ends with one validation measurement
 * that captures samples. Every measurement builds its own rig session, warms it up, applies the
 * case's cyclic aero spec and records substep samples through a trace sink. Nothing is shared
 * between cases except the result lists that run collects and passes on to writeArtifact and
 * summary.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Holds only static members, and the private constructor blocks instances, so all working state
 * lives in locals of each call.
 */
public final class HelicopterWindTunnelForwardTrim {

    /**
     * Passed unchanged as the phase of every cyclicLocal aero spec and echoed in the header log
     * line; the solver never varies it.
     */
    private static final double PHASE_DEGREES = 185.0;
    /**
     * Used only to turn trimmed degrees into the stick columns of the trim CSV, e.g. a pitch trim
     * of 3.5 degrees is written as 0.5 stick.
     */
    private static final double CYCLIC_GAIN_DEGREES_PER_STICK = 7.0;
    /**
     * Offset for the central differences, so each Jacobian costs four extra measurements at plus
     * and minus one degree on each axis.
     */
    private static final double JACOBIAN_EPS_DEGREES = 1.0;
    /**
     * Upper limit on the length of the (pitch, roll) Newton step; longer steps are scaled down but
     * keep their direction.
     */
    private static final double MAX_STEP_DEGREES = 6.0;
    /**
     * Residual norm at or below which the iteration stops before it builds another Jacobian.
     */
    private static final double SOLVE_TOLERANCE = 0.025;
    /**
     * Used when the requested yaw damping is not finite; finite negative values are clamped to
     * zero instead.
     */
    private static final double DEFAULT_YAW_DAMPING = 120.0;
    /**
     * Limits both the point count of a range volume and the length of each generated axis
     * sequence.
     */
    private static final int MAX_VOLUME_CASES = 800;

    /**
     * Warmup plus response gives 144 ticks per rig session, and the session spec is sized to that
     * total.
     */
    private static final int WARMUP_TICKS = 24;
    private static final int RESPONSE_TICKS = 120;
    /**
     * With four iterations, a case needs at most 1 initial + 4 × (4 Jacobian + 3 line-search) + 1
     * validation = 30 measurements of 144 ticks each.
     */
    private static final int MAX_ITERATIONS = 4;
    private static final HelicopterWindTunnelTrimSample.TrimConfig DEFAULT_CONFIG =
            HelicopterWindTunnelTrimSample.TrimConfig.DEFAULT;
    /**
     * Forward grid: 5 vz values times 5 collectives gives 25 cases, all with vx and vy at zero.
     */
    private static final List<Double> DEFAULT_VZ_VALUES = List.of(10.0, 20.0, 30.0, 40.0, 50.0);
    private static final List<Double> DEFAULT_COLLECTIVE_VALUES = List.of(2.0, 6.0, 10.0, 14.0, 18.0);
    /**
     * Lateral observation grid: 3 collectives × 2 vz × 7 vy gives 42 cases.
     */
    private static final List<Double> VY_OBSERVATION_VALUES = List.of(-15.0, -10.0, -5.0, 0.0, 5.0, 10.0, 15.0);
    private static final List<Double> VY_OBSERVATION_VZ_VALUES = List.of(20.0, 40.0);
    private static final List<Double> VY_OBSERVATION_COLLECTIVE_VALUES = List.of(6.0, 10.0, 14.0);
    /**
     * High-energy forward grid: 6 vz × 4 collectives gives 24 cases.
     */
    private static final List<Double> HIGH_ENERGY_VZ_VALUES = List.of(50.0, 60.0, 70.0, 80.0, 90.0, 100.0);
    private static final List<Double> HIGH_ENERGY_COLLECTIVE_VALUES = List.of(14.0, 18.0, 22.0, 26.0);
    /**
     * High-energy lateral grid: 3 collectives × 3 vz × 6 vy gives 54 cases.
     */
    private static final List<Double> HIGH_ENERGY_VY_VALUES = List.of(-10.0, -5.0, 0.0, 5.0, 10.0, 15.0);
    private static final List<Double> HIGH_ENERGY_VY_VZ_VALUES = List.of(60.0, 80.0, 100.0);
    private static final List<Double> HIGH_ENERGY_VY_COLLECTIVE_VALUES = List.of(18.0, 22.0, 26.0);
    /**
     * Survey slices for ah1zVolumeSurveyCases: a full vz–collective plane at vx = vy = 0, then
     * coarser slices that add vy and then vx.
     */
    private static final List<Double> AH1Z_VOLUME_VX_VALUES = List.of(-40.0, -20.0, 0.0, 20.0, 40.0);
    private static final List<Double> AH1Z_VOLUME_VY_VALUES = List.of(-10.0, 0.0, 10.0, 20.0, 40.0, 60.0);
    private static final List<Double> AH1Z_VOLUME_VY_SLICE_VALUES = List.of(0.0, 20.0, 40.0);
    private static final List<Double> AH1Z_VOLUME_VZ_VALUES = List.of(-30.0, -10.0, 0.0, 20.0, 40.0, 60.0, 80.0, 100.0, 120.0);
    private static final List<Double> AH1Z_VOLUME_VZ_SLICE_VALUES = List.of(0.0, 40.0, 80.0, 120.0);
    private static final List<Double> AH1Z_VOLUME_COLLECTIVE_VALUES = List.of(-5.0, 0.0, 5.0, 10.0, 15.0, 20.0);
    private static final List<Double> AH1Z_VOLUME_COLLECTIVE_SLICE_VALUES = List.of(0.0, 10.0, 20.0);

    private HelicopterWindTunnelForwardTrim() {
    }

    /**
     * Forward grid with the default config and yaw damping; the six-argument run fixes the
     * artifact kind to FORWARD_TRIM.
     */
    public static WindTunnelSmokeResult runDefault(ServerLevel level, Vec3 center) {
        return run(
                level,
                center,
                forwardCases(DEFAULT_VZ_VALUES, DEFAULT_COLLECTIVE_VALUES),
                DEFAULT_CONFIG,
                DEFAULT_YAW_DAMPING,
                "default_forward_z_legacyfalse"
        );
    }

    /**
     * Same forward grid with caller-supplied tuning; run sanitizes the config and yaw damping
     * later, but the label records the raw values.
     */
    public static WindTunnelSmokeResult runDefault(
            ServerLevel level,
            Vec3 center,
            double motorOmegaP,
            double lift,
            double drag,
            boolean legacyAerodynamics,
            double yawDamping
    ) {
        HelicopterWindTunnelTrimSample.TrimConfig config =
                new HelicopterWindTunnelTrimSample.TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics);
        // Numbers in the label pass through fmt, e.g. motorOmegaP 2.5 becomes "p2p500", and the
        // boolean prints as true or false.
        String label = "forward_z_p%s_lift%s_drag%s_legacy%s_yawdamp%s".formatted(
                fmt(motorOmegaP),
                fmt(lift),
                fmt(drag),
                legacyAerodynamics,
                fmt(yawDamping)
        );
        return run(level, center, forwardCases(DEFAULT_VZ_VALUES, DEFAULT_COLLECTIVE_VALUES), config, yawDamping, label);
    }

    /**
     * High-energy forward grid with the default config; the label prefix keeps these artifacts
     * apart from the default forward runs.
     */
    public static WindTunnelSmokeResult runHighEnergy(ServerLevel level, Vec3 center) {
        return run(
                level,
                center,
                forwardCases(HIGH_ENERGY_VZ_VALUES, HIGH_ENERGY_COLLECTIVE_VALUES),
                DEFAULT_CONFIG,
                DEFAULT_YAW_DAMPING,
                "high_energy_forward_z_legacyfalse"
        );
    }

    /**
     * High-energy grid with caller tuning, labelled the same way as the tuned forward run.
     */
    public static WindTunnelSmokeResult runHighEnergy(
            ServerLevel level,
            Vec3 center,
            double motorOmegaP,
            double lift,
            double drag,
            boolean legacyAerodynamics,
            double yawDamping
    ) {
        HelicopterWindTunnelTrimSample.TrimConfig config =
                new HelicopterWindTunnelTrimSample.TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics);
        String label = "high_energy_forward_z_p%s_lift%s_drag%s_legacy%s_yawdamp%s".formatted(
                fmt(motorOmegaP),
                fmt(lift),
                fmt(drag),
                legacyAerodynamics,
                fmt(yawDamping)
        );
        return run(
                level,
                center,
                forwardCases(HIGH_ENERGY_VZ_VALUES, HIGH_ENERGY_COLLECTIVE_VALUES),
                config,
                yawDamping,
                label
        );
    }

    /**
     * Lateral observation grid with defaults; cases are ordered collective, then vz, then vy.
     */
    public static WindTunnelSmokeResult runVyObservation(ServerLevel level, Vec3 center) {
        return run(
                level,
                center,
                vyCases(VY_OBSERVATION_COLLECTIVE_VALUES, VY_OBSERVATION_VZ_VALUES, VY_OBSERVATION_VALUES),
                DEFAULT_CONFIG,
                DEFAULT_YAW_DAMPING,
                "vy_observation_legacyfalse"
        );
    }

    /**
     * Lateral observation grid with caller tuning and an encoded label.
     */
    public static WindTunnelSmokeResult runVyObservation(
            ServerLevel level,
            Vec3 center,
            double motorOmegaP,
            double lift,
            double drag,
            boolean legacyAerodynamics,
            double yawDamping
    ) {
        HelicopterWindTunnelTrimSample.TrimConfig config =
                new HelicopterWindTunnelTrimSample.TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics);
        String label = "vy_observation_p%s_lift%s_drag%s_legacy%s_yawdamp%s".formatted(
                fmt(motorOmegaP),
                fmt(lift),
                fmt(drag),
                legacyAerodynamics,
                fmt(yawDamping)
        );
        return run(
                level,
                center,
                vyCases(VY_OBSERVATION_COLLECTIVE_VALUES, VY_OBSERVATION_VZ_VALUES, VY_OBSERVATION_VALUES),
                config,
                yawDamping,
                label
        );
    }

    /**
     * High-energy lateral grid with defaults.
     */
    public static WindTunnelSmokeResult runHighEnergyVy(ServerLevel level, Vec3 center) {
        return run(
                level,
                center,
                vyCases(HIGH_ENERGY_VY_COLLECTIVE_VALUES, HIGH_ENERGY_VY_VZ_VALUES, HIGH_ENERGY_VY_VALUES),
                DEFAULT_CONFIG,
                DEFAULT_YAW_DAMPING,
                "high_energy_vy_legacyfalse"
        );
    }

    /**
     * High-energy lateral grid with caller tuning and an encoded label.
     */
    public static WindTunnelSmokeResult runHighEnergyVy(
            ServerLevel level,
            Vec3 center,
            double motorOmegaP,
            double lift,
            double drag,
            boolean legacyAerodynamics,
            double yawDamping
    ) {
        HelicopterWindTunnelTrimSample.TrimConfig config =
                new HelicopterWindTunnelTrimSample.TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics);
        String label = "high_energy_vy_p%s_lift%s_drag%s_legacy%s_yawdamp%s".formatted(
                fmt(motorOmegaP),
                fmt(lift),
                fmt(drag),
                legacyAerodynamics,
                fmt(yawDamping)
        );
        return run(
                level,
                center,
                vyCases(HIGH_ENERGY_VY_COLLECTIVE_VALUES, HIGH_ENERGY_VY_VZ_VALUES, HIGH_ENERGY_VY_VALUES),
                config,
                yawDamping,
                label
        );
    }

    /**
     * The fixed survey uses TRIM_VOLUME, so its files are named trim_volume and trim_response and
     * a fit_report.csv is added.
     */
    public static WindTunnelSmokeResult runAh1zVolumeSurvey(ServerLevel level, Vec3 center) {
        return run(
                level,
                center,
                ah1zVolumeSurveyCases(),
                DEFAULT_CONFIG,
                DEFAULT_YAW_DAMPING,
                "ah1z_survey",
                ArtifactKind.TRIM_VOLUME
        );
    }

    /**
     * Expands each axis with sequence and runs their full product. For example vx −40..40 step 20
     * (5 values), vy 0..40 step 20 (3), vz 0..120 step 40 (4) and collective 0..20 step 10 (3)
     * give 180 points, which is within the limit and runs.
     */
    public static WindTunnelSmokeResult runAh1zVolumeRange(
            ServerLevel level,
            Vec3 center,
            double vxMin,
            double vxMax,
            double vxStep,
            double vyMin,
            double vyMax,
            double vyStep,
            double vzMin,
            double vzMax,
            double vzStep,
            double collectiveMin,
            double collectiveMax,
            double collectiveStep
    ) {
        List<Double> vxValues = sequence(vxMin, vxMax, vxStep);
        List<Double> vyValues = sequence(vyMin, vyMax, vyStep);
        List<Double> vzValues = sequence(vzMin, vzMax, vzStep);
        List<Double> collectiveValues = sequence(collectiveMin, collectiveMax, collectiveStep);
        // sequence returns an empty list for non-finite bounds, a zero step or more than
        // MAX_VOLUME_CASES values, so an axis that is too long is reported here as an empty range.
        if (vxValues.isEmpty() || vyValues.isEmpty() || vzValues.isEmpty() || collectiveValues.isEmpty()) {
            return new WindTunnelSmokeResult(
                    false,
                    "empty AH-1Z trim volume range",
                    List.of()
            );
        }
        // Each size can reach 800, and their product can reach about 4.1e11, so the product is
        // taken in long to avoid int overflow.
        long points = (long) vxValues.size() * vyValues.size() * vzValues.size() * collectiveValues.size();
        if (points > MAX_VOLUME_CASES) {
            return new WindTunnelSmokeResult(
                    false,
                    "AH-1Z trim volume too large: " + points + " > " + MAX_VOLUME_CASES,
                    List.of("increase one or more steps, or run staged survey first")
            );
        }
        // The label carries every bound and step; sanitize later keeps its digits, 'p', '_' and
        // '-' for the directory name.
        String label = "ah1z_range_vx%s_%s_%s_vy%s_%s_%s_vz%s_%s_%s_clc%s_%s_%s".formatted(
                fmt(vxMin), fmt(vxMax), fmt(vxStep),
                fmt(vyMin), fmt(vyMax), fmt(vyStep),
                fmt(vzMin), fmt(vzMax), fmt(vzStep),
                fmt(collectiveMin), fmt(collectiveMax), fmt(collectiveStep)
        );
        return run(
                level,
                center,
                volumeCases(vxValues, vyValues, vzValues, collectiveValues),
                DEFAULT_CONFIG,
                DEFAULT_YAW_DAMPING,
                label,
                ArtifactKind.TRIM_VOLUME
        );
    }

    /**
     * Overload for the grid runs, which always write FORWARD_TRIM artifacts.
     */
    private static WindTunnelSmokeResult run(
            ServerLevel level,
            Vec3 center,
            List<CaseSpec> caseSpecs,
            HelicopterWindTunnelTrimSample.TrimConfig rawConfig,
            double rawYawDamping,
            String label
    ) {
        return run(level, center, caseSpecs, rawConfig, rawYawDamping, label, ArtifactKind.FORWARD_TRIM);
    }

    /**
     * Solves every case in order, writes one artifact set for the whole batch, and returns the log
     * lines with an overall success flag.
     */
    private static WindTunnelSmokeResult run(
            ServerLevel level,
            Vec3 center,
            List<CaseSpec> caseSpecs,
            HelicopterWindTunnelTrimSample.TrimConfig rawConfig,
            double rawYawDamping,
            String label,
            ArtifactKind artifactKind
    ) {
        // All later work uses the config returned by sanitize, so the logged and CSV values are
        // the sanitized ones, not the raw input.
        HelicopterWindTunnelTrimSample.TrimConfig config =
                HelicopterWindTunnelTrimSample.TrimConfig.sanitize(rawConfig);
        // For example NaN becomes 120.0 and −5.0 becomes 0.0.
        double yawDamping = sanitizeNonNegative(rawYawDamping, DEFAULT_YAW_DAMPING);
        List<String> samples = new ArrayList<>();
        List<ForwardTrimResult> results = new ArrayList<>();
        List<ResponseSample> responseSamples = new ArrayList<>();
        // Combined from each case's measurementSuccessful and from the artifact write; an unsolved
        // but measured case does not clear it.
        boolean successful = true;

        // The header line comes first so the logged run parameters sit ahead of the per-case
        // lines.
        samples.add("forward trim label=%s kind=%s cases=%d phase=%.3f warmupTicks=%d responseTicks=%d".formatted(
                label,
                artifactKind.name().toLowerCase(Locale.ROOT),
                caseSpecs.size(),
                PHASE_DEGREES,
                WARMUP_TICKS,
                RESPONSE_TICKS
        ));
        samples.add("forward trim config motorP=%.3f lift=%.3f drag=%.3f legacy=%s yawDamping=%.3f".formatted(
                config.motorOmegaP(),
                config.lift(),
                config.drag(),
                config.legacyAerodynamics(),
                yawDamping
        ));

        // Cases run one after another on the caller's thread; response samples are appended in
        // case order, and only validation measurements contribute any.
        for (CaseSpec caseSpec : caseSpecs) {
            ForwardTrimResult result = solveCase(level, center, caseSpec, config, yawDamping);
            results.add(result);
            responseSamples.addAll(result.responseSamples());
            successful &= result.measurementSuccessful();
            samples.add(formatResult(result));
        }
        // Written once after all cases, so the CSVs hold the whole batch; a write failure is
        // reported in the result rather than thrown.
        Artifact artifact = writeArtifact(level, label, config, yawDamping, results, responseSamples, artifactKind);
        successful &= artifact.successful();
        samples.add(artifact.successful()
                ? "forward trim csv=" + artifact.csvPath()
                : "forward trim artifact failed=" + artifact.message());
        // The summary line always comes last, after the per-case lines and the artifact line.
        samples.add(summary(results));
        return new WindTunnelSmokeResult(
                successful,
                successful ? "forward trim completed" : "forward trim completed with failures",
                List.copyOf(samples)
        );
    }

    /**
     * Collective is the outer loop and vz the inner, with names such as "vz10p000_clc2p000";
     * repeated input values are not removed here.
     */
    private static List<CaseSpec> forwardCases(List<Double> vzValues, List<Double> collectiveValues) {
        List<CaseSpec> cases = new ArrayList<>();
        for (double collective : collectiveValues) {
            for (double vz : vzValues) {
                cases.add(new CaseSpec(
                        "vz%s_clc%s".formatted(fmt(vz), fmt(collective)),
                        0.0,
                        0.0,
                        vz,
                        collective
                ));
            }
        }
        return List.copyOf(cases);
    }

    /**
     * The loop order (collective, vz, vy) fixes the case order and the row order in both CSVs.
     */
    private static List<CaseSpec> vyCases(
            List<Double> collectiveValues,
            List<Double> vzValues,
            List<Double> vyValues
    ) {
        List<CaseSpec> cases = new ArrayList<>();
        for (double collective : collectiveValues) {
            for (double vz : vzValues) {
                for (double vy : vyValues) {
                    cases.add(new CaseSpec(
                            "vy%s_vz%s_clc%s".formatted(fmt(vy), fmt(vz), fmt(collective)),
                            0.0,
                            vy,
                            vz,
                            collective
                    ));
                }
            }
        }
        return List.copyOf(cases);
    }

    /**
     * Slice one gives 9 × 6 = 54 points. Slice two gives 6 × 4 × 3 = 72, of which its 12 vy = 0
     * points repeat slice one. Slice three gives 5 × 3 × 4 × 3 = 180, of which its 36 vx = 0
     * points repeat slice two. That leaves 258 unique cases.
     */
    private static List<CaseSpec> ah1zVolumeSurveyCases() {
        LinkedHashMap<String, CaseSpec> cases = new LinkedHashMap<>();
        addCartesianCases(
                cases,
                List.of(0.0),
                List.of(0.0),
                AH1Z_VOLUME_VZ_VALUES,
                AH1Z_VOLUME_COLLECTIVE_VALUES
        );
        addCartesianCases(
                cases,
                List.of(0.0),
                AH1Z_VOLUME_VY_VALUES,
                AH1Z_VOLUME_VZ_SLICE_VALUES,
                AH1Z_VOLUME_COLLECTIVE_SLICE_VALUES
        );
        addCartesianCases(
                cases,
                AH1Z_VOLUME_VX_VALUES,
                AH1Z_VOLUME_VY_SLICE_VALUES,
                AH1Z_VOLUME_VZ_SLICE_VALUES,
                AH1Z_VOLUME_COLLECTIVE_SLICE_VALUES
        );
        // LinkedHashMap keeps insertion order, so cases run slice by slice in the order they were
        // first added.
        return List.copyOf(cases.values());
    }

    /**
     * Goes through the same keyed map as the survey, so points that share a key are kept only
     * once.
     */
    private static List<CaseSpec> volumeCases(
            List<Double> vxValues,
            List<Double> vyValues,
            List<Double> vzValues,
            List<Double> collectiveValues
    ) {
        LinkedHashMap<String, CaseSpec> cases = new LinkedHashMap<>();
        addCartesianCases(cases, vxValues, vyValues, vzValues, collectiveValues);
        return List.copyOf(cases.values());
    }

    /**
     * Collective is the outermost loop and vx the innermost, and each point is named from all four
     * formatted values.
     */
    private static void addCartesianCases(
            LinkedHashMap<String, CaseSpec> cases,
            List<Double> vxValues,
            List<Double> vyValues,
            List<Double> vzValues,
            List<Double> collectiveValues
    ) {
        for (double collective : collectiveValues) {
            for (double vz : vzValues) {
                for (double vy : vyValues) {
                    for (double vx : vxValues) {
                        CaseSpec caseSpec = new CaseSpec(
                                "vx%s_vy%s_vz%s_clc%s".formatted(fmt(vx), fmt(vy), fmt(vz), fmt(collective)),
                                vx,
                                vy,
                                vz,
                                collective
                        );
                        // Overlapping slices keep the first case registered for the same point.
                        cases.putIfAbsent(caseKey(caseSpec), caseSpec);
                    }
                }
            }
        }
    }

    /**
     * The key uses fmt at three decimals, so for example 10.0001 and 10.0 both map to "10p000" and
     * only the first of them is kept.
     */
    private static String caseKey(CaseSpec caseSpec) {
        return fmt(caseSpec.vxLocal()) + "|" + fmt(caseSpec.vyLocal()) + "|" +
                fmt(caseSpec.vzLocal()) + "|" + fmt(caseSpec.collectiveDegrees());
    }

    /**
     * Returns the measured trim for one case. A failed initial measurement ends the case at once;
     * otherwise a validation measurement is always taken at the final point, even when the
     * iteration stopped early.
     */
    private static ForwardTrimResult solveCase(
            ServerLevel level,
            Vec3 center,
            CaseSpec caseSpec,
            HelicopterWindTunnelTrimSample.TrimConfig config,
            double yawDamping
    ) {
        // The short trim's pitch and roll are only a starting point; its result is also stored for
        // the CSV.
        HelicopterWindTunnelTrimSample.TrimResult shortTrim =
                HelicopterWindTunnelTrimSample.solveTrim(
                        level,
                        center,
                        caseSpec.vxLocal(),
                        caseSpec.vyLocal(),
                        caseSpec.vzLocal(),
                        caseSpec.collectiveDegrees(),
                        config
                );
        // If the short trim failed, the search starts from zero pitch and zero roll.
        double pitchDegrees = shortTrim.successful() ? shortTrim.pitchTrimDegrees() : 0.0;
        double rollDegrees = shortTrim.successful() ? shortTrim.rollTrimDegrees() : 0.0;
        Measurement initial = measure(level, center, caseSpec, pitchDegrees, rollDegrees, config, yawDamping, false);
        if (!initial.successful()) {
            // With no usable baseline there is nothing to iterate from; the result carries NaN
            // measurements and no Jacobian.
            return ForwardTrimResult.failed(caseSpec, shortTrim, pitchDegrees, rollDegrees, initial.message());
        }

        Measurement current = initial;
        int completedIterations = 0;
        // Holds the most recent Jacobian, even a failed one, so the CSV can show it; it stays null
        // if the first check already converged.
        Jacobian lastJacobian = null;
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // If the current point is already within tolerance, the completed count equals the
            // iterations done so far, e.g. 0 when the starting point already meets the tolerance.
            if (current.residualNorm() <= SOLVE_TOLERANCE) {
                completedIterations = iteration;
                break;
            }

            // The Jacobian is always taken at the current accepted point, never at a rejected
            // candidate.
            Jacobian jacobian = jacobian(level, center, caseSpec, pitchDegrees, rollDegrees, config, yawDamping);
            lastJacobian = jacobian;
            if (!jacobian.successful()) {
                break;
            }
            // A singular or non-finite determinant stops the iteration and keeps the current
            // point.
            Step step = solve(jacobian, current);
            if (!step.successful()) {
                break;
            }

            // Backtracking line search: accept the first scaled step that lowers the loss.
            boolean accepted = false;
            // For a step of (4, −2) the trials are (4, −2), then (2, −1), then (1, −0.5) from the
            // current point.
            for (double scale : List.of(1.0, 0.5, 0.25)) {
                double nextPitch = pitchDegrees + step.pitch() * scale;
                double nextRoll = rollDegrees + step.roll() * scale;
                Measurement candidate = measure(level, center, caseSpec, nextPitch, nextRoll, config, yawDamping, false);
                // The loss must strictly drop; a failed candidate measurement is skipped like one
                // that does not improve.
                if (candidate.successful() && candidate.loss() < current.loss()) {
                    pitchDegrees = nextPitch;
                    rollDegrees = nextRoll;
                    current = candidate;
                    accepted = true;
                    break;
                }
            }
            // An iteration counts as completed even when no scale was accepted, and the loop then
            // stops.
            completedIterations = iteration + 1;
            if (!accepted) {
                break;
            }
        }

        // The final point is measured again with sample capture on; only these samples reach the
        // response CSV.
        Measurement validation = measure(level, center, caseSpec, pitchDegrees, rollDegrees, config, yawDamping, true);
        boolean measurementSuccessful = validation.successful();
        // Solved means the validation loss is at most max(0.08, 0.9 × initial loss). For example
        // an initial loss of 0.5 must fall to 0.45, while an initial loss of 0.05 passes unchanged
        // because 0.08 is the floor.
        boolean solved = measurementSuccessful && validation.loss() <= Math.max(0.08, initial.loss() * 0.90);
        return ForwardTrimResult.of(
                caseSpec,
                shortTrim,
                pitchDegrees,
                rollDegrees,
                initial,
                validation,
                lastJacobian,
                completedIterations,
                solved,
                measurementSuccessful,
                measurementSuccessful ? "forward trim measured" : validation.message()
        );
    }

    /**
     * Builds the 2×2 sensitivity of the residuals to pitch and roll from four measurements at one
     * degree either side of the current point.
     */
    private static Jacobian jacobian(
            ServerLevel level,
            Vec3 center,
            CaseSpec caseSpec,
            double pitchDegrees,
            double rollDegrees,
            HelicopterWindTunnelTrimSample.TrimConfig config,
            double yawDamping
    ) {
        Measurement pitchPlus = measure(
                level,
                center,
                caseSpec,
                pitchDegrees + JACOBIAN_EPS_DEGREES,
                rollDegrees,
                config,
                yawDamping,
                false
        );
        Measurement pitchMinus = measure(
                level,
                center,
                caseSpec,
                pitchDegrees - JACOBIAN_EPS_DEGREES,
                rollDegrees,
                config,
                yawDamping,
                false
        );
        Measurement rollPlus = measure(
                level,
                center,
                caseSpec,
                pitchDegrees,
                rollDegrees + JACOBIAN_EPS_DEGREES,
                config,
                yawDamping,
                false
        );
        Measurement rollMinus = measure(
                level,
                center,
                caseSpec,
                pitchDegrees,
                rollDegrees - JACOBIAN_EPS_DEGREES,
                config,
                yawDamping,
                false
        );
        // A single failed measurement fails the whole Jacobian; the message joins all four, and
        // successful ones contribute an empty text.
        if (!pitchPlus.successful() || !pitchMinus.successful() || !rollPlus.successful() || !rollMinus.successful()) {
            return Jacobian.failed(
                    "pitch+=" + pitchPlus.message() +
                            " pitch-=" + pitchMinus.message() +
                            " roll+=" + rollPlus.message() +
                            " roll-=" + rollMinus.message()
            );
        }
        // Central differences.
        double scale = 0.5 / JACOBIAN_EPS_DEGREES;
        // The scale of 0.5 gives (plus − minus) / 2 degrees. For example residualX of 0.30 at
        // pitch+1 and 0.10 at pitch−1 gives xx = 0.10 per degree. xx and zx are the pitch columns,
        // xr and zr the roll columns.
        return Jacobian.of(
                (pitchPlus.residualX() - pitchMinus.residualX()) * scale,
                (rollPlus.residualX() - rollMinus.residualX()) * scale,
                (pitchPlus.residualZ() - pitchMinus.residualZ()) * scale,
                (rollPlus.residualZ() - rollMinus.residualZ()) * scale
        );
    }

    /**
     * Runs one fresh rig session at a given pitch and roll and reduces its response to a
     * Measurement; every failure comes back as a failed Measurement rather than an exception.
     */
    private static Measurement measure(
            ServerLevel level,
            Vec3 center,
            CaseSpec caseSpec,
            double pitchDegrees,
            double rollDegrees,
            HelicopterWindTunnelTrimSample.TrimConfig config,
            double yawDamping,
            boolean captureSamples
    ) {
        // The session starts with aero disabled and is sized for warmup plus response ticks; the
        // case's cyclic spec is applied only after warmup.
        RotorRigSpec spec = RotorRigSpec.smokeDefault()
                .withMotorOmegaP(config.motorOmegaP())
                .withTicks(WARMUP_TICKS + RESPONSE_TICKS)
                .withAeroSpec(RotorAeroSpec.disabled());
        // Try-with-resources closes the session on every return path, including the early failure
        // returns.
        try (RotorRigSession session = RotorRigSession.create(
                level,
                new Vector3d(center.x, center.y, center.z),
                spec
        )) {
            session.setYawDamping(yawDamping);
            // The rig is checked after every warmup tick, so an invalid state ends the measurement
            // with its reason.
            for (int tick = 0; tick < WARMUP_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Measurement.failed("invalid during warmup: " + session.invalidReason());
                }
            }

            List<ResponseSample> samples = new ArrayList<>();
            // A one-element array serves as a mutable counter, because the lambda can only capture
            // effectively final locals.
            int[] sampleIndex = {0};
            // Sample times are measured from the end of warmup, so the first recorded sample is
            // close to time zero.
            double startPhysicsTime = session.physicsTime();
            // The sink is installed before the aero spec and the response ticks, so only the
            // response phase is recorded, once per sink callback and not once per tick.
            session.setSubstepTraceSink((traceSession, ticks) -> {
                Vector3d omega = traceSession.fuselageOmegaLocal();
                samples.add(new ResponseSample(
                        caseSpec.name(),
                        sampleIndex[0]++,
                        traceSession.physicsTime() - startPhysicsTime,
                        caseSpec.vxLocal(),
                        caseSpec.vyLocal(),
                        caseSpec.vzLocal(),
                        caseSpec.collectiveDegrees(),
                        pitchDegrees,
                        rollDegrees,
                        omega.x,
                        omega.y,
                        omega.z,
                        traceSession.rotorSpeed()
                ));
            });
            // Applies the case's local velocity, collective, the trial pitch and roll, the fixed
            // phase and the config's lift, drag and legacy flag.
            session.setAeroSpec(RotorAeroSpec.cyclicLocal(
                    new Vector3d(caseSpec.vxLocal(), caseSpec.vyLocal(), caseSpec.vzLocal()),
                    caseSpec.collectiveDegrees(),
                    pitchDegrees,
                    rollDegrees,
                    PHASE_DEGREES,
                    config.lift(),
                    config.drag(),
                    config.legacyAerodynamics()
            ));
            for (int tick = 0; tick < RESPONSE_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Measurement.failed("invalid during response: " + session.invalidReason());
                }
            }
            // The sink is cleared before the session closes, so no callback can add samples while
            // summarize reads the list.
            session.setSubstepTraceSink(null);
            return summarize(samples, captureSamples);
        } catch (RuntimeException exception) {
            return Measurement.failed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Reduces the recorded samples to residuals, a late slope, a late RMS and rotor-speed
     * statistics; responseSamples is filled only when capture is requested.
     */
    private static Measurement summarize(List<ResponseSample> samples, boolean captureSamples) {
        // At least four samples are needed, because the late window is never smaller than four.
        if (samples.size() < 4) {
            return Measurement.failed("not enough samples");
        }
        int n = samples.size();
        // Residuals are taken from the last quarter of the response.
        int window = Math.max(4, n / 4);
        int start = n - window;
        // The residuals are the window means of omegaX and omegaZ, and the slopes are
        // least-squares fits over the same window.
        Mean mean = mean(samples, start, n);
        Slope slope = slope(samples, start, n);
        ResponseSample last = samples.get(n - 1);
        double maxOmegaXz = 0.0;
        double rotorMin = Double.POSITIVE_INFINITY;
        double rotorMax = Double.NEGATIVE_INFINITY;
        double rotorSum = 0.0;
        double sumSquaredXz = 0.0;
        // RMS of the x–z rate magnitude over the late window only.
        for (int i = start; i < n; i++) {
            ResponseSample sample = samples.get(i);
            double omegaXz = Math.hypot(sample.omegaX(), sample.omegaZ());
            sumSquaredXz += omegaXz * omegaXz;
        }
        // The peak rate and the rotor statistics cover every sample, not only the window.
        for (ResponseSample sample : samples) {
            maxOmegaXz = Math.max(maxOmegaXz, Math.hypot(sample.omegaX(), sample.omegaZ()));
            rotorMin = Math.min(rotorMin, sample.rotorSpeed());
            rotorMax = Math.max(rotorMax, sample.rotorSpeed());
            rotorSum += sample.rotorSpeed();
        }
        // The late RMS divides by the window size, while the rotor mean divides by the total
        // sample count.
        return new Measurement(
                mean.x(),
                mean.z(),
                slope.x(),
                slope.z(),
                Math.sqrt(sumSquaredXz / window),
                last.omegaX(),
                last.omegaZ(),
                maxOmegaXz,
                rotorMin,
                rotorSum / samples.size(),
                rotorMax,
                samples.size(),
                true,
                "",
                captureSamples ? List.copyOf(samples) : List.of()
        );
    }

    /**
     * Indices are clamped to the list bounds; an empty range gives zeros instead of NaN.
     */
    private static Mean mean(List<ResponseSample> samples, int startInclusive, int endExclusive) {
        double x = 0.0;
        double z = 0.0;
        int count = 0;
        for (int i = Math.max(0, startInclusive); i < Math.min(samples.size(), endExclusive); i++) {
            x += samples.get(i).omegaX();
            z += samples.get(i).omegaZ();
            count++;
        }
        return count == 0 ? new Mean(0.0, 0.0) : new Mean(x / count, z / count);
    }

    /**
     * Least-squares slope of omegaX and omegaZ against time. For example times 0, 1, 2 with omegaX
     * 0, 2, 4 give a mean time of 1, a denominator of 2 and a numerator of 4, so the slope is 2.
     */
    private static Slope slope(List<ResponseSample> samples, int startInclusive, int endExclusive) {
        int start = Math.max(0, startInclusive);
        // The end is pushed to at least start + 1 before it is clamped to the list size.
        int end = Math.min(samples.size(), Math.max(start + 1, endExclusive));
        double meanT = 0.0;
        double meanX = 0.0;
        double meanZ = 0.0;
        for (int i = start; i < end; i++) {
            ResponseSample sample = samples.get(i);
            meanT += sample.timeSeconds();
            meanX += sample.omegaX();
            meanZ += sample.omegaZ();
        }
        int count = end - start;
        meanT /= count;
        meanX /= count;
        meanZ /= count;

        double denominator = 0.0;
        double numeratorX = 0.0;
        double numeratorZ = 0.0;
        for (int i = start; i < end; i++) {
            ResponseSample sample = samples.get(i);
            double dt = sample.timeSeconds() - meanT;
            denominator += dt * dt;
            numeratorX += dt * (sample.omegaX() - meanX);
            numeratorZ += dt * (sample.omegaZ() - meanZ);
        }
        // If all window times are equal, the slope is reported as zero instead of dividing by
        // nearly zero.
        if (denominator <= 1.0e-12) {
            return new Slope(0.0, 0.0);
        }
        return new Slope(numeratorX / denominator, numeratorZ / denominator);
    }

    /**
     * Solves J·step = −residual in closed form with the 2×2 inverse (1/det)·[[zr, −xr], [−zx,
     * xx]]. For example with xx = zr = 0.1, xr = zx = 0, det = 0.01 and residual (0.2, −0.1), the
     * step is (−2, 1), a length of about 2.24, so no clamping happens.
     */
    private static Step solve(Jacobian jacobian, Measurement measurement) {
        double det = jacobian.det();
        // A determinant near zero or not finite would give huge or NaN steps, so the step fails
        // instead.
        if (!Double.isFinite(det) || Math.abs(det) <= 1.0e-9) {
            return Step.failed("singular jacobian det=" + det);
        }
        // Newton step -J^-1 * residual, clamped to MAX_STEP_DEGREES.
        double pitchStep = (-jacobian.zr() * measurement.residualX() + jacobian.xr() * measurement.residualZ()) / det;
        double rollStep = (jacobian.zx() * measurement.residualX() - jacobian.xx() * measurement.residualZ()) / det;
        // The unclamped components are kept next to the clamped ones in the Step.
        double rawPitch = pitchStep;
        double rawRoll = rollStep;
        double magnitude = Math.hypot(pitchStep, rollStep);
        // For example a raw step of (8, 6) has length 10 and is scaled by 0.6 to (4.8, 3.6).
        if (magnitude > MAX_STEP_DEGREES) {
            double scale = MAX_STEP_DEGREES / magnitude;
            pitchStep *= scale;
            rollStep *= scale;
        }
        return new Step(pitchStep, rollStep, rawPitch, rawRoll, true, "");
    }

    /**
     * Writes the batch CSVs under the world's taov_wind_tunnel folder and returns the paths as one
     * string, or an error message on failure.
     */
    private static Artifact writeArtifact(
            ServerLevel level,
            String label,
            HelicopterWindTunnelTrimSample.TrimConfig config,
            double yawDamping,
            List<ForwardTrimResult> results,
            List<ResponseSample> responseSamples,
            ArtifactKind artifactKind
    ) {
        try {
            Path root = level.getServer().getWorldPath(LevelResource.ROOT).resolve("taov_wind_tunnel");
            String directoryPrefix = artifactKind == ArtifactKind.TRIM_VOLUME
                    ? "helicopter_trim_volume"
                    : "helicopter_forward_trim";
            // The directory name is prefix, sanitized label and a timestamp to the second, so it
            // is unique only per label and second.
            String name = "%s_%s_%s".formatted(
                    directoryPrefix,
                    sanitize(label),
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            );
            Path directory = root.resolve(name);
            // createDirectories does not fail when the directory already exists; Files.writeString
            // with default options creates or truncates the files.
            Files.createDirectories(directory);
            Path trimCsv = directory.resolve(artifactKind == ArtifactKind.TRIM_VOLUME
                    ? "trim_volume.csv"
                    : "forward_trim.csv").toAbsolutePath();
            Path responseCsv = directory.resolve(artifactKind == ArtifactKind.TRIM_VOLUME
                    ? "trim_response.csv"
                    : "forward_response.csv").toAbsolutePath();
            Files.writeString(
                    trimCsv,
                    buildTrimCsv(config, yawDamping, results),
                    StandardCharsets.UTF_8
            );
            Files.writeString(
                    responseCsv,
                    buildResponseCsv(config, yawDamping, responseSamples),
                    StandardCharsets.UTF_8
            );
            // Only volume runs add the per-bucket fit report, and its path is appended to the
            // returned path string.
            if (artifactKind == ArtifactKind.TRIM_VOLUME) {
                Path reportCsv = directory.resolve("fit_report.csv").toAbsolutePath();
                Files.writeString(reportCsv, buildFitReportCsv(results), StandardCharsets.UTF_8);
                return new Artifact(
                        true,
                        trimCsv + " response=" + responseCsv + " report=" + reportCsv,
                        ""
                );
            }
            return new Artifact(true, trimCsv + " response=" + responseCsv, "");
        } catch (IOException | RuntimeException exception) {
            return new Artifact(false, "", exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * One row per case; the header order has to match the append chain column for column. Stick
     * columns divide the trims by CYCLIC_GAIN_DEGREES_PER_STICK.
     */
    private static String buildTrimCsv(
            HelicopterWindTunnelTrimSample.TrimConfig config,
            double yawDamping,
            List<ForwardTrimResult> results
    ) {
        StringBuilder csv = new StringBuilder();
        csv.append("case,vx_local,vy_local,vz_local,collective_deg,motor_p,lift,drag,legacy,yaw_damping,")
                .append("short_trim_ok,short_pitch_deg,short_roll_deg,short_residual,")
                .append("initial_loss,initial_residual_x,initial_residual_z,initial_late_rms_xz,")
                .append("pitch_trim_deg,roll_trim_deg,pitch_stick,roll_stick,")
                .append("final_loss,final_residual_x,final_residual_z,final_slope_x,final_slope_z,")
                .append("final_late_rms_xz,final_omega_x,final_omega_z,max_omega_xz,")
                .append("rotor_min,rotor_mean,rotor_max,samples,iterations,")
                .append("j_x_pitch,j_x_roll,j_z_pitch,j_z_roll,j_det,j_condition,solved,measurement_successful,message\n");
        // A case without a Jacobian writes NaN in the j_ columns, and a failed case writes NaN in
        // its measurement columns.
        for (ForwardTrimResult result : results) {
            csv.append(escapeCsv(result.caseSpec().name())).append(',')
                    .append(formatCsv(result.caseSpec().vxLocal())).append(',')
                    .append(formatCsv(result.caseSpec().vyLocal())).append(',')
                    .append(formatCsv(result.caseSpec().vzLocal())).append(',')
                    .append(formatCsv(result.caseSpec().collectiveDegrees())).append(',')
                    .append(formatCsv(config.motorOmegaP())).append(',')
                    .append(formatCsv(config.lift())).append(',')
                    .append(formatCsv(config.drag())).append(',')
                    .append(config.legacyAerodynamics()).append(',')
                    .append(formatCsv(yawDamping)).append(',')
                    .append(result.shortTrim().successful()).append(',')
                    .append(formatCsv(result.shortTrim().pitchTrimDegrees())).append(',')
                    .append(formatCsv(result.shortTrim().rollTrimDegrees())).append(',')
                    .append(formatCsv(result.shortTrim().residualNorm())).append(',')
                    .append(formatCsv(result.initial().loss())).append(',')
                    .append(formatCsv(result.initial().residualX())).append(',')
                    .append(formatCsv(result.initial().residualZ())).append(',')
                    .append(formatCsv(result.initial().lateRmsXz())).append(',')
                    .append(formatCsv(result.pitchTrimDegrees())).append(',')
                    .append(formatCsv(result.rollTrimDegrees())).append(',')
                    .append(formatCsv(result.pitchTrimDegrees() / CYCLIC_GAIN_DEGREES_PER_STICK)).append(',')
                    .append(formatCsv(result.rollTrimDegrees() / CYCLIC_GAIN_DEGREES_PER_STICK)).append(',')
                    .append(formatCsv(result.validation().loss())).append(',')
                    .append(formatCsv(result.validation().residualX())).append(',')
                    .append(formatCsv(result.validation().residualZ())).append(',')
                    .append(formatCsv(result.validation().lateSlopeX())).append(',')
                    .append(formatCsv(result.validation().lateSlopeZ())).append(',')
                    .append(formatCsv(result.validation().lateRmsXz())).append(',')
                    .append(formatCsv(result.validation().finalOmegaX())).append(',')
                    .append(formatCsv(result.validation().finalOmegaZ())).append(',')
                    .append(formatCsv(result.validation().maxOmegaXz())).append(',')
                    .append(formatCsv(result.validation().rotorMin())).append(',')
                    .append(formatCsv(result.validation().rotorMean())).append(',')
                    .append(formatCsv(result.validation().rotorMax())).append(',')
                    .append(result.validation().samples()).append(',')
                    .append(result.iterations()).append(',')
                    .append(formatCsv(result.jacobianXX())).append(',')
                    .append(formatCsv(result.jacobianXR())).append(',')
                    .append(formatCsv(result.jacobianZX())).append(',')
                    .append(formatCsv(result.jacobianZR())).append(',')
                    .append(formatCsv(result.jacobianDet())).append(',')
                    .append(formatCsv(result.conditionNumber())).append(',')
                    .append(result.solved()).append(',')
                    .append(result.measurementSuccessful()).append(',')
                    .append(escapeCsv(result.message())).append('\n');
        }
        return csv.toString();
    }

    /**
     * One row per captured sample, repeating the batch config on each row so rows can be read on
     * their own.
     */
    private static String buildResponseCsv(
            HelicopterWindTunnelTrimSample.TrimConfig config,
            double yawDamping,
            List<ResponseSample> samples
    ) {
        StringBuilder csv = new StringBuilder();
        csv.append("case,sample,time_s,vx_local,vy_local,vz_local,collective_deg,motor_p,lift,drag,legacy,yaw_damping,")
                .append("pitch_input_deg,roll_input_deg,omega_x,omega_y,omega_z,rotor_speed\n");
        for (ResponseSample sample : samples) {
            csv.append(escapeCsv(sample.caseName())).append(',')
                    .append(sample.sample()).append(',')
                    .append(formatCsv(sample.timeSeconds())).append(',')
                    .append(formatCsv(sample.vxLocal())).append(',')
                    .append(formatCsv(sample.vyLocal())).append(',')
                    .append(formatCsv(sample.vzLocal())).append(',')
                    .append(formatCsv(sample.collectiveDegrees())).append(',')
                    .append(formatCsv(config.motorOmegaP())).append(',')
                    .append(formatCsv(config.lift())).append(',')
                    .append(formatCsv(config.drag())).append(',')
                    .append(config.legacyAerodynamics()).append(',')
                    .append(formatCsv(yawDamping)).append(',')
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
     * The "all" row comes first, followed by bucket rows in the order their keys first appear;
     * each result falls into exactly four buckets.
     */
    private static String buildFitReportCsv(List<ForwardTrimResult> results) {
        StringBuilder csv = new StringBuilder();
        csv.append("bucket,cases,measured,solved,avg_loss,rms_loss,max_loss,max_abs_pitch_deg,max_abs_roll_deg,min_rotor_mean,max_rotor_mean\n");
        appendReportRow(csv, "all", results);

        // For example a case with collective 10, vz 60, vy −10 and vx −40 lands in "clc=10p000",
        // "vz_band=mid", "vy_band=down" and "abs_vx_band=high".
        LinkedHashMap<String, List<ForwardTrimResult>> buckets = new LinkedHashMap<>();
        for (ForwardTrimResult result : results) {
            addBucket(buckets, "clc=" + fmt(result.caseSpec().collectiveDegrees()), result);
            addBucket(buckets, "vz_band=" + speedBand(result.caseSpec().vzLocal()), result);
            addBucket(buckets, "vy_band=" + verticalBand(result.caseSpec().vyLocal()), result);
            addBucket(buckets, "abs_vx_band=" + lateralBand(Math.abs(result.caseSpec().vxLocal())), result);
        }

        for (Map.Entry<String, List<ForwardTrimResult>> entry : buckets.entrySet()) {
            appendReportRow(csv, entry.getKey(), entry.getValue());
        }
        return csv.toString();
    }

    private static void addBucket(
            LinkedHashMap<String, List<ForwardTrimResult>> buckets,
            String key,
            ForwardTrimResult result
    ) {
        buckets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(result);
    }

    /**
     * Writes one report row. Non-finite losses count as zero but still count toward the size, so
     * failed cases pull the average loss down; the size is at least 1 to avoid dividing by zero.
     */
    private static void appendReportRow(StringBuilder csv, String bucket, List<ForwardTrimResult> results) {
        int measured = 0;
        int solved = 0;
        double lossSum = 0.0;
        double lossSq = 0.0;
        double maxLoss = 0.0;
        double maxPitch = 0.0;
        double maxRoll = 0.0;
        double minRotorMean = Double.POSITIVE_INFINITY;
        double maxRotorMean = Double.NEGATIVE_INFINITY;
        for (ForwardTrimResult result : results) {
            if (result.measurementSuccessful()) {
                measured++;
            }
            if (result.solved()) {
                solved++;
            }
            double loss = finiteOrZero(result.validation().loss());
            lossSum += loss;
            lossSq += loss * loss;
            maxLoss = Math.max(maxLoss, loss);
            maxPitch = Math.max(maxPitch, finiteAbs(result.pitchTrimDegrees()));
            maxRoll = Math.max(maxRoll, finiteAbs(result.rollTrimDegrees()));
            // If no case in the bucket has a finite rotor mean, the min and max columns print as
            // Infinity and -Infinity.
            if (Double.isFinite(result.validation().rotorMean())) {
                minRotorMean = Math.min(minRotorMean, result.validation().rotorMean());
                maxRotorMean = Math.max(maxRotorMean, result.validation().rotorMean());
            }
        }
        int size = Math.max(1, results.size());
        csv.append(escapeCsv(bucket)).append(',')
                .append(results.size()).append(',')
                .append(measured).append(',')
                .append(solved).append(',')
                .append(formatCsv(lossSum / size)).append(',')
                .append(formatCsv(Math.sqrt(lossSq / size))).append(',')
                .append(formatCsv(maxLoss)).append(',')
                .append(formatCsv(maxPitch)).append(',')
                .append(formatCsv(maxRoll)).append(',')
                .append(formatCsv(minRotorMean)).append(',')
                .append(formatCsv(maxRotorMean)).append('\n');
    }

    /**
     * Uses String.formatted, which follows the default locale, unlike the CSV writers that use
     * Locale.ROOT.
     */
    private static String formatResult(ForwardTrimResult result) {
        return "case=%s v=(%.3f,%.3f,%.3f) clc=%.3f short=(%.3f,%.3f ok=%s) trim=(%.3f,%.3f) loss %.5f->%.5f residual=(%.5f,%.5f) rms=%.5f rotor=(%.3f,%.3f,%.3f) solved=%s".formatted(
                result.caseSpec().name(),
                result.caseSpec().vxLocal(),
                result.caseSpec().vyLocal(),
                result.caseSpec().vzLocal(),
                result.caseSpec().collectiveDegrees(),
                result.shortTrim().pitchTrimDegrees(),
                result.shortTrim().rollTrimDegrees(),
                result.shortTrim().successful(),
                result.pitchTrimDegrees(),
                result.rollTrimDegrees(),
                result.initial().loss(),
                result.validation().loss(),
                result.validation().residualX(),
                result.validation().residualZ(),
                result.validation().lateRmsXz(),
                result.validation().rotorMin(),
                result.validation().rotorMean(),
                result.validation().rotorMax(),
                result.solved()
        );
    }

    /**
     * Non-finite losses and trims count as zero here, so failed cases never raise the reported
     * maxima.
     */
    private static String summary(List<ForwardTrimResult> results) {
        int measured = 0;
        int solved = 0;
        double maxLoss = 0.0;
        double maxPitch = 0.0;
        double maxRoll = 0.0;
        for (ForwardTrimResult result : results) {
            if (result.measurementSuccessful()) {
                measured++;
            }
            if (result.solved()) {
                solved++;
            }
            maxLoss = Math.max(maxLoss, finiteAbs(result.validation().loss()));
            maxPitch = Math.max(maxPitch, finiteAbs(result.pitchTrimDegrees()));
            maxRoll = Math.max(maxRoll, finiteAbs(result.rollTrimDegrees()));
        }
        return "forward trim summary measured=%d/%d solved=%d/%d maxLoss=%.6f maxAbsPitchDeg=%.6f maxAbsRollDeg=%.6f".formatted(
                measured,
                results.size(),
                solved,
                results.size(),
                maxLoss,
                maxPitch,
                maxRoll
        );
    }

    /**
     * Non-finite input gives the fallback; any finite value is clamped to zero or above.
     */
    private static double sanitizeNonNegative(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0, value) : fallback;
    }

    /**
     * Maps NaN and infinities to zero before taking the magnitude, so they drop out of maxima.
     */
    private static double finiteAbs(double value) {
        return Double.isFinite(value) ? Math.abs(value) : 0.0;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Bands vz, e.g. −30 is reverse, 0 is low, 40 is mid and 120 is high; every upper bound is
     * exclusive.
     */
    private static String speedBand(double value) {
        if (value < 0.0) {
            return "reverse";
        }
        if (value < 40.0) {
            return "low";
        }
        if (value < 80.0) {
            return "mid";
        }
        return "high";
    }

    /**
     * Bands vy, e.g. −10 is down, 0 and 10 are level_low_up, 20 is up_mid, and 40 and 60 are
     * up_high.
     */
    private static String verticalBand(double value) {
        if (value < 0.0) {
            return "down";
        }
        if (value < 20.0) {
            return "level_low_up";
        }
        if (value < 40.0) {
            return "up_mid";
        }
        return "up_high";
    }

    /**
     * Takes |vx|, e.g. 0 is zero, 20 is low (20 is included) and 40 is high.
     */
    private static String lateralBand(double absValue) {
        if (absValue < 1.0e-9) {
            return "zero";
        }
        if (absValue <= 20.0) {
            return "low";
        }
        return "high";
    }

    /**
     * Nine decimals under Locale.ROOT keep '.' as the separator; non-finite values print as NaN or
     * Infinity.
     */
    private static String formatCsv(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.9f", value) : Double.toString(value);
    }

    /**
     * Always wraps the value in quotes and doubles any inner quotes; null gives an empty, unquoted
     * field.
     */
    private static String escapeCsv(String value) {
        if (value == null) {
            return "";
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Every character outside letters, digits, '_', '.' and '-' becomes '_', so the label is
     * usable as part of a directory name.
     */
    private static String sanitize(String value) {
        return value == null ? "forward_trim" : value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Three decimals with '.' replaced by 'p', e.g. −12.5 gives "-12p500"; this text is used both
     * in names and in duplicate keys.
     */
    private static String fmt(double value) {
        return Double.isFinite(value)
                ? String.format(Locale.ROOT, "%.3f", value).replace('.', 'p')
                : "nan";
    }

    /**
     * Builds an inclusive arithmetic sequence. The step is turned to point towards end, so 0 to 10
     * with step −4 gives 0, 4, 8. Equal bounds give one value.
     */
    private static List<Double> sequence(double start, double end, double rawStep) {
        if (!Double.isFinite(start) || !Double.isFinite(end) || !Double.isFinite(rawStep) || rawStep == 0.0) {
            return List.of();
        }

        double direction = Math.signum(end - start);
        if (direction == 0.0) {
            return List.of(snap(start));
        }
        // The step is turned to point from start towards end.
        double step = Math.signum(rawStep) == direction ? rawStep : Math.abs(rawStep) * direction;
        List<Double> values = new ArrayList<>();
        // The tolerance lets float drift still include the end, e.g. 0 to 0.3 step 0.1 reaches
        // 0.30000000000000004, which passes and snaps to 0.3.
        double tolerance = Math.abs(step) * 1.0e-6;
        double value = start;
        while (direction > 0.0 ? value <= end + tolerance : value >= end - tolerance) {
            values.add(snap(value));
            // Going past MAX_VOLUME_CASES values returns an empty list instead of a truncated one.
            if (values.size() > MAX_VOLUME_CASES) {
                return List.of();
            }
            value += step;
        }
        return values;
    }

    /**
     * Rounds to nine decimals so that accumulated step drift does not leak into case values or
     * keys.
     */
    private static double snap(double value) {
        return Math.rint(value * 1_000_000_000.0) / 1_000_000_000.0;
    }

    /**
     * One point to test: local velocity components and collective in degrees, with a name built
     * from their fmt text.
     */
    private record CaseSpec(
            String name,
            double vxLocal,
            double vyLocal,
            double vzLocal,
            double collectiveDegrees
    ) {
    }

    /**
     * Flattened outcome of one case; the Jacobian is stored as plain numbers, NaN when none was
     * computed.
     */
    private record ForwardTrimResult(
            CaseSpec caseSpec,
            HelicopterWindTunnelTrimSample.TrimResult shortTrim,
            double pitchTrimDegrees,
            double rollTrimDegrees,
            Measurement initial,
            Measurement validation,
            int iterations,
            double jacobianXX,
            double jacobianXR,
            double jacobianZX,
            double jacobianZR,
            double jacobianDet,
            double conditionNumber,
            boolean solved,
            boolean measurementSuccessful,
            String message
    ) {
        /**
         * Unpacks a possibly null Jacobian into NaN fields and replaces a null message with empty
         * text.
         */
        static ForwardTrimResult of(
                CaseSpec caseSpec,
                HelicopterWindTunnelTrimSample.TrimResult shortTrim,
                double pitchTrimDegrees,
                double rollTrimDegrees,
                Measurement initial,
                Measurement validation,
                Jacobian jacobian,
                int iterations,
                boolean solved,
                boolean measurementSuccessful,
                String message
        ) {
            return new ForwardTrimResult(
                    caseSpec,
                    shortTrim,
                    pitchTrimDegrees,
                    rollTrimDegrees,
                    initial,
                    validation,
                    iterations,
                    jacobian == null ? Double.NaN : jacobian.xx(),
                    jacobian == null ? Double.NaN : jacobian.xr(),
                    jacobian == null ? Double.NaN : jacobian.zx(),
                    jacobian == null ? Double.NaN : jacobian.zr(),
                    jacobian == null ? Double.NaN : jacobian.det(),
                    jacobian == null ? Double.NaN : jacobian.conditionNumber(),
                    solved,
                    measurementSuccessful,
                    message == null ? "" : message
            );
        }

        /**
         * Uses the same failed Measurement for both initial and validation, with zero iterations
         * and neither measured nor solved.
         */
        static ForwardTrimResult failed(
                CaseSpec caseSpec,
                HelicopterWindTunnelTrimSample.TrimResult shortTrim,
                double pitchTrimDegrees,
                double rollTrimDegrees,
                String message
        ) {
            Measurement failed = Measurement.failed(message);
            return of(
                    caseSpec,
                    shortTrim,
                    pitchTrimDegrees,
                    rollTrimDegrees,
                    failed,
                    failed,
                    null,
                    0,
                    false,
                    false,
                    message
            );
        }

        /**
         * Comes from the validation measurement only, so it is empty for failed cases.
         */
        List<ResponseSample> responseSamples() {
            return validation.responseSamples();
        }
    }

    /**
     * residualX and residualZ are the late-window means of omegaX and omegaZ, which the solver
     * drives towards zero.
     */
    private record Measurement(
            double residualX,
            double residualZ,
            double lateSlopeX,
            double lateSlopeZ,
            double lateRmsXz,
            double finalOmegaX,
            double finalOmegaZ,
            double maxOmegaXz,
            double rotorMin,
            double rotorMean,
            double rotorMax,
            int samples,
            boolean successful,
            String message,
            List<ResponseSample> responseSamples
    ) {
        /**
         * All NaN, so loss and residualNorm are NaN too and every loss comparison against it is
         * false.
         */
        static Measurement failed(String message) {
            return new Measurement(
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
                    0,
                    false,
                    message,
                    List.of()
            );
        }

        double residualNorm() {
            return Math.hypot(residualX, residualZ);
        }

        // Mean residual combined with a quarter-weighted late RMS oscillation.
        double loss() {
            // For example a residual of (0.03, 0.04) has a norm of 0.05, and a late RMS of 0.48
            // adds 0.12, so the loss is hypot(0.05, 0.12) = 0.13.
            return Math.hypot(residualNorm(), lateRmsXz * 0.25);
        }
    }

    /**
     * One trace callback's state, carrying the case inputs so each response CSV row stands on its
     * own.
     */
    private record ResponseSample(
            String caseName,
            int sample,
            double timeSeconds,
            double vxLocal,
            double vyLocal,
            double vzLocal,
            double collectiveDegrees,
            double pitchInputDegrees,
            double rollInputDegrees,
            double omegaX,
            double omegaY,
            double omegaZ,
            double rotorSpeed
    ) {
    }

    /**
     * Rows are the residual axes (x, z) and columns the inputs (pitch, roll).
     */
    private record Jacobian(
            double xx,
            double xr,
            double zx,
            double zr,
            double det,
            double conditionNumber,
            boolean successful,
            String message
    ) {
        /**
         * The condition number is ‖J‖F·‖J⁻¹‖F, and for 2×2 it reduces to ‖J‖F²/|det|. For example
         * xx = zr = 0.1 and xr = zx = 0 give 0.02/0.01 = 2. A determinant near zero gives
         * infinity.
         */
        static Jacobian of(double xx, double xr, double zx, double zr) {
            double det = xx * zr - xr * zx;
            double norm = Math.sqrt(xx * xx + xr * xr + zx * zx + zr * zr);
            double inverseNorm = Math.abs(det) <= 1.0e-12
                    ? Double.POSITIVE_INFINITY
                    : Math.sqrt(zr * zr + xr * xr + zx * zx + xx * xx) / Math.abs(det);
            return new Jacobian(xx, xr, zx, zr, det, norm * inverseNorm, true, "");
        }

        /**
         * A zero determinant with successful false; solveCase stops on the flag before solve is
         * reached.
         */
        static Jacobian failed(String message) {
            return new Jacobian(0.0, 0.0, 0.0, 0.0, 0.0, Double.NaN, false, message);
        }
    }

    /**
     * Clamped step plus the raw Newton components and a success flag.
     */
    private record Step(
            double pitch,
            double roll,
            double rawPitch,
            double rawRoll,
            boolean successful,
            String message
    ) {
        static Step failed(String message) {
            return new Step(0.0, 0.0, 0.0, 0.0, false, message);
        }
    }

    private record Mean(double x, double z) {
    }

    /**
     * Selects the directory prefix, the file names and whether the fit report is written.
     */
    private enum ArtifactKind {
        FORWARD_TRIM,
        TRIM_VOLUME
    }

    private record Slope(double x, double z) {
    }

    /**
     * On success csvPath holds the combined text of all written paths, not only one file.
     */
    private record Artifact(boolean successful, String csvPath, String message) {
    }
}
