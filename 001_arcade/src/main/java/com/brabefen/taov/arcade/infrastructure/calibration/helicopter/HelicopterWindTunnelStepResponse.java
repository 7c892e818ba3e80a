/*
 * Runs a simulated rotor-rig calibration over four fuselage mass variants and returns its log
 * lines plus paths to written result files. For each case, tunePhase measures two per-degree basis
 * responses through pairedResponse and measureAcceleration, then sweeps the cyclic phase to find
 * the least cross-axis coupling. measureStep then applies twelve pitch and roll cyclic steps at
 * that phase and collects tick samples, per-substep traces and body poses through a trace sink.
 * run folds every outcome into one success flag, adds comparison and linearity summaries, and
 * writes a trace CSV, an SVG plot, a pose CSV and an HTML pose viewer. Each measurement uses a
 * fresh RotorRigSession that try-with-resources closes, and failures come back as result values
 * rather than exceptions.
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

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class HelicopterWindTunnelStepResponse {
    /**
     * Zero velocity passed to every cyclic aero spec built in this class, so warmup-settle, basis
     * and step runs all share the same inflow.
     */
    private static final Vector3d HOVER_FAKE_VELOCITY = new Vector3d(0.0, 0.0, 0.0);
    /**
     * Collective used by both the baseline and the step specs, so only the cyclic terms change
     * when a step is applied.
     */
    private static final double COLLECTIVE_DEGREES = 3.0;
    /**
     * Size of the +/- cyclic inputs used for the phase basis; pairedResponse divides by twice this
     * value, which makes the basis a response per degree.
     */
    private static final double PHASE_TUNE_AMPLITUDE_DEGREES = 1.5;
    /**
     * Each value yields four inputs (pitch +/-, roll +/-), giving twelve step inputs in all.
     */
    private static final double[] CYCLIC_STEP_DEGREES = {1.5, 3.0, 6.0};
    /**
     * Only written into the setup log line; measurements use each case's tuned phase instead.
     */
    private static final double REFERENCE_PHASE_DEGREES = 170.0;
    /**
     * Multiplies both the fuselage mass and its whole inertia tensor in the heavy case.
     */
    private static final double HEAVY_FUSELAGE_SCALE = 10.0;
    /**
     * Ticks run with aero disabled before any aero spec is applied.
     */
    private static final int WARMUP_TICKS = 12;
    /**
     * Ticks run with zero cyclic at the test phase so the rig reaches a steady baseline before the
     * input changes.
     */
    private static final int AERO_SETTLE_TICKS = 6;
    /**
     * Length of each acceleration measurement in the phase basis; the average acceleration is
     * taken over this whole window.
     */
    private static final int PHASE_MEASURE_TICKS = 12;
    /**
     * Length of each step measurement; it must cover the largest SAMPLE_TICKS value, because ticks
     * beyond it are never run.
     */
    private static final int MAX_STEP_MEASURE_TICKS = 16;
    /**
     * Measure ticks, counted from 1, at which a StepSample is recorded; the log-spaced values show
     * the early transient and the later trend.
     */
    private static final int[] SAMPLE_TICKS = {1, 2, 4, 8, 16};

    /**
     * Static-only holder; never instantiated.
     */
    private HelicopterWindTunnelStepResponse() {
    }

    /**
     * Runs every case and input in sequence on the given level and returns the overall result. The
     * flag is true only if every phase fit, every step and the artifact write succeeded; the
     * message says which. The sample list is the full text log.
     */
    public static WindTunnelSmokeResult run(ServerLevel level, Vec3 center) {
        RotorRigSpec defaultSpec = RotorRigSpec.smokeDefault();
        // Order matters: formatComparisons treats the first case as the reference and compares
        // every later case against it input by input.
        List<CaseSpec> cases = List.of(
                new CaseSpec("full_tensor_current", defaultSpec),
                new CaseSpec("diag_only_current", diagonalOnlyFuselage(defaultSpec)),
                new CaseSpec("spherical_fuselage_mean", sphericalFuselage(defaultSpec)),
                new CaseSpec("heavy_full_tensor_x10", heavyFuselage(defaultSpec, HEAVY_FUSELAGE_SCALE))
        );
        // One input list shared by all cases, so result lists line up by index across cases.
        List<InputSpec> inputs = inputSpecs();
        // Accumulates the human-readable log lines returned in the result.
        List<String> samples = new ArrayList<>();
        // lift, drag and legacy are the RotorAeroSpec defaults used by every cyclic spec built here.
        samples.add(
                "setup retunePhase=true referencePhase=%.3f collective=%.3f tuneAmp=%.3f steps=%s warmupTicks=%d aeroSettleTicks=%d phaseMeasureTicks=%d stepSampleTicks=%s targetRotorSpeed=%.3f heavyFuselageScale=%.3f lift=%.1f drag=%.1f legacy=%s".formatted(
                        REFERENCE_PHASE_DEGREES,
                        COLLECTIVE_DEGREES,
                        PHASE_TUNE_AMPLITUDE_DEGREES,
                        stepList(),
                        WARMUP_TICKS,
                        AERO_SETTLE_TICKS,
                        PHASE_MEASURE_TICKS,
                        sampleTickList(),
                        defaultSpec.targetRotorSpeed(),
                        HEAVY_FUSELAGE_SCALE,
                        RotorAeroSpec.DEFAULT_LIFT,
                        RotorAeroSpec.DEFAULT_DRAG,
                        RotorAeroSpec.DEFAULT_LEGACY_AERODYNAMICS
                )
        );
        // Cleared by any failed phase fit, step or artifact write; the loops keep going after a
        // failure, so later cases are still measured.
        boolean successful = true;
        List<CaseResults> caseResults = new ArrayList<>();
        for (CaseSpec caseSpec : cases) {
            // Logs the tensors actually used for this case, so the diagonal, spherical and heavy
            // variants can be checked against the default.
            samples.add("case=%s fuselageI=%s bladeI=%s".formatted(
                    caseSpec.name(),
                    formatMatrix(caseSpec.spec().fuselageInertiaTensor()),
                    formatMatrix(caseSpec.spec().bladeInertiaTensor())
            ));
            // The phase is tuned per case, so each case's steps run at the phase that decouples
            // its own inertia.
            PhaseFit phaseFit = tunePhase(level, center, caseSpec.spec());
            // On a failed fit the case is still recorded, with an empty result list; comparisons
            // and linearity then find no successful results for it, and the artifacts contain
            // nothing for it.
            if (!phaseFit.successful()) {
                successful = false;
                samples.add("case=%s phaseTune failed=%s".formatted(caseSpec.name(), phaseFit.message()));
                caseResults.add(new CaseResults(caseSpec.name(), phaseFit, List.of()));
                continue;
            }
            samples.add(formatPhaseFit(caseSpec.name(), phaseFit));
            List<StepResult> results = new ArrayList<>();
            for (InputSpec input : inputs) {
                // Every step for this case reuses the phase found above.
                StepResult result = measureStep(level, center, caseSpec.spec(), phaseFit.phaseDegrees(), input);
                results.add(result);
                // A failed step clears the flag but its result is still kept, logged and excluded
                // later by the formatters and artifact builders.
                successful &= result.successful();
                samples.add(formatResult(caseSpec.name(), result));
            }
            caseResults.add(new CaseResults(caseSpec.name(), phaseFit, results));
        }
        // Summaries are built after all cases finish because they compare results across cases and
        // across step sizes.
        samples.addAll(formatComparisons(caseResults));
        samples.addAll(formatLinearity(caseResults));
        // Files are written even when some steps failed; failed steps simply contribute no rows,
        // frames or panels.
        WindTunnelArtifacts artifacts = writeArtifacts(level, caseResults);
        successful &= artifacts.successful();
        // The log records the absolute file paths, or the exception text if writing failed.
        samples.add(artifacts.successful()
                ? "artifacts csv=%s svg=%s poseCsv=%s poseHtml=%s".formatted(
                artifacts.csvPath(),
                artifacts.svgPath(),
                artifacts.poseCsvPath(),
                artifacts.poseHtmlPath()
        )
                : "artifacts failed=%s".formatted(artifacts.message()));
        // Fixed message; the per-case details live in the sample lines.
        String message = successful
                ? "retuned step response completed; compare inertia cases"
                : "retuned step response failed";
        // List.copyOf hands out an unmodifiable snapshot of the log.
        return new WindTunnelSmokeResult(successful, message, List.copyOf(samples));
    }

    /**
     * Builds two basis responses at phase 0, one from a pitch-only input and one from a roll-only
     * input, each as a per-degree (x, z) angular acceleration. The phase sweep then rebuilds the
     * response at each phase from these two, so the sweep itself needs no further simulation.
     */
    private static PhaseFit tunePhase(ServerLevel level, Vec3 center, RotorRigSpec spec) {
        Response pitchCosBasis = pairedResponse(level, center, spec, PHASE_TUNE_AMPLITUDE_DEGREES, 0.0, 0.0, PHASE_MEASURE_TICKS);
        Response rollSinBasis = pairedResponse(level, center, spec, 0.0, PHASE_TUNE_AMPLITUDE_DEGREES, 0.0, PHASE_MEASURE_TICKS);
        // Both bases are needed for the rotation in candidate; if either fails, the messages of
        // both are kept for the log.
        if (!pitchCosBasis.successful() || !rollSinBasis.successful()) {
            return PhaseFit.failed("pitchCos=" + pitchCosBasis.message() + " rollSin=" + rollSinBasis.message());
        }
        // Sweep whole degrees and keep the phase with the least cross-axis coupling.
        Candidate best = null;
        // One-degree resolution over a full turn; each candidate is compared with isBetter, so
        // equal scores fall to the tie-breakers rather than to loop order.
        for (int phase = 0; phase < 360; phase++) {
            Candidate candidate = candidate(phase, pitchCosBasis, rollSinBasis);
            if (isBetter(candidate, best)) {
                best = candidate;
            }
        }
        // best is non-null here because the first iteration always replaces null.
        return new PhaseFit(best, pitchCosBasis, rollSinBasis, true, "");
    }

    /**
     * Orders candidates: a lower coupling score wins, then a larger on-axis magnitude, then a
     * larger signed on-axis sum. The 1e-12 tolerance keeps rounding noise from deciding between
     * candidates that are mathematically equal, letting the next criterion decide instead.
     */
    private static boolean isBetter(Candidate candidate, Candidate best) {
        // The first candidate of the sweep is always accepted.
        if (best == null) {
            return true;
        }
        double eps = 1.0e-12;
        if (candidate.score() < best.score() - eps) {
            return true;
        }
        if (candidate.score() > best.score() + eps) {
            return false;
        }
        if (candidate.diagonalStrength() > best.diagonalStrength() + eps) {
            return true;
        }
        if (candidate.diagonalStrength() < best.diagonalStrength() - eps) {
            return false;
        }
        // Strict comparison keeps the earlier, lower phase when everything ties exactly.
        return candidate.signedDiagonalStrength() > best.signedDiagonalStrength();
    }

    /**
     * Builds inputs in the order pitch+, pitch-, roll+, roll- for each step size from smallest to
     * largest; names use the unsigned token, for example pitch-1p5deg for a -1.5 degree pitch
     * input.
     */
    private static List<InputSpec> inputSpecs() {
        List<InputSpec> inputs = new ArrayList<>();
        for (double step : CYCLIC_STEP_DEGREES) {
            inputs.add(new InputSpec("pitch+" + stepToken(step), step, 0.0, Axis.PITCH));
            inputs.add(new InputSpec("pitch-" + stepToken(step), -step, 0.0, Axis.PITCH));
            inputs.add(new InputSpec("roll+" + stepToken(step), 0.0, step, Axis.ROLL));
            inputs.add(new InputSpec("roll-" + stepToken(step), 0.0, -step, Axis.ROLL));
        }
        // Immutable, since the same list is iterated for every case.
        return List.copyOf(inputs);
    }

    /**
     * Treats the response as linear in the cyclic input, so applying the input at phase θ mixes
     * the two phase-0 bases by cos θ and sin θ: pitch response = cos·P − sin·R and roll response =
     * cos·R + sin·P. Worked example at θ = 0 with P = (1, 0.2) and R = (0.1, 1): pitch off-axis
     * fraction 0.2/1.0198 ≈ 0.196, roll off-axis fraction 0.1/1.005 ≈ 0.0995, so score ≈ 0.296.
     */
    private static Candidate candidate(double phaseDegrees, Response pitchCosBasis, Response rollSinBasis) {
        // Wrapping keeps the stored phase in [0, 360); for the sweep's whole degrees 0..359 it has
        // no effect.
        double radians = Math.toRadians(wrapDegrees(phaseDegrees));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double pitchX = pitchCosBasis.x() * cos - rollSinBasis.x() * sin;
        double pitchZ = pitchCosBasis.z() * cos - rollSinBasis.z() * sin;
        double rollX = rollSinBasis.x() * cos + pitchCosBasis.x() * sin;
        double rollZ = rollSinBasis.z() * cos + pitchCosBasis.z() * sin;
        double pitchNorm = Math.hypot(pitchX, pitchZ);
        double rollNorm = Math.hypot(rollX, rollZ);
        // Each term is the fraction of a response lying on the wrong axis, so 0 means fully
        // decoupled and each term is at most 1; a vanishing response norm makes safeRatio return
        // 1e6, pushing such phases out of contention.
        double score = safeRatio(Math.abs(pitchZ), pitchNorm) + safeRatio(Math.abs(rollX), rollNorm);
        // Used only as a tie-breaker, favouring phases with stronger on-axis response.
        double diagonalStrength = Math.abs(pitchX) + Math.abs(rollZ);
        // At θ + 180 all four components flip sign, giving the same score and magnitude; this
        // signed sum then picks the phase whose on-axis responses are positive.
        double signedDiagonalStrength = pitchX + rollZ;
        return new Candidate(
                wrapDegrees(phaseDegrees),
                score,
                diagonalStrength,
                signedDiagonalStrength,
                pitchX,
                pitchZ,
                rollX,
                rollZ
        );
    }

    /**
     * Measures one step input at the tuned phase. The session runs warmup and baseline settle,
     * captures the starting angular velocity, installs a per-substep trace sink, switches to the
     * step spec, then ticks MAX_STEP_MEASURE_TICKS times, recording StepSamples on the listed
     * ticks. The returned result carries all three sample lists, or a failure message naming the
     * stage that went invalid.
     */
    private static StepResult measureStep(
            ServerLevel level,
            Vec3 center,
            RotorRigSpec baseSpec,
            double phaseDegrees,
            InputSpec input
    ) {
        // The session is sized for the exact warmup + settle + measure tick count (12 + 6 + 16 =
        // 34) and starts with aero off.
        RotorRigSpec spec = baseSpec
                .withTicks(WARMUP_TICKS + AERO_SETTLE_TICKS + MAX_STEP_MEASURE_TICKS)
                .withAeroSpec(RotorAeroSpec.disabled());
        // try-with-resources closes the session on every return, including the early failure
        // returns and the exception path.
        try (RotorRigSession session = RotorRigSession.create(level, new Vector3d(center.x, center.y, center.z), spec)) {
            // Any tick that leaves the session invalid ends the measurement at once with the
            // session's reason.
            for (int tick = 0; tick < WARMUP_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return StepResult.failed(phaseDegrees, input, "invalid during warmup: " + session.invalidReason());
                }
            }
            // Baseline uses the same collective and phase as the step but zero cyclic, so the
            // later change isolates the cyclic input.
            session.setAeroSpec(baselineAero(phaseDegrees));
            for (int tick = 0; tick < AERO_SETTLE_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return StepResult.failed(phaseDegrees, input, "invalid during aero settle: " + session.invalidReason());
                }
            }
            // Reference angular velocity; every later delta is measured against this post-settle
            // state.
            Vector3d startOmega = session.fuselageOmegaLocal();
            // Substep count and time at the start give the zero point for the relative substep and
            // time columns.
            int startSubsteps = session.physicsSubsteps();
            double startTime = session.physicsTime();
            List<TraceSample> traceSamples = new ArrayList<>();
            List<PoseSample> poseSamples = new ArrayList<>();
            // One-element array so the lambda, which may only capture effectively final locals,
            // can replace the previous snapshot each substep.
            var previousAngularMomentum = new RotorRigSession.AngularMomentumSnapshot[]{
                    session.angularMomentumSnapshot()
            };
            // Frame 0 of the pose trace, taken before any step substep, with a time step of 0.
            poseSamples.add(poseSample(session, 0.0, startSubsteps, startTime));
            // Record every physics substep, including the angular momentum balance against external torques.
            session.setSubstepTraceSink((traceSession, timeStep) -> {
                Vector3d omega = traceSession.fuselageOmegaLocal();
                // Delta since the reference state, which is the quantity split into primary and
                // cross for the plot.
                Vector3d deltaOmega1 = new Vector3d(omega).sub(startOmega);
                Vector3d aeroForce = traceSession.lastAeroForceWorld();
                Vector3d aeroTorqueBlade = traceSession.lastAeroTorqueWorld();
                Vector3d aeroTorqueFuselage = traceSession.lastAeroTorqueAboutFuselageWorld();
                Vector3d aeroTorqueRig = traceSession.lastAeroTorqueAboutRigWorld();
                Vector3d motorTorque = traceSession.lastMotorTorqueWorld();
                // Snapshot after this substep; it is differenced against the snapshot from the
                // previous call.
                var angularMomentum = traceSession.angularMomentumSnapshot();
                var previous = previousAngularMomentum[0];
                // Backward finite difference over one substep; each rate is the change in angular
                // momentum divided by this substep's time step.
                Vector3d fuselageDldt = new Vector3d(angularMomentum.fuselage()).sub(previous.fuselage()).div(timeStep);
                Vector3d bladeDldt = new Vector3d(angularMomentum.blade()).sub(previous.blade()).div(timeStep);
                Vector3d totalDldt = new Vector3d(angularMomentum.total()).sub(previous.total()).div(timeStep);
                // External torque on the whole rig: aero torque about the rig plus motor torque.
                Vector3d totalExternalTorque = new Vector3d(aeroTorqueRig).add(motorTorque);
                // dL/dt minus external torque; values near zero mean the total angular momentum
                // change matches the applied torques.
                Vector3d totalResidual = new Vector3d(totalDldt).sub(totalExternalTorque);
                // Updated only after all differences use the old value, so the next substep
                // differences against this one.
                previousAngularMomentum[0] = angularMomentum;
                // Splits the delta by the input's axis: for pitch inputs x is primary and z is
                // cross, for roll the reverse.
                double primary = input.axis().primary(deltaOmega1);
                double cross = input.axis().cross(deltaOmega1);
                poseSamples.add(poseSample(traceSession, timeStep, startSubsteps, startTime));
                // Argument order must match the TraceSample component order, which buildCsv writes
                // in the same order as its header.
                traceSamples.add(new TraceSample(
                        traceSession.physicsSubsteps() - startSubsteps,
                        traceSession.physicsSubsteps(),
                        traceSession.physicsTime() - startTime,
                        traceSession.physicsTime(),
                        timeStep,
                        omega.x,
                        omega.y,
                        omega.z,
                        deltaOmega1.x,
                        deltaOmega1.y,
                        deltaOmega1.z,
                        primary,
                        cross,
                        safeRatio(Math.abs(cross), Math.abs(primary)),
                        traceSession.rotorSpeed(),
                        aeroForce.x,
                        aeroForce.y,
                        aeroForce.z,
                        aeroTorqueBlade.x,
                        aeroTorqueBlade.y,
                        aeroTorqueBlade.z,
                        aeroTorqueFuselage.x,
                        aeroTorqueFuselage.y,
                        aeroTorqueFuselage.z,
                        aeroTorqueRig.x,
                        aeroTorqueRig.y,
                        aeroTorqueRig.z,
                        motorTorque.x,
                        motorTorque.y,
                        motorTorque.z,
                        angularMomentum.fuselage().x,
                        angularMomentum.fuselage().y,
                        angularMomentum.fuselage().z,
                        angularMomentum.blade().x,
                        angularMomentum.blade().y,
                        angularMomentum.blade().z,
                        angularMomentum.total().x,
                        angularMomentum.total().y,
                        angularMomentum.total().z,
                        fuselageDldt.x,
                        fuselageDldt.y,
                        fuselageDldt.z,
                        bladeDldt.x,
                        bladeDldt.y,
                        bladeDldt.z,
                        totalDldt.x,
                        totalDldt.y,
                        totalDldt.z,
                        totalResidual.x,
                        totalResidual.y,
                        totalResidual.z,
                        traceSession.lastAeroApplications()
                ));
            });
            // The step itself: same collective and tuned phase, with this input's cyclic pitch or
            // roll.
            session.setAeroSpec(RotorAeroSpec.cyclic(HOVER_FAKE_VELOCITY, COLLECTIVE_DEGREES, input.pitchDegrees(), input.rollDegrees(), phaseDegrees));
            List<StepSample> samples = new ArrayList<>();
            // Measure ticks are counted from 1 so they match SAMPLE_TICKS directly.
            for (int measureTick = 1; measureTick <= MAX_STEP_MEASURE_TICKS; measureTick++) {
                session.tick();
                if (session.isInvalid()) {
                    return StepResult.failed(phaseDegrees, input, "invalid during measure: " + session.invalidReason());
                }
                if (isSampleTick(measureTick)) {
                    // The difference is written into a new vector, leaving startOmega unchanged
                    // for later samples.
                    Vector3d deltaOmega = session.fuselageOmegaLocal().sub(startOmega, new Vector3d());
                    samples.add(new StepSample(
                            measureTick,
                            deltaOmega.x,
                            deltaOmega.z,
                            input.axis().primary(deltaOmega),
                            input.axis().cross(deltaOmega),
                            safeRatio(Math.abs(input.axis().cross(deltaOmega)), Math.abs(input.axis().primary(deltaOmega)))
                    ));
                }
            }
            // Rotor speed is read at the end of the measure window.
            return new StepResult(phaseDegrees, input, samples, traceSamples, poseSamples, session.rotorSpeed(), true, "");
        } catch (RuntimeException exception) {
            return StepResult.failed(phaseDegrees, input, exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Captures both bodies' position, orientation quaternion (x, y, z, w) and half extents, with
     * substep and time both relative to the measurement start and absolute. The time step is
     * passed in because the session snapshot does not carry it.
     */
    private static PoseSample poseSample(RotorRigSession session, double timeStep, int startSubsteps, double startTime) {
        RotorRigSession.BodyPoseSnapshot pose = session.bodyPoseSnapshot();
        return new PoseSample(
                session.physicsSubsteps() - startSubsteps,
                session.physicsSubsteps(),
                session.physicsTime() - startTime,
                session.physicsTime(),
                timeStep,
                pose.fuselagePosition().x,
                pose.fuselagePosition().y,
                pose.fuselagePosition().z,
                pose.fuselageOrientation().x,
                pose.fuselageOrientation().y,
                pose.fuselageOrientation().z,
                pose.fuselageOrientation().w,
                pose.bladePosition().x,
                pose.bladePosition().y,
                pose.bladePosition().z,
                pose.bladeOrientation().x,
                pose.bladeOrientation().y,
                pose.bladeOrientation().z,
                pose.bladeOrientation().w,
                pose.fuselageHalfExtents().x,
                pose.fuselageHalfExtents().y,
                pose.fuselageHalfExtents().z,
                pose.bladeHalfExtents().x,
                pose.bladeHalfExtents().y,
                pose.bladeHalfExtents().z
        );
    }

    /**
     * Runs the same input with positive and negative sign, each in its own fresh session, and
     * returns their central difference per degree. Example: amplitude 1.5 with plus.x = 0.9 and
     * minus.x = -0.3 gives (0.9 + 0.3)/3 = 0.4; a shared baseline of 0.3 cancels out.
     */
    private static Response pairedResponse(
            ServerLevel level,
            Vec3 center,
            RotorRigSpec spec,
            double pitchCyclicDegrees,
            double rollCyclicDegrees,
            double phaseDegrees,
            int measureTicks
    ) {
        // Uses the larger magnitude as the amplitude; the callers here set only one of the two
        // inputs.
        double amplitude = Math.max(Math.abs(pitchCyclicDegrees), Math.abs(rollCyclicDegrees));
        // A zero amplitude would make the per-degree scale infinite, so it is rejected before any
        // simulation.
        if (amplitude <= 0.0) {
            return Response.failed("cyclic amplitude is zero");
        }
        // Each run is independent, so neither measurement inherits state from the other.
        Response plus = measureAcceleration(level, center, spec, pitchCyclicDegrees, rollCyclicDegrees, phaseDegrees, measureTicks);
        Response minus = measureAcceleration(level, center, spec, -pitchCyclicDegrees, -rollCyclicDegrees, phaseDegrees, measureTicks);
        if (!plus.successful() || !minus.successful()) {
            return Response.failed("plus=" + plus.message() + " minus=" + minus.message());
        }
        // Central difference of the +/- inputs cancels the common baseline, normalized per degree.
        double scale = 1.0 / (2.0 * amplitude);
        // Rotor speed is the mean of the two runs, for the log only.
        return new Response(
                (plus.x() - minus.x()) * scale,
                (plus.z() - minus.z()) * scale,
                (plus.rotorSpeed() + minus.rotorSpeed()) * 0.5,
                true,
                ""
        );
    }

    /**
     * Measures the average fuselage angular acceleration, in its local frame, caused by one cyclic
     * input: warmup with aero off, settle at zero cyclic, apply the input, tick measureTicks
     * times, then divide the change in angular velocity by the elapsed physics time.
     */
    private static Response measureAcceleration(
            ServerLevel level,
            Vec3 center,
            RotorRigSpec baseSpec,
            double pitchCyclicDegrees,
            double rollCyclicDegrees,
            double phaseDegrees,
            int measureTicks
    ) {
        // The tick budget is sized to the three phases, mirroring measureStep.
        RotorRigSpec spec = baseSpec
                .withTicks(WARMUP_TICKS + AERO_SETTLE_TICKS + measureTicks)
                .withAeroSpec(RotorAeroSpec.disabled());
        try (RotorRigSession session = RotorRigSession.create(level, new Vector3d(center.x, center.y, center.z), spec)) {
            for (int tick = 0; tick < WARMUP_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Response.failed("invalid during warmup: " + session.invalidReason());
                }
            }
            // Same zero-cyclic baseline as measureStep, so basis and step runs start from matching
            // states.
            session.setAeroSpec(baselineAero(phaseDegrees));
            for (int tick = 0; tick < AERO_SETTLE_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Response.failed("invalid during aero settle: " + session.invalidReason());
                }
            }
            session.setAeroSpec(RotorAeroSpec.cyclic(
                    HOVER_FAKE_VELOCITY,
                    COLLECTIVE_DEGREES,
                    pitchCyclicDegrees,
                    rollCyclicDegrees,
                    phaseDegrees
            ));
            // Taken after the input is applied but before any tick, so the whole window counts
            // toward the average.
            Vector3d startOmega = session.fuselageOmegaLocal();
            double startTime = session.physicsTime();
            for (int tick = 0; tick < measureTicks; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Response.failed("invalid during measure: " + session.invalidReason());
                }
            }
            // Uses physics time rather than tick count, so the result stays correct however many
            // substeps each tick ran.
            double duration = session.physicsTime() - startTime;
            // Guards the division below against zero, negative or non-finite elapsed time.
            if (!Double.isFinite(duration) || duration <= 0.0) {
                return Response.failed("non-positive measurement duration");
            }
            // The difference goes into a new vector, and dividing by seconds gives a mean angular
            // acceleration.
            Vector3d acceleration = session.fuselageOmegaLocal().sub(startOmega, new Vector3d()).div(duration);
            // Only x and z are kept; the phase fit and axis split use just these two components.
            return new Response(acceleration.x, acceleration.z, session.rotorSpeed(), true, "");
        } catch (RuntimeException exception) {
            return Response.failed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Rebuilds the fuselage tensor from fuselageInertiaDiagonal alone, leaving mass and blade
     * properties as in the default case.
     */
    private static RotorRigSpec diagonalOnlyFuselage(RotorRigSpec spec) {
        return spec.withMassProperties(
                spec.fuselageMass(),
                RotorRigSpec.diagonalTensor(spec.fuselageInertiaDiagonal()),
                spec.bladeMass(),
                spec.bladeInertiaTensor()
        );
    }

    /**
     * Puts the mean of the three diagonal values on all three diagonal entries; for example, a
     * diagonal (2, 4, 6) becomes (4, 4, 4).
     */
    private static RotorRigSpec sphericalFuselage(RotorRigSpec spec) {
        double fuselageMean = mean(spec.fuselageInertiaDiagonal());
        return spec.withMassProperties(
                spec.fuselageMass(),
                RotorRigSpec.diagonalTensor(new Vector3d(fuselageMean, fuselageMean, fuselageMean)),
                spec.bladeMass(),
                spec.bladeInertiaTensor()
        );
    }

    /**
     * Scales fuselage mass and every tensor entry by the same factor; the blade is unchanged.
     */
    private static RotorRigSpec heavyFuselage(RotorRigSpec spec, double scale) {
        // A non-finite or non-positive scale falls back to 1.0, which would make this case match
        // the default.
        double safeScale = Double.isFinite(scale) && scale > 0.0 ? scale : 1.0;
        return spec.withMassProperties(
                spec.fuselageMass() * safeScale,
                new Matrix3d(spec.fuselageInertiaTensor()).scale(safeScale),
                spec.bladeMass(),
                spec.bladeInertiaTensor()
        );
    }

    /**
     * Writes the four artifacts into a timestamped directory under the world save folder and
     * returns their absolute paths. Runs started within the same second resolve to the same
     * directory, and Files.writeString replaces existing files there.
     */
    private static WindTunnelArtifacts writeArtifacts(ServerLevel level, List<CaseResults> caseResults) {
        try {
            // Base directory is the taov_wind_tunnel folder at the world root.
            Path root = level.getServer().getWorldPath(LevelResource.ROOT).resolve("taov_wind_tunnel");
            String name = "helicopter_step_response_full_tensor_linearity_%s".formatted(
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            );
            Path directory = root.resolve(name);
            // createDirectories also succeeds when the directory already exists.
            Files.createDirectories(directory);
            Path csv = directory.resolve("step_response.csv").toAbsolutePath();
            Path svg = directory.resolve("step_response.svg").toAbsolutePath();
            Path poseCsv = directory.resolve("pose.csv").toAbsolutePath();
            Path poseHtml = directory.resolve("pose.html").toAbsolutePath();
            // All four files are written with UTF-8; a failure midway leaves the earlier files on
            // disk and reports the exception.
            Files.writeString(csv, buildCsv(caseResults), StandardCharsets.UTF_8);
            Files.writeString(svg, buildSvg(caseResults), StandardCharsets.UTF_8);
            Files.writeString(poseCsv, buildPoseCsv(caseResults), StandardCharsets.UTF_8);
            Files.writeString(poseHtml, buildPoseHtml(caseResults), StandardCharsets.UTF_8);
            return new WindTunnelArtifacts(true, csv.toString(), svg.toString(), poseCsv.toString(), poseHtml.toString(), "");
        } catch (IOException | RuntimeException exception) {
            return new WindTunnelArtifacts(false, "", "", "", "", exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * One row per physics substep of every successful step; failed steps, and cases whose phase
     * fit failed, contribute no rows.
     */
    private static String buildCsv(List<CaseResults> caseResults) {
        StringBuilder csv = new StringBuilder();
        // Column order must stay in step with the append chain below; each added field needs a
        // header entry in the same position.
        csv.append("case,input,axis,input_pitch_deg,input_roll_deg,input_step_deg,phase_deg,tuned_phase_deg,measure_substep,absolute_substep,measure_time_s,absolute_time_s,dt_s,omega_x,omega_y,omega_z,delta_x,delta_y,delta_z,primary,cross,cross_ratio,rotor_speed,aero_force_x,aero_force_y,aero_force_z,aero_torque_blade_x,aero_torque_blade_y,aero_torque_blade_z,aero_torque_fuselage_x,aero_torque_fuselage_y,aero_torque_fuselage_z,aero_torque_rig_x,aero_torque_rig_y,aero_torque_rig_z,motor_torque_x,motor_torque_y,motor_torque_z,fuselage_l_x,fuselage_l_y,fuselage_l_z,blade_l_x,blade_l_y,blade_l_z,total_l_x,total_l_y,total_l_z,fuselage_dldt_x,fuselage_dldt_y,fuselage_dldt_z,blade_dldt_x,blade_dldt_y,blade_dldt_z,total_dldt_x,total_dldt_y,total_dldt_z,total_residual_x,total_residual_y,total_residual_z,aero_applications\n");
        for (CaseResults caseResult : caseResults) {
            // phase_deg and tuned_phase_deg hold the same value here, since measureStep received
            // the tuned phase.
            double tunedPhase = caseResult.phaseFit().phaseDegrees();
            for (StepResult result : caseResult.results()) {
                if (!result.successful()) {
                    continue;
                }
                for (TraceSample sample : result.traceSamples()) {
                    // Numbers use formatCsv's fixed point with a dot decimal, so no field contains
                    // a comma; case and input names are written unquoted.
                    csv.append(caseResult.name()).append(',')
                            .append(result.input().name()).append(',')
                            .append(result.input().axis().name().toLowerCase(Locale.ROOT)).append(',')
                            .append(formatCsv(result.input().pitchDegrees())).append(',')
                            .append(formatCsv(result.input().rollDegrees())).append(',')
                            .append(formatCsv(result.input().stepDegrees())).append(',')
                            .append(formatCsv(result.phaseDegrees())).append(',')
                            .append(formatCsv(tunedPhase)).append(',')
                            .append(sample.measureSubstep()).append(',')
                            .append(sample.absoluteSubstep()).append(',')
                            .append(formatCsv(sample.measureTime())).append(',')
                            .append(formatCsv(sample.absoluteTime())).append(',')
                            .append(formatCsv(sample.timeStep())).append(',')
                            .append(formatCsv(sample.omegaX())).append(',')
                            .append(formatCsv(sample.omegaY())).append(',')
                            .append(formatCsv(sample.omegaZ())).append(',')
                            .append(formatCsv(sample.deltaX())).append(',')
                            .append(formatCsv(sample.deltaY())).append(',')
                            .append(formatCsv(sample.deltaZ())).append(',')
                            .append(formatCsv(sample.primary())).append(',')
                            .append(formatCsv(sample.cross())).append(',')
                            .append(formatCsv(sample.crossRatio())).append(',')
                            .append(formatCsv(sample.rotorSpeed())).append(',')
                            .append(formatCsv(sample.aeroForceX())).append(',')
                            .append(formatCsv(sample.aeroForceY())).append(',')
                            .append(formatCsv(sample.aeroForceZ())).append(',')
                            .append(formatCsv(sample.aeroTorqueBladeX())).append(',')
                            .append(formatCsv(sample.aeroTorqueBladeY())).append(',')
                            .append(formatCsv(sample.aeroTorqueBladeZ())).append(',')
                            .append(formatCsv(sample.aeroTorqueFuselageX())).append(',')
                            .append(formatCsv(sample.aeroTorqueFuselageY())).append(',')
                            .append(formatCsv(sample.aeroTorqueFuselageZ())).append(',')
                            .append(formatCsv(sample.aeroTorqueRigX())).append(',')
                            .append(formatCsv(sample.aeroTorqueRigY())).append(',')
                            .append(formatCsv(sample.aeroTorqueRigZ())).append(',')
                            .append(formatCsv(sample.motorTorqueX())).append(',')
                            .append(formatCsv(sample.motorTorqueY())).append(',')
                            .append(formatCsv(sample.motorTorqueZ())).append(',')
                            .append(formatCsv(sample.fuselageLX())).append(',')
                            .append(formatCsv(sample.fuselageLY())).append(',')
                            .append(formatCsv(sample.fuselageLZ())).append(',')
                            .append(formatCsv(sample.bladeLX())).append(',')
                            .append(formatCsv(sample.bladeLY())).append(',')
                            .append(formatCsv(sample.bladeLZ())).append(',')
                            .append(formatCsv(sample.totalLX())).append(',')
                            .append(formatCsv(sample.totalLY())).append(',')
                            .append(formatCsv(sample.totalLZ())).append(',')
                            .append(formatCsv(sample.fuselageDldtX())).append(',')
                            .append(formatCsv(sample.fuselageDldtY())).append(',')
                            .append(formatCsv(sample.fuselageDldtZ())).append(',')
                            .append(formatCsv(sample.bladeDldtX())).append(',')
                            .append(formatCsv(sample.bladeDldtY())).append(',')
                            .append(formatCsv(sample.bladeDldtZ())).append(',')
                            .append(formatCsv(sample.totalDldtX())).append(',')
                            .append(formatCsv(sample.totalDldtY())).append(',')
                            .append(formatCsv(sample.totalDldtZ())).append(',')
                            .append(formatCsv(sample.totalResidualX())).append(',')
                            .append(formatCsv(sample.totalResidualY())).append(',')
                            .append(formatCsv(sample.totalResidualZ())).append(',')
                            .append(sample.aeroApplications())
                            .append('\n');
                }
            }
        }
        return csv.toString();
    }

    /**
     * Same layout rules as buildCsv, but one row per pose frame, including frame 0 taken before
     * the first step substep.
     */
    private static String buildPoseCsv(List<CaseResults> caseResults) {
        StringBuilder csv = new StringBuilder();
        // Quaternion columns are in x, y, z, w order, matching PoseSample and the viewer's q
        // arrays.
        csv.append("case,input,phase_deg,tuned_phase_deg,measure_substep,absolute_substep,measure_time_s,absolute_time_s,dt_s,fuselage_x,fuselage_y,fuselage_z,fuselage_qx,fuselage_qy,fuselage_qz,fuselage_qw,blade_x,blade_y,blade_z,blade_qx,blade_qy,blade_qz,blade_qw,fuselage_half_x,fuselage_half_y,fuselage_half_z,blade_half_x,blade_half_y,blade_half_z\n");
        for (CaseResults caseResult : caseResults) {
            double tunedPhase = caseResult.phaseFit().phaseDegrees();
            for (StepResult result : caseResult.results()) {
                if (!result.successful()) {
                    continue;
                }
                for (PoseSample sample : result.poseSamples()) {
                    csv.append(caseResult.name()).append(',')
                            .append(result.input().name()).append(',')
                            .append(formatCsv(result.phaseDegrees())).append(',')
                            .append(formatCsv(tunedPhase)).append(',')
                            .append(sample.measureSubstep()).append(',')
                            .append(sample.absoluteSubstep()).append(',')
                            .append(formatCsv(sample.measureTime())).append(',')
                            .append(formatCsv(sample.absoluteTime())).append(',')
                            .append(formatCsv(sample.timeStep())).append(',')
                            .append(formatCsv(sample.fuselageX())).append(',')
                            .append(formatCsv(sample.fuselageY())).append(',')
                            .append(formatCsv(sample.fuselageZ())).append(',')
                            .append(formatCsv(sample.fuselageQx())).append(',')
                            .append(formatCsv(sample.fuselageQy())).append(',')
                            .append(formatCsv(sample.fuselageQz())).append(',')
                            .append(formatCsv(sample.fuselageQw())).append(',')
                            .append(formatCsv(sample.bladeX())).append(',')
                            .append(formatCsv(sample.bladeY())).append(',')
                            .append(formatCsv(sample.bladeZ())).append(',')
                            .append(formatCsv(sample.bladeQx())).append(',')
                            .append(formatCsv(sample.bladeQy())).append(',')
                            .append(formatCsv(sample.bladeQz())).append(',')
                            .append(formatCsv(sample.bladeQw())).append(',')
                            .append(formatCsv(sample.fuselageHalfX())).append(',')
                            .append(formatCsv(sample.fuselageHalfY())).append(',')
                            .append(formatCsv(sample.fuselageHalfZ())).append(',')
                            .append(formatCsv(sample.bladeHalfX())).append(',')
                            .append(formatCsv(sample.bladeHalfY())).append(',')
                            .append(formatCsv(sample.bladeHalfZ()))
                            .append('\n');
                }
            }
        }
        return csv.toString();
    }

    /**
     * Returns a standalone HTML page with the pose traces embedded as a JavaScript array literal.
     * The page's script rotates each body's half-extent box corners by its quaternion, projects
     * them for the chosen view, fits one scale over all frames of the selected trace so the view
     * does not rescale during playback, and advances one frame every 220/speed ms while playing,
     * wrapping back to frame 0.
     */
    private static String buildPoseHtml(List<CaseResults> caseResults) {
        return """
<!doctype html>
<html lang="en">
<head>
  <meta charset="utf-8">
  <title>Helicopter Wind Tunnel Pose Viewer</title>
  <style>
    body{margin:0;background:#f6f6f6;color:#222;font-family:Consolas,monospace}
    #bar{display:flex;gap:12px;align-items:center;padding:10px 12px;background:#fff;border-bottom:1px solid #ddd;position:sticky;top:0}
    canvas{display:block;margin:0 auto;background:#fff}
    label{display:flex;align-items:center;gap:6px}
    input[type=range]{width:320px}
    button,select{font:inherit}
  </style>
</head>
<body>
  <div id="bar">
    <button id="play">play</button>
    <label>trace <select id="trace"></select></label>
    <label>view <select id="view"><option>iso</option><option>top</option><option>front</option><option>side</option></select></label>
    <label>frame <input id="frame" type="range" min="0" value="0"></label>
    <label>speed <input id="speed" type="range" min="1" max="8" value="3"></label>
    <span id="readout"></span>
  </div>
  <canvas id="canvas" width="1280" height="780"></canvas>
  <script>
const traces =""" + buildPoseJson(caseResults) + """
;
const canvas = document.getElementById('canvas');
const ctx = canvas.getContext('2d');
const traceSelect = document.getElementById('trace');
const frameSlider = document.getElementById('frame');
const viewSelect = document.getElementById('view');
const speedSlider = document.getElementById('speed');
const readout = document.getElementById('readout');
const playButton = document.getElementById('play');
let playing = false;
let lastStep = 0;

for (let i = 0; i < traces.length; i++) {
  const option = document.createElement('option');
  option.value = String(i);
  option.textContent = traces[i].caseName + ' ' + traces[i].input;
  traceSelect.appendChild(option);
}

function currentTrace(){ return traces[Number(traceSelect.value) || 0] || {frames:[]}; }
function currentFrame(){
  const trace = currentTrace();
  return trace.frames[Math.min(Number(frameSlider.value) || 0, trace.frames.length - 1)];
}
function resetFrameRange(){
  const trace = currentTrace();
  frameSlider.max = String(Math.max(0, trace.frames.length - 1));
  frameSlider.value = '0';
  draw();
}

function qrot(q, v){
  const x=q[0], y=q[1], z=q[2], w=q[3];
  const tx = 2 * (y*v[2] - z*v[1]);
  const ty = 2 * (z*v[0] - x*v[2]);
  const tz = 2 * (x*v[1] - y*v[0]);
  return [
    v[0] + w*tx + (y*tz - z*ty),
    v[1] + w*ty + (z*tx - x*tz),
    v[2] + w*tz + (x*ty - y*tx)
  ];
}
function add(a,b){ return [a[0]+b[0], a[1]+b[1], a[2]+b[2]]; }
function mul(a,s){ return [a[0]*s, a[1]*s, a[2]*s]; }
function project(p){
  const view = viewSelect.value;
  if (view === 'top') return [p[0], -p[2]];
  if (view === 'front') return [p[0], -p[1]];
  if (view === 'side') return [p[2], -p[1]];
  return [(p[0]-p[2]) * 0.70710678, -p[1] * 0.82 + (p[0]+p[2]) * 0.29];
}
function corners(body){
  const h = body.h, p = body.p, q = body.q;
  const points = [];
  for (const sx of [-1,1]) for (const sy of [-1,1]) for (const sz of [-1,1]) {
    points.push(add(p, qrot(q, [sx*h[0], sy*h[1], sz*h[2]])));
  }
  return points;
}
function allPoints(frame){
  if (!frame) return [[0,0,0]];
  const maxHalf = Math.max(...frame.f.h, ...frame.b.h, 1);
  const axisLen = Math.max(5, maxHalf * 2.5);
  return [
    [0,0,0], [axisLen,0,0], [0,axisLen,0], [0,0,axisLen],
    ...corners(frame.f), ...corners(frame.b)
  ];
}
function tracePoints(trace){
  const points = [];
  for (const frame of trace.frames) points.push(...allPoints(frame));
  return points.length ? points : [[0,0,0]];
}
function fit(points){
  const projected = points.map(project);
  let minX=Infinity, minY=Infinity, maxX=-Infinity, maxY=-Infinity;
  for (const p of projected) {
    minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
    minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
  }
  const spanX = Math.max(1e-6, maxX - minX);
  const spanY = Math.max(1e-6, maxY - minY);
  const scale = Math.min((canvas.width - 90) / spanX, (canvas.height - 90) / spanY);
  return {scale, ox:45 - minX*scale, oy:45 - minY*scale};
}
function screen(p, f){
  const pp = project(p);
  return [pp[0]*f.scale + f.ox, pp[1]*f.scale + f.oy];
}
function line(a,b,color,width=2){
  ctx.strokeStyle=color; ctx.lineWidth=width; ctx.beginPath();
  ctx.moveTo(a[0],a[1]); ctx.lineTo(b[0],b[1]); ctx.stroke();
}
function drawAxes(origin, q, len, f, label){
  const axes = [
    [[1,0,0], '#d62728', 'X'],
    [[0,1,0], '#2ca02c', 'Y'],
    [[0,0,1], '#1f77b4', 'Z']
  ];
  for (const [axis, color, name] of axes) {
    const end = add(origin, q ? qrot(q, mul(axis, len)) : mul(axis, len));
    const a = screen(origin, f), b = screen(end, f);
    line(a, b, color, 3);
    ctx.fillStyle = color; ctx.fillText(label + name, b[0]+4, b[1]-4);
  }
}
function drawBox(body, f, color){
  const c = corners(body).map(p => screen(p, f));
  const edges = [[0,1],[0,2],[0,4],[3,1],[3,2],[3,7],[5,1],[5,4],[5,7],[6,2],[6,4],[6,7]];
  ctx.strokeStyle = color; ctx.lineWidth = 1.5;
  for (const e of edges) {
    ctx.beginPath(); ctx.moveTo(c[e[0]][0], c[e[0]][1]); ctx.lineTo(c[e[1]][0], c[e[1]][1]); ctx.stroke();
  }
}
function draw(){
  const trace = currentTrace();
  const frame = currentFrame();
  ctx.clearRect(0,0,canvas.width,canvas.height);
  if (!frame) {
    ctx.fillText('no frames', 24, 36);
    return;
  }
  const f = fit(tracePoints(trace));
  const maxHalf = Math.max(...frame.f.h, ...frame.b.h, 1);
  const localAxisLen = Math.max(1, maxHalf * 1.6);
  const worldAxisLen = Math.max(5, maxHalf * 2.5);
  drawAxes([0,0,0], null, worldAxisLen, f, 'world ');
  drawBox(frame.f, f, '#444444');
  drawBox(frame.b, f, '#888888');
  drawAxes(frame.f.p, frame.f.q, localAxisLen, f, 'f ');
  drawAxes(frame.b.p, frame.b.q, localAxisLen, f, 'b ');
  ctx.fillStyle = '#222';
  ctx.fillText('fuselage box black, blade box gray', 24, canvas.height - 18);
  readout.textContent = `${trace.caseName} ${trace.input} frame=${frameSlider.value}/${frameSlider.max} substep=${frame.s} t=${frame.t.toFixed(3)}s phase=${trace.phase.toFixed(1)}`;
}
function step(timestamp){
  if (playing && timestamp - lastStep > 220 / Number(speedSlider.value)) {
    const next = (Number(frameSlider.value) + 1) % (Number(frameSlider.max) + 1);
    frameSlider.value = String(next);
    lastStep = timestamp;
    draw();
  }
  requestAnimationFrame(step);
}
playButton.onclick = () => { playing = !playing; playButton.textContent = playing ? 'pause' : 'play'; };
traceSelect.onchange = resetFrameRange;
frameSlider.oninput = draw;
viewSelect.onchange = draw;
resetFrameRange();
requestAnimationFrame(step);
  </script>
</body>
</html>
""";
    }

    /**
     * Builds the JSON array the viewer reads: one object per successful step with caseName, input,
     * phase and frames. Comma placement is tracked with first-element flags rather than trimming
     * afterwards.
     */
    private static String buildPoseJson(List<CaseResults> caseResults) {
        StringBuilder json = new StringBuilder("[");
        boolean firstTrace = true;
        for (CaseResults caseResult : caseResults) {
            for (StepResult result : caseResult.results()) {
                // Successful steps always carry at least frame 0, so this mainly skips failed
                // steps.
                if (!result.successful() || result.poseSamples().isEmpty()) {
                    continue;
                }
                if (!firstTrace) {
                    json.append(',');
                }
                firstTrace = false;
                // Names pass through escapeJson so quotes or backslashes cannot break the literal.
                json.append("{\"caseName\":\"").append(escapeJson(caseResult.name()))
                        .append("\",\"input\":\"").append(escapeJson(result.input().name()))
                        .append("\",\"phase\":").append(formatJson(result.phaseDegrees()))
                        .append(",\"frames\":[");
                boolean firstFrame = true;
                for (PoseSample sample : result.poseSamples()) {
                    if (!firstFrame) {
                        json.append(',');
                    }
                    firstFrame = false;
                    appendPoseFrameJson(json, sample);
                }
                json.append("]}");
            }
        }
        json.append(']');
        return json.toString();
    }

    /**
     * Writes one frame with the short keys the viewer script expects: s (measure substep), t
     * (measure time), and f and b for fuselage and blade, each with p (position), q (quaternion x,
     * y, z, w) and h (half extents).
     */
    private static void appendPoseFrameJson(StringBuilder json, PoseSample sample) {
        json.append("{\"s\":").append(sample.measureSubstep())
                .append(",\"t\":").append(formatJson(sample.measureTime()))
                .append(",\"f\":{\"p\":");
        appendJsonArray(json, sample.fuselageX(), sample.fuselageY(), sample.fuselageZ());
        json.append(",\"q\":");
        appendJsonArray(json, sample.fuselageQx(), sample.fuselageQy(), sample.fuselageQz(), sample.fuselageQw());
        json.append(",\"h\":");
        appendJsonArray(json, sample.fuselageHalfX(), sample.fuselageHalfY(), sample.fuselageHalfZ());
        json.append("},\"b\":{\"p\":");
        appendJsonArray(json, sample.bladeX(), sample.bladeY(), sample.bladeZ());
        json.append(",\"q\":");
        appendJsonArray(json, sample.bladeQx(), sample.bladeQy(), sample.bladeQz(), sample.bladeQw());
        json.append(",\"h\":");
        appendJsonArray(json, sample.bladeHalfX(), sample.bladeHalfY(), sample.bladeHalfZ());
        json.append("}}");
    }

    /**
     * Draws one panel per successful step that has trace samples, stacked vertically, each
     * plotting the primary and cross deltas against measure time.
     */
    private static String buildSvg(List<CaseResults> caseResults) {
        List<PlotPanel> panels = new ArrayList<>();
        for (CaseResults caseResult : caseResults) {
            for (StepResult result : caseResult.results()) {
                if (result.successful() && !result.traceSamples().isEmpty()) {
                    panels.add(new PlotPanel(caseResult.name(), result));
                }
            }
        }
        int width = 1180;
        int panelHeight = 150;
        int gap = 28;
        int top = 36;
        // Height grows with the panel count with a floor of 180; for example, 48 panels give 36 +
        // 48 × 178 + 20 = 8600.
        int height = Math.max(180, top + panels.size() * (panelHeight + gap) + 20);
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width)
                .append("\" height=\"").append(height)
                .append("\" viewBox=\"0 0 ").append(width).append(' ').append(height)
                .append("\">\n");
        // An explicit white background so the plot stays readable in viewers with dark or
        // transparent backgrounds.
        svg.append("<rect width=\"100%\" height=\"100%\" fill=\"#ffffff\"/>\n");
        svg.append("<style>text{font-family:Consolas,monospace;font-size:12px;fill:#222}.title{font-weight:700}.axis{stroke:#bbbbbb;stroke-width:1}.primary{fill:none;stroke:#1f77b4;stroke-width:2}.cross{fill:none;stroke:#d62728;stroke-width:2}</style>\n");
        svg.append("<text x=\"24\" y=\"22\" class=\"title\">helicopter step response, primary vs cross axis per physics substep</text>\n");
        // Keeps the file informative when no step succeeded.
        if (panels.isEmpty()) {
            svg.append("<text x=\"24\" y=\"60\">no successful trace samples</text>\n");
        }
        for (int i = 0; i < panels.size(); i++) {
            // Panels start 70 units in from the left and are 1080 wide, leaving room on the right
            // for the scale labels.
            appendPanel(svg, panels.get(i), 70, top + i * (panelHeight + gap), width - 100, panelHeight);
        }
        svg.append("</svg>\n");
        return svg.toString();
    }

    /**
     * Lays out one panel: a title, a legend, a zero line at mid-height, a left axis, the two
     * curves and the ±scale labels. Time is scaled by the largest measure time, and both curves
     * share one vertical scale taken from the largest |primary| or |cross| in the trace, so their
     * relative sizes can be read directly.
     */
    private static void appendPanel(StringBuilder svg, PlotPanel panel, int left, int top, int plotWidth, int panelHeight) {
        StepResult result = panel.result();
        List<TraceSample> traces = result.traceSamples();
        int plotTop = top + 25;
        // With the 150-unit panel this leaves a 105-unit plot area starting 25 units below the
        // panel top.
        int plotHeight = panelHeight - 45;
        // The orElse fallbacks only matter for an empty list, which buildSvg already filters out.
        double maxTime = traces.stream()
                .mapToDouble(TraceSample::measureTime)
                .max()
                .orElse(1.0);
        double maxValue = traces.stream()
                .mapToDouble(sample -> Math.max(Math.abs(sample.primary()), Math.abs(sample.cross())))
                .max()
                .orElse(1.0);
        // A trace that is flat at zero would divide by zero when scaling, so its scale is set to
        // 1.
        if (maxValue <= 1.0e-12) {
            maxValue = 1.0;
        }
        // The title shows the case, the input, the phase and the RMS cross ratio over the tick
        // samples.
        svg.append("<text x=\"").append(left).append("\" y=\"").append(top + 14)
                .append("\" class=\"title\">")
                .append(escapeXml(panel.caseName())).append(' ')
                .append(escapeXml(result.input().name())).append(" phase=")
                .append(formatSvg(result.phaseDegrees())).append(" rmsCross=")
                .append(formatSvg(result.rmsCrossRatio()))
                .append("</text>\n");
        svg.append("<text x=\"").append(left + plotWidth - 170).append("\" y=\"").append(top + 14)
                .append("\"><tspan fill=\"#1f77b4\">primary</tspan> <tspan fill=\"#d62728\">cross</tspan></text>\n");
        appendLine(svg, left, plotTop + plotHeight / 2.0, left + plotWidth, plotTop + plotHeight / 2.0, "axis");
        appendLine(svg, left, plotTop, left, plotTop + plotHeight, "axis");
        // The primary curve is drawn first, so the cross curve lies on top where they overlap.
        appendPolyline(svg, traces, true, left, plotTop, plotWidth, plotHeight, maxTime, maxValue);
        appendPolyline(svg, traces, false, left, plotTop, plotWidth, plotHeight, maxTime, maxValue);
        // The full-scale value reaches 5% of the plot height inside each edge, so these labels sit
        // just beyond the curves' extremes.
        svg.append("<text x=\"").append(left + plotWidth + 8).append("\" y=\"").append(plotTop + 4)
                .append("\">+").append(formatSvg(maxValue)).append("</text>\n");
        svg.append("<text x=\"").append(left + plotWidth + 8).append("\" y=\"").append(plotTop + plotHeight)
                .append("\">-").append(formatSvg(maxValue)).append("</text>\n");
    }

    /**
     * Emits one polyline of (time, value) points. Example with a height of 105: a value equal to
     * maxValue lands 0.05 × 105 = 5.25 units below the top, zero lands at mid-height, and
     * -maxValue lands 5.25 units above the bottom.
     */
    private static void appendPolyline(
            StringBuilder svg,
            List<TraceSample> traces,
            boolean primary,
            int left,
            int top,
            int width,
            int height,
            double maxTime,
            double maxValue
    ) {
        svg.append("<polyline class=\"").append(primary ? "primary" : "cross").append("\" points=\"");
        for (TraceSample sample : traces) {
            double value = primary ? sample.primary() : sample.cross();
            double x = left + safeRatio(sample.measureTime(), maxTime) * width;
            double y = top + height / 2.0 - (value / maxValue) * height * 0.45;
            svg.append(formatSvg(x)).append(',').append(formatSvg(y)).append(' ');
        }
        svg.append("\"/>\n");
    }

    private static void appendLine(StringBuilder svg, double x1, double y1, double x2, double y2, String className) {
        svg.append("<line class=\"").append(className).append("\" x1=\"").append(formatSvg(x1))
                .append("\" y1=\"").append(formatSvg(y1))
                .append("\" x2=\"").append(formatSvg(x2))
                .append("\" y2=\"").append(formatSvg(y2))
                .append("\"/>\n");
    }

    /**
     * For each later case, pairs its results with the first case's by input index and reports each
     * metric for both cases plus the ratio later/first. Pairing by index works only because every
     * case ran the same input list in the same order; a case whose phase fit failed has no results
     * and yields no lines.
     */
    private static List<String> formatComparisons(List<CaseResults> caseResults) {
        if (caseResults.size() < 2) {
            return List.of();
        }
        CaseResults first = caseResults.get(0);
        List<String> lines = new ArrayList<>();
        for (int caseIndex = 1; caseIndex < caseResults.size(); caseIndex++) {
            CaseResults second = caseResults.get(caseIndex);
            // The minimum of the two sizes keeps the index inside both lists.
            for (int index = 0; index < Math.min(first.results().size(), second.results().size()); index++) {
                StepResult a = first.results().get(index);
                StepResult b = second.results().get(index);
                // A pair is reported only when both sides succeeded.
                if (!a.successful() || !b.successful()) {
                    continue;
                }
                lines.add("compare input=%s rmsCrossRatio %s=%.3f %s=%.3f factor=%.3f maxCrossOverMaxPrimary %s=%.3f %s=%.3f factor=%.3f instantPeak %s=%.3f %s=%.3f factor=%.3f".formatted(
                        a.input().name(),
                        first.name(),
                        a.rmsCrossRatio(),
                        second.name(),
                        b.rmsCrossRatio(),
                        safeRatio(b.rmsCrossRatio(), a.rmsCrossRatio()),
                        first.name(),
                        a.maxCrossOverMaxPrimary(),
                        second.name(),
                        b.maxCrossOverMaxPrimary(),
                        safeRatio(b.maxCrossOverMaxPrimary(), a.maxCrossOverMaxPrimary()),
                        first.name(),
                        a.instantPeakCrossRatio(),
                        second.name(),
                        b.instantPeakCrossRatio(),
                        safeRatio(b.instantPeakCrossRatio(), a.instantPeakCrossRatio())
                ));
            }
        }
        return lines;
    }

    /**
     * Emits at most one line per case, axis and sign, in enum order (pitch, then roll) with +
     * before -.
     */
    private static List<String> formatLinearity(List<CaseResults> caseResults) {
        List<String> lines = new ArrayList<>();
        for (CaseResults caseResult : caseResults) {
            for (Axis axis : Axis.values()) {
                lines.addAll(formatLinearity(caseResult, axis, 1));
                lines.addAll(formatLinearity(caseResult, axis, -1));
            }
        }
        return lines;
    }

    /**
     * Checks whether the primary response scales with step size: for each matching input it
     * divides the RMS primary delta by the step magnitude and reports the relative spread of those
     * per-degree gains. Example: gains 0.40, 0.41 and 0.44 give a spread of (0.44 − 0.40)/0.40 =
     * 0.1.
     */
    private static List<String> formatLinearity(CaseResults caseResult, Axis axis, int sign) {
        List<StepResult> matching = caseResult.results().stream()
                .filter(StepResult::successful)
                .filter(result -> result.input().axis() == axis)
                .filter(result -> result.input().sign() == sign)
                .toList();
        // A spread needs at least two step sizes.
        if (matching.size() < 2) {
            return List.of();
        }
        double minGain = Double.POSITIVE_INFINITY;
        // Starting at 0 is enough because each gain is an RMS over a magnitude and so is never
        // negative.
        double maxGain = 0.0;
        StringBuilder gains = new StringBuilder("[");
        for (int index = 0; index < matching.size(); index++) {
            StepResult result = matching.get(index);
            // Dividing by the unsigned step keeps negative-step gains comparable with positive
            // ones.
            double gain = result.rmsPrimary() / result.input().stepDegrees();
            minGain = Math.min(minGain, gain);
            maxGain = Math.max(maxGain, gain);
            if (index > 0) {
                gains.append(", ");
            }
            gains.append("%.1f:%.6f".formatted(result.input().stepDegrees(), gain));
        }
        gains.append(']');
        // A near-zero minimum gain would make the ratio meaningless, so the spread is reported as
        // infinite.
        double spread = minGain <= 1.0e-12 ? Double.POSITIVE_INFINITY : (maxGain - minGain) / minGain;
        String signToken = sign > 0 ? "+" : "-";
        return List.of("linearity case=%s axis=%s%s rmsPrimaryPerDeg=%s spread=%.6f".formatted(
                caseResult.name(),
                axis.name().toLowerCase(Locale.ROOT),
                signToken,
                gains,
                spread
        ));
    }

    /**
     * Only called for successful fits, where best is non-null. cosRollBasis holds the pitch-input
     * basis and sinPitchBasis the roll-input basis, in the order tunePhase passes them, and the
     * labels print them in that order.
     */
    private static String formatPhaseFit(String caseName, PhaseFit phaseFit) {
        Candidate best = phaseFit.best();
        return "case=%s tunedPhase=%.1f score=%.6f diag=%.6f signedDiag=%.6f pitch=(%.6f,%.6f) roll=(%.6f,%.6f) basisCosRoll=(%.6f,%.6f) basisSinPitch=(%.6f,%.6f)".formatted(
                caseName,
                best.phaseDegrees(),
                best.score(),
                best.diagonalStrength(),
                best.signedDiagonalStrength(),
                best.pitchX(),
                best.pitchZ(),
                best.rollX(),
                best.rollZ(),
                phaseFit.cosRollBasis().x(),
                phaseFit.cosRollBasis().z(),
                phaseFit.sinPitchBasis().x(),
                phaseFit.sinPitchBasis().z()
        );
    }

    /**
     * Zero cyclic at the given phase; the baseline for both basis and step runs.
     */
    private static RotorAeroSpec baselineAero(double phaseDegrees) {
        return RotorAeroSpec.cyclic(HOVER_FAKE_VELOCITY, COLLECTIVE_DEGREES, 0.0, 0.0, phaseDegrees);
    }

    /**
     * Summarises one step: the three coupling metrics and each tick sample compactly, or the
     * failure message.
     */
    private static String formatResult(String caseName, StepResult result) {
        if (!result.successful()) {
            return "case=%s input=%s phase=%.1f failed=%s".formatted(caseName, result.input().name(), result.phaseDegrees(), result.message());
        }
        return "case=%s input=%s phase=%.1f rotorSpeed=%.3f instantPeak=%.3f rmsCrossRatio=%.3f maxCrossOverMaxPrimary=%.3f samples=%s".formatted(
                caseName,
                result.input().name(),
                result.phaseDegrees(),
                result.rotorSpeed(),
                result.instantPeakCrossRatio(),
                result.rmsCrossRatio(),
                result.maxCrossOverMaxPrimary(),
                formatSamples(result.samples())
        );
    }

    /**
     * Renders samples as, for example, t1{x=…,z=…,p=…,c=…,r=…}, wrapped in the brackets of
     * List.toString.
     */
    private static String formatSamples(List<StepSample> samples) {
        return samples.stream()
                .map(sample -> "t%d{x=%.4f,z=%.4f,p=%.4f,c=%.4f,r=%.3f}".formatted(
                        sample.tick(),
                        sample.x(),
                        sample.z(),
                        sample.primary(),
                        sample.cross(),
                        sample.crossRatio()
                ))
                .toList()
                .toString();
    }

    /**
     * Linear scan over the five sample ticks; cheap at this size.
     */
    private static boolean isSampleTick(int tick) {
        for (int sampleTick : SAMPLE_TICKS) {
            if (tick == sampleTick) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bracketed list of sample ticks for the setup log line.
     */
    private static String sampleTickList() {
        List<Integer> values = new ArrayList<>();
        for (int sampleTick : SAMPLE_TICKS) {
            values.add(sampleTick);
        }
        return values.toString();
    }

    /**
     * Bracketed list of step sizes, to one decimal, for the setup log line.
     */
    private static String stepList() {
        List<String> values = new ArrayList<>();
        for (double step : CYCLIC_STEP_DEGREES) {
            values.add("%.1f".formatted(step));
        }
        return values.toString();
    }

    /**
     * Makes a step size usable in input names: 1.5 becomes 1.5deg and then 1p5deg.
     */
    private static String stepToken(double value) {
        return String.format(Locale.ROOT, "%.1fdeg", value).replace(".", "p");
    }

    private static double mean(Vector3dc value) {
        return (value.x() + value.y() + value.z()) / 3.0;
    }

    /**
     * Any denominator of at most 1e-12, including zero and negatives, yields the 1e6 sentinel
     * instead of infinity or NaN, so ratios stay finite in logs and comparisons.
     */
    private static double safeRatio(double numerator, double denominator) {
        return denominator <= 1.0e-12 ? 1.0e6 : numerator / denominator;
    }

    /**
     * Java's % keeps the dividend's sign, so negatives need +360: -30 gives 330, and 370 gives 10.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped < 0.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * JOML names entries m<column><row>, so each parenthesised triple is one column; for a
     * symmetric inertia tensor this equals the row. A null tensor prints as (null).
     */
    private static String formatMatrix(Matrix3dc value) {
        if (value == null) {
            return "(null)";
        }
        return "[(%.6f,%.6f,%.6f),(%.6f,%.6f,%.6f),(%.6f,%.6f,%.6f)]".formatted(
                value.m00(),
                value.m01(),
                value.m02(),
                value.m10(),
                value.m11(),
                value.m12(),
                value.m20(),
                value.m21(),
                value.m22()
        );
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale, which the
     * comma-separated format requires.
     */
    private static String formatCsv(double value) {
        return String.format(Locale.ROOT, "%.9f", value);
    }

    /**
     * Non-finite values become JSON null, which keeps the embedded literal valid JavaScript.
     */
    private static String formatJson(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.9f", value) : "null";
    }

    private static String formatSvg(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * & is replaced first so the entities produced by later replacements are not escaped again.
     */
    private static String escapeXml(String value) {
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Backslash is escaped first so the backslashes added by the later replacements are not
     * doubled.
     */
    private static String escapeJson(String value) {
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Writes a bracketed, comma-separated array of numbers, each through formatJson.
     */
    private static void appendJsonArray(StringBuilder json, double... values) {
        json.append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(formatJson(values[i]));
        }
        json.append(']');
    }

    /**
     * Maps a local angular-velocity vector onto the input's own axis and the coupled axis: pitch
     * reads x as primary and z as cross, roll the reverse. The y component is never used.
     */
    private enum Axis {
        PITCH {
            @Override
            double primary(Vector3dc omega) {
                return omega.x();
            }

            @Override
            double cross(Vector3dc omega) {
                return omega.z();
            }
        },
        ROLL {
            @Override
            double primary(Vector3dc omega) {
                return omega.z();
            }

            @Override
            double cross(Vector3dc omega) {
                return omega.x();
            }
        };

        abstract double primary(Vector3dc omega);

        abstract double cross(Vector3dc omega);
    }

    /**
     * A named rig configuration; the name is the label in logs, CSV rows and plot titles.
     */
    private record CaseSpec(String name, RotorRigSpec spec) {
    }

    /**
     * results is empty when the case's phase fit failed.
     */
    private record CaseResults(String name, PhaseFit phaseFit, List<StepResult> results) {
    }

    /**
     * One cyclic step; in inputSpecs exactly one of pitchDegrees and rollDegrees is non-zero,
     * matching axis.
     */
    private record InputSpec(String name, double pitchDegrees, double rollDegrees, Axis axis) {
        /**
         * Unsigned step size; for example, roll-3p0deg gives 3.0.
         */
        double stepDegrees() {
            return Math.max(Math.abs(pitchDegrees), Math.abs(rollDegrees));
        }

        /**
         * Sign of the input on its own axis; zero counts as positive.
         */
        int sign() {
            double value = axis == Axis.PITCH ? pitchDegrees : rollDegrees;
            return value >= 0.0 ? 1 : -1;
        }
    }

    /**
     * A per-degree or absolute (x, z) angular acceleration with rotor speed; a failed one carries
     * zeros, NaN rotor speed and the reason.
     */
    private record Response(double x, double z, double rotorSpeed, boolean successful, String message) {
        static Response failed(String message) {
            return new Response(0.0, 0.0, Double.NaN, false, message);
        }
    }

    /**
     * One phase from the sweep, with its coupling score, tie-break strengths and the rebuilt
     * on-axis and cross components of both responses.
     */
    private record Candidate(
            double phaseDegrees,
            double score,
            double diagonalStrength,
            double signedDiagonalStrength,
            double pitchX,
            double pitchZ,
            double rollX,
            double rollZ
    ) {
    }

    /**
     * best is null only for a failed fit.
     */
    private record PhaseFit(Candidate best, Response cosRollBasis, Response sinPitchBasis, boolean successful, String message) {
        static PhaseFit failed(String message) {
            return new PhaseFit(null, Response.failed(message), Response.failed(message), false, message);
        }

        /**
         * NaN when no candidate exists, so callers check successful first.
         */
        double phaseDegrees() {
            return best == null ? Double.NaN : best.phaseDegrees();
        }
    }

    /**
     * Delta angular velocity at one sample tick, with its primary, cross and |cross|/|primary|
     * split.
     */
    private record StepSample(int tick, double x, double z, double primary, double cross, double crossRatio) {
    }

    /**
     * One physics substep of a step measurement; component order matches buildCsv's column order.
     */
    private record TraceSample(
            int measureSubstep,
            int absoluteSubstep,
            double measureTime,
            double absoluteTime,
            double timeStep,
            double omegaX,
            double omegaY,
            double omegaZ,
            double deltaX,
            double deltaY,
            double deltaZ,
            double primary,
            double cross,
            double crossRatio,
            double rotorSpeed,
            double aeroForceX,
            double aeroForceY,
            double aeroForceZ,
            double aeroTorqueBladeX,
            double aeroTorqueBladeY,
            double aeroTorqueBladeZ,
            double aeroTorqueFuselageX,
            double aeroTorqueFuselageY,
            double aeroTorqueFuselageZ,
            double aeroTorqueRigX,
            double aeroTorqueRigY,
            double aeroTorqueRigZ,
            double motorTorqueX,
            double motorTorqueY,
            double motorTorqueZ,
            double fuselageLX,
            double fuselageLY,
            double fuselageLZ,
            double bladeLX,
            double bladeLY,
            double bladeLZ,
            double totalLX,
            double totalLY,
            double totalLZ,
            double fuselageDldtX,
            double fuselageDldtY,
            double fuselageDldtZ,
            double bladeDldtX,
            double bladeDldtY,
            double bladeDldtZ,
            double totalDldtX,
            double totalDldtY,
            double totalDldtZ,
            double totalResidualX,
            double totalResidualY,
            double totalResidualZ,
            int aeroApplications
    ) {
    }

    /**
     * Body poses at one substep; component order matches buildPoseCsv's columns.
     */
    private record PoseSample(
            int measureSubstep,
            int absoluteSubstep,
            double measureTime,
            double absoluteTime,
            double timeStep,
            double fuselageX,
            double fuselageY,
            double fuselageZ,
            double fuselageQx,
            double fuselageQy,
            double fuselageQz,
            double fuselageQw,
            double bladeX,
            double bladeY,
            double bladeZ,
            double bladeQx,
            double bladeQy,
            double bladeQz,
            double bladeQw,
            double fuselageHalfX,
            double fuselageHalfY,
            double fuselageHalfZ,
            double bladeHalfX,
            double bladeHalfY,
            double bladeHalfZ
    ) {
    }

    /**
     * Outcome of one step measurement. The metric methods below summarise the tick samples only,
     * not the per-substep traces.
     */
    private record StepResult(
            double phaseDegrees,
            InputSpec input,
            List<StepSample> samples,
            List<TraceSample> traceSamples,
            List<PoseSample> poseSamples,
            double rotorSpeed,
            boolean successful,
            String message
    ) {
        /**
         * Failed results carry empty sample lists and NaN rotor speed, so the metrics below fall
         * back to their empty-input values.
         */
        static StepResult failed(double phaseDegrees, InputSpec input, String message) {
            return new StepResult(phaseDegrees, input, List.of(), List.of(), List.of(), Double.NaN, false, message);
        }

        /**
         * Largest |cross|/|primary| over the sample ticks, starting at 0; a tick where primary is
         * near zero contributes the 1e6 sentinel.
         */
        double instantPeakCrossRatio() {
            double peak = 0.0;
            for (StepSample sample : samples) {
                peak = Math.max(peak, sample.crossRatio());
            }
            return peak;
        }

        /**
         * The 1/n factors of the two RMS values cancel, so root sums give the RMS ratio directly;
         * for example, primaries (3, 4) with crosses (0.3, 0.4) give 0.5/5 = 0.1.
         */
        double rmsCrossRatio() {
            double primarySquared = 0.0;
            double crossSquared = 0.0;
            for (StepSample sample : samples) {
                primarySquared += sample.primary() * sample.primary();
                crossSquared += sample.cross() * sample.cross();
            }
            return safeRatio(Math.sqrt(crossSquared), Math.sqrt(primarySquared));
        }

        /**
         * Root mean square of the primary deltas; the floor of 1 on the count makes an empty list
         * return 0 instead of NaN.
         */
        double rmsPrimary() {
            double primarySquared = 0.0;
            for (StepSample sample : samples) {
                primarySquared += sample.primary() * sample.primary();
            }
            return Math.sqrt(primarySquared / Math.max(1, samples.size()));
        }

        /**
         * Peaks of |cross| and |primary| may come from different ticks; their ratio compares the
         * largest sizes, not one instant.
         */
        double maxCrossOverMaxPrimary() {
            double maxPrimary = 0.0;
            double maxCross = 0.0;
            for (StepSample sample : samples) {
                maxPrimary = Math.max(maxPrimary, Math.abs(sample.primary()));
                maxCross = Math.max(maxCross, Math.abs(sample.cross()));
            }
            return safeRatio(maxCross, maxPrimary);
        }
    }

    /**
     * Pairs a result with its case name for SVG panel titles.
     */
    private record PlotPanel(String caseName, StepResult result) {
    }

    /**
     * Absolute file paths when successful; all four paths are empty and message holds the
     * exception text on failure.
     */
    private record WindTunnelArtifacts(
            boolean successful,
            String csvPath,
            String svgPath,
            String poseCsvPath,
            String poseHtmlPath,
            String message
    ) {
    }
}
