/*
 * Estimates how cyclic rotor input turns into fuselage angular acceleration about the local x and
 * z axes. It then picks the input phase that best separates pitch from roll and checks that phase
 * against a fixed manual one. measure runs one fresh RotorRigSession: a warmup with zero cyclic,
 * then cyclic input, then the change in local fuselage omega divided by elapsed physics time.
 * pairedResponse calls measure twice with opposite cyclic signs. candidate combines two such basis
 * responses for each whole-degree phase without simulating. validatePhase then reruns real paired
 * measurements at the best and manual phases, so one run opens twelve sessions in total.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3dc;
import org.joml.Vector3d;

/**
 * Scans cyclic input phases.
 *
 * <p>The method uses the same fake airflow for every case:
 * estimate the pitch/roll response around hover by paired +/- cyclic tests,
 * combine them for arbitrary input phase, then validate the predicted best phase
 * against the manual phase.
 */
public final class HelicopterWindTunnelPhaseScan {
    private static final Vector3d HOVER_FAKE_VELOCITY = new Vector3d(0.0, 0.0, 0.0);
    private static final double COLLECTIVE_DEGREES = 3.0;
    private static final double CYCLIC_AMPLITUDE_DEGREES = 1.5;
    private static final double MANUAL_PHASE_DEGREES = 170.0;
    /**
     * Warmup and measurement lengths are in ticks; acceleration is still divided by physics time,
     * not by this count.
     */
    private static final int WARMUP_TICKS = 12;
    private static final int MEASURE_TICKS = 12;

    private HelicopterWindTunnelPhaseScan() {}

    public static WindTunnelSmokeResult run(ServerLevel level, Vec3 center) {
        List<String> samples = new ArrayList<>();
        try {
            // The pitch-only and roll-only responses at phase 0 become the cosine and sine bases
            // that candidate combines for every other phase.
            Response pitchCosBasis = pairedResponse(level, center, CYCLIC_AMPLITUDE_DEGREES, 0.0, 0.0);
            Response rollSinBasis = pairedResponse(level, center, 0.0, CYCLIC_AMPLITUDE_DEGREES, 0.0);
            // If either basis failed, run returns early and does not attempt the scan or the
            // validation.
            if (!pitchCosBasis.successful || !rollSinBasis.successful) {
                samples.add("phase basis failed pitchCos=" + pitchCosBasis.message
                        + " rollSin=" + rollSinBasis.message);
                return new WindTunnelSmokeResult(false, "phase scan basis measurement failed", List.copyOf(samples));
            }
            // basisSpec is built the same way as in measure, but only to log rig mass, inertia and
            // aero settings; no session uses it.
            RotorRigSpec basisSpec = RotorRigSpec.smokeDefault()
                    .withAeroSpec(RotorAeroSpec.cyclic(HOVER_FAKE_VELOCITY, COLLECTIVE_DEGREES, 0.0, 0.0, 0.0));
            samples.add("phase rig fuselageMass=%.3f fuselageI=%s bladeMass=%.3f bladeI=%s"
                    .formatted(basisSpec.fuselageMass(), formatMatrix(basisSpec.fuselageInertiaTensor()),
                            basisSpec.bladeMass(), formatMatrix(basisSpec.bladeInertiaTensor())));
            samples.add("phase basis targetRotorSpeed=%.3f collective=%.3f amp=%.3f lift=%.1f drag=%.1f legacy=%s warmupTicks=%d measureTicks=%d"
                    .formatted(basisSpec.targetRotorSpeed(), COLLECTIVE_DEGREES, CYCLIC_AMPLITUDE_DEGREES,
                            basisSpec.aeroSpec().lift(), basisSpec.aeroSpec().drag(),
                            basisSpec.aeroSpec().legacyAerodynamics(), WARMUP_TICKS, MEASURE_TICKS));
            samples.add("basis -cos(theta)/pitch responsePerDeg=(x=%.6f,z=%.6f) rotorSpeed=%.3f"
                    .formatted(pitchCosBasis.x, pitchCosBasis.z, pitchCosBasis.rotorSpeed));
            samples.add("basis -sin(theta)/roll responsePerDeg=(x=%.6f,z=%.6f) rotorSpeed=%.3f"
                    .formatted(rollSinBasis.x, rollSinBasis.z, rollSinBasis.rotorSpeed));

            // Scans integer phases 0 to 359, so the predicted best phase is always a whole degree.
            List<Candidate> candidates = new ArrayList<>();
            for (int phase = 0; phase < 360; phase++) {
                candidates.add(candidate(phase, pitchCosBasis, rollSinBasis));
            }
            // Lower score comes first; on equal score, larger diagonal strength wins. The first
            // entry is therefore the predicted best phase.
            candidates.sort(Comparator.comparingDouble(Candidate::score)
                    .thenComparing(Comparator.comparingDouble(Candidate::diagonalStrength).reversed()));
            Candidate best = candidates.get(0);
            // The manual phase goes through the same formula so its prediction is logged next to
            // the best one; it is not taken from the sorted list.
            Candidate manual = candidate(MANUAL_PHASE_DEGREES, pitchCosBasis, rollSinBasis);
            samples.add("predicted bestPhase=%.1f score=%.6f diag=%.6f pitch=(%.6f,%.6f) roll=(%.6f,%.6f)"
                    .formatted(best.phaseDegrees, best.score, best.diagonalStrength,
                            best.pitchX, best.pitchZ, best.rollX, best.rollZ));
            samples.add("predicted manualPhase=%.1f score=%.6f diag=%.6f pitch=(%.6f,%.6f) roll=(%.6f,%.6f)"
                    .formatted(manual.phaseDegrees, manual.score, manual.diagonalStrength,
                            manual.pitchX, manual.pitchZ, manual.rollX, manual.rollZ));
            samples.add("predicted top5=" + topCandidates(candidates, 5));

            // Validation uses real rig runs at the chosen phases, so it can show where the
            // combined prediction differs from a direct measurement.
            Validation bestValidation = validatePhase(level, center, best.phaseDegrees);
            Validation manualValidation = validatePhase(level, center, MANUAL_PHASE_DEGREES);
            samples.add(bestValidation.format("validated best"));
            samples.add(manualValidation.format("validated manual170"));
            // Success depends only on the validation runs finishing; it does not check whether the
            // best phase scores better than the manual one.
            boolean successful = bestValidation.successful && manualValidation.successful;
            String message = successful
                    ? "phase scan completed; compare predicted best with manual 170"
                    : "phase scan validation failed";
            return new WindTunnelSmokeResult(successful, message, List.copyOf(samples));
        } catch (RuntimeException exception) {
            return new WindTunnelSmokeResult(false, exception.getClass().getSimpleName() + ": " + exception.getMessage(), List.copyOf(samples));
        }
    }

    private static Validation validatePhase(ServerLevel level, Vec3 center, double phaseDegrees) {
        Response pitch = pairedResponse(level, center, CYCLIC_AMPLITUDE_DEGREES, 0.0, phaseDegrees);
        Response roll = pairedResponse(level, center, 0.0, CYCLIC_AMPLITUDE_DEGREES, phaseDegrees);
        if (!pitch.successful || !roll.successful) {
            return new Validation(phaseDegrees, pitch, roll, false);
        }
        return new Validation(phaseDegrees, pitch, roll, true);
    }

    /**
     * Returns the response per degree of cyclic. The larger input magnitude normalizes it, and
     * subtracting the minus run from the plus run cancels any part of the response that does not
     * flip with the cyclic sign. Example: pitch 1.5, roll 0 gives amplitude 1.5 and scale 1/3;
     * plus.x = 0.9 and minus.x = -0.6 give x = 1.5 / 3 = 0.5 per degree.
     */
    private static Response pairedResponse(ServerLevel level, Vec3 center, double pitchCyclicDegrees,
                                           double rollCyclicDegrees, double phaseDegrees) {
        double amplitude = Math.max(Math.abs(pitchCyclicDegrees), Math.abs(rollCyclicDegrees));
        if (amplitude <= 0.0) {
            return Response.failed("cyclic amplitude is zero");
        }
        Measurement plus = measure(level, center, pitchCyclicDegrees, rollCyclicDegrees, phaseDegrees);
        Measurement minus = measure(level, center, -pitchCyclicDegrees, -rollCyclicDegrees, phaseDegrees);
        if (!plus.successful || !minus.successful) {
            return Response.failed("plus=" + plus.message + " minus=" + minus.message);
        }
        double scale = 1.0 / (2.0 * amplitude);
        return new Response(
                scale * (plus.x - minus.x),
                scale * (plus.z - minus.z),
                0.5 * (plus.rotorSpeed + minus.rotorSpeed),
                true,
                ""
        );
    }

    private static Measurement measure(ServerLevel level, Vec3 center, double pitchCyclicDegrees,
                                       double rollCyclicDegrees, double phaseDegrees) {
        // The session starts with zero cyclic so the rotor spins up under collective alone before
        // any cyclic input.
        RotorRigSpec spec = RotorRigSpec.smokeDefault()
                .withAeroSpec(RotorAeroSpec.cyclic(HOVER_FAKE_VELOCITY, COLLECTIVE_DEGREES, 0.0, 0.0, 0.0));
        try (RotorRigSession session = RotorRigSession.create(level, new Vector3d(center.x, center.y, center.z), spec)) {
            for (int tick = 0; tick < WARMUP_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Measurement.failed("invalid during warmup: " + session.invalidReason());
                }
            }
            // Only the cyclic terms change here; velocity and collective stay the same as during
            // warmup.
            session.setAeroSpec(RotorAeroSpec.cyclic(
                    HOVER_FAKE_VELOCITY,
                    COLLECTIVE_DEGREES,
                    pitchCyclicDegrees,
                    rollCyclicDegrees,
                    phaseDegrees
            ));
            // Omega is read in the fuselage's local frame. Only its x and z components are kept,
            // as the pitch and roll axes the scan scores; y is dropped.
            Vector3d startOmega = session.fuselageOmegaLocal();
            double startTime = session.physicsTime();
            for (int tick = 0; tick < MEASURE_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Measurement.failed("invalid during measure: " + session.invalidReason());
                }
            }
            Vector3d endOmega = session.fuselageOmegaLocal();
            double duration = session.physicsTime() - startTime;
            // Guards the division below against a zero, negative or non-finite elapsed physics
            // time.
            if (!Double.isFinite(duration) || duration <= 0.0) {
                return Measurement.failed("non-positive measurement duration");
            }
            // Subtracting into a new vector leaves endOmega and startOmega unchanged.
            Vector3d acceleration = endOmega.sub(startOmega, new Vector3d()).div(duration);
            return new Measurement(acceleration.x, acceleration.z, session.rotorSpeed(), true, "");
        } catch (RuntimeException exception) {
            return Measurement.failed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Combines the two bases linearly. Pitch input at phase θ gives cos·pitchBasis −
     * sin·rollBasis, and roll input gives cos·rollBasis + sin·pitchBasis. Example: at θ = 90 the
     * pitch response equals the negated roll basis, and the roll response equals the pitch basis.
     */
    private static Candidate candidate(double phaseDegrees, Response pitchCosBasis, Response rollSinBasis) {
        double radians = Math.toRadians(wrapDegrees(phaseDegrees));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double pitchX = pitchCosBasis.x * cos - rollSinBasis.x * sin;
        double pitchZ = pitchCosBasis.z * cos - rollSinBasis.z * sin;
        double rollX = rollSinBasis.x * cos + pitchCosBasis.x * sin;
        double rollZ = rollSinBasis.z * cos + pitchCosBasis.z * sin;
        double pitchNorm = Math.hypot(pitchX, pitchZ);
        double rollNorm = Math.hypot(rollX, rollZ);
        // Score adds how much of the pitch response lands on z and how much of the roll response
        // lands on x. Each term is 0 to 1, so a score of 0 means pitch acts only on x and roll
        // only on z. A near-zero response adds 1e6 through safeRatio.
        double score = safeRatio(Math.abs(pitchZ), pitchNorm) + safeRatio(Math.abs(rollX), rollNorm);
        // Diagonal strength breaks score ties in favour of stronger on-axis responses.
        double diagonalStrength = Math.abs(pitchX) + Math.abs(rollZ);
        return new Candidate(wrapDegrees(phaseDegrees), score, diagonalStrength, pitchX, pitchZ, rollX, rollZ);
    }

    /**
     * Relies on the list already being sorted, so the first count entries are the best ones.
     */
    private static String topCandidates(List<Candidate> candidates, int count) {
        return candidates.stream()
                .limit(count)
                .map(candidate -> "%.0f(score=%.4f,diag=%.4f)"
                        .formatted(candidate.phaseDegrees, candidate.score, candidate.diagonalStrength))
                .toList()
                .toString();
    }

    private static double safeRatio(double numerator, double denominator) {
        // A vanishing denominator yields 1e6, so a phase with almost no response sorts behind
        // every phase with a real response.
        return denominator <= 1.0e-12 ? 1.0e6 : numerator / denominator;
    }

    private static String formatMatrix(Matrix3dc matrix) {
        return "[(%.6f,%.6f,%.6f),(%.6f,%.6f,%.6f),(%.6f,%.6f,%.6f)]"
                .formatted(matrix.m00(), matrix.m01(), matrix.m02(),
                        matrix.m10(), matrix.m11(), matrix.m12(),
                        matrix.m20(), matrix.m21(), matrix.m22());
    }

    /**
     * Maps any angle into [0, 360). Example: -10 % 360 is -10, which becomes 350; 370 becomes 10.
     */
    private static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped < 0.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    private record Measurement(double x, double z, double rotorSpeed, boolean successful, String message) {
        static Measurement failed(String message) {
            // Failures carry NaN rotor speed so they cannot be mistaken for a real measurement in
            // logs.
            return new Measurement(0.0, 0.0, Double.NaN, false, message);
        }
    }

    private record Response(double x, double z, double rotorSpeed, boolean successful, String message) {
        static Response failed(String message) {
            return new Response(0.0, 0.0, Double.NaN, false, message);
        }
    }

    private record Candidate(double phaseDegrees, double score, double diagonalStrength,
                             double pitchX, double pitchZ, double rollX, double rollZ) {}

    private record Validation(double phaseDegrees, Response pitch, Response roll, boolean successful) {
        /**
         * Recomputes score and diagonal strength from the measured responses with the same
         * formulas as candidate, so validated and predicted lines compare directly.
         */
        String format(String label) {
            if (!successful) {
                return "%s phase=%.1f failed pitch=%s roll=%s"
                        .formatted(label, phaseDegrees, pitch.message, roll.message);
            }
            double pitchNorm = Math.hypot(pitch.x, pitch.z);
            double rollNorm = Math.hypot(roll.x, roll.z);
            double score = safeRatio(Math.abs(pitch.z), pitchNorm) + safeRatio(Math.abs(roll.x), rollNorm);
            double diagonalStrength = Math.abs(pitch.x) + Math.abs(roll.z);
            return "%s phase=%.1f score=%.6f diag=%.6f pitch=(%.6f,%.6f) roll=(%.6f,%.6f) rotorSpeed=(%.3f,%.3f)"
                    .formatted(label, phaseDegrees, score, diagonalStrength,
                            pitch.x, pitch.z, roll.x, roll.z, pitch.rotorSpeed, roll.rotorSpeed);
        }
    }
}
