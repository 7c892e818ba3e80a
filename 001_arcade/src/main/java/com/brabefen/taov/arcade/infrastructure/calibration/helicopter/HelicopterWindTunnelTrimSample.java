/*
 * Searches for the cyclic pitch and roll trim, in degrees, at which a simulated rotor rig held at
 * a fixed local velocity shows near-zero fuselage angular acceleration about its local x and z
 * axes. Each measurement builds a fresh rig session at the given position and ticks it through a
 * warmup. It then switches on cyclic aerodynamics and fits a least-squares line to the traced
 * fuselage angular rates. solveTrim runs a damped Newton loop: measure, estimate a 2x2 Jacobian by
 * central differences, take a length-capped step, and finally re-measure to validate. The run
 * entry points wrap this with verbose logging into a smoke result, while the public solveTrim
 * overloads return the numeric result without log lines.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3dc;
import org.joml.Vector3d;

public final class HelicopterWindTunnelTrimSample {
    /**
     * Phase angle handed unchanged to every cyclic aero spec built in measure; it is also echoed
     * in the run log header.
     */
    private static final double PHASE_DEGREES = 185.0;
    /**
     * Converts trim degrees to stick units by division, so a 3.5 degree pitch trim reports as a
     * 0.5 stick.
     */
    private static final double CYCLIC_GAIN_DEGREES_PER_STICK = 7.0;
    /**
     * Half-width of the central-difference probes; with 0.5 the span is 1 degree, so the
     * difference scale in jacobian is exactly 1.
     */
    private static final double JACOBIAN_EPS_DEGREES = 0.50;
    /**
     * Upper bound on the Euclidean length of one Newton step in the pitch-roll plane.
     */
    private static final double MAX_STEP_DEGREES = 8.0;
    /**
     * Convergence threshold on the slope norm inside the loop; the final pass test in solveTrim is
     * looser, at 0.05.
     */
    private static final double SOLVE_TOLERANCE = 0.01;
    /**
     * Ticks run before tracing starts and before cyclic aerodynamics are switched on; the rig spec
     * is sized to cover warmup plus measure ticks.
     */
    private static final int WARMUP_TICKS = 24;
    private static final int MEASURE_TICKS = 16;
    /**
     * Caps Newton steps; each unconverged iteration costs five rig sessions (one measurement plus
     * four Jacobian probes), so a full run with validation creates up to 16 sessions.
     */
    private static final int MAX_ITERATIONS = 3;

    private HelicopterWindTunnelTrimSample() {
    }

    /**
     * Uses zero lateral velocity, 20 forward, 3 degrees collective and the default config.
     */
    public static WindTunnelSmokeResult run(final ServerLevel level, final Vec3 center) {
        return run(level, center, 0.0, 20.0, 3.0);
    }

    public static WindTunnelSmokeResult run(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vzLocal,
        final double collectiveDegrees
    ) {
        return run(level, center, vxLocal, 0.0, vzLocal, collectiveDegrees, TrimConfig.DEFAULT);
    }

    public static WindTunnelSmokeResult run(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees
    ) {
        return run(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, TrimConfig.DEFAULT);
    }

    /**
     * Assembles a TrimConfig from loose values; sanitize later replaces non-finite values and
     * clamps lift and drag.
     */
    public static WindTunnelSmokeResult run(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final double motorOmegaP,
        final double lift,
        final double drag,
        final boolean legacyAerodynamics
    ) {
        return run(level, center, vxLocal, 0.0, vzLocal, collectiveDegrees,
            new TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics));
    }

    public static WindTunnelSmokeResult run(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final double motorOmegaP,
        final double lift,
        final double drag,
        final boolean legacyAerodynamics
    ) {
        return run(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees,
            new TrimConfig(motorOmegaP, lift, drag, legacyAerodynamics));
    }

    public static WindTunnelSmokeResult run(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final TrimConfig config
    ) {
        return run(level, center, vxLocal, 0.0, vzLocal, collectiveDegrees, config);
    }

    /**
     * Main logging entry: writes a header line and a rig description line, then runs the verbose
     * solver and appends its log after those two lines.
     */
    public static WindTunnelSmokeResult run(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final TrimConfig config
    ) {
        final TrimConfig cfg = TrimConfig.sanitize(config);
        final List<String> samples = new ArrayList<>();
        samples.add("trim sample fakeVelocityLocal=(%.3f,%.3f,%.3f) collective=%.3f phase=%.3f warmupTicks=%d measureTicks=%d"
            .formatted(vxLocal, vyLocal, vzLocal, collectiveDegrees, PHASE_DEGREES, WARMUP_TICKS, MEASURE_TICKS));
        // basisSpec only feeds the log line; measure builds its own spec with the tick count and
        // aero spec set.
        final RotorRigSpec basisSpec = RotorRigSpec.smokeDefault().withMotorOmegaP(cfg.motorOmegaP());
        samples.add("trim rig targetRotorSpeed=%.3f motorP=%.3f fuselageMass=%.3f fuselageI=%s bladeMass=%.3f bladeI=%s lift=%.3f drag=%.3f legacy=%s"
            .formatted(
                basisSpec.targetRotorSpeed(),
                basisSpec.motorOmegaP(),
                basisSpec.fuselageMass(),
                formatMatrix(basisSpec.fuselageInertiaTensor()),
                basisSpec.bladeMass(),
                formatMatrix(basisSpec.bladeInertiaTensor()),
                cfg.lift(),
                cfg.drag(),
                cfg.legacyAerodynamics()
            ));

        // verbose=true here is the only path on which the private solver records iteration,
        // Jacobian and step lines; the public solveTrim overloads pass false.
        final TrimResult result = solveTrim(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, cfg, true);
        samples.addAll(result.samplesLog());
        return new WindTunnelSmokeResult(result.successful(), result.message(), List.copyOf(samples));
    }

    /**
     * Defaults vy to 0 and config to TrimConfig.DEFAULT; the returned samplesLog is empty because
     * nothing is logged when verbose is false.
     */
    public static TrimResult solveTrim(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vzLocal,
        final double collectiveDegrees
    ) {
        return solveTrim(level, center, vxLocal, 0.0, vzLocal, collectiveDegrees, TrimConfig.DEFAULT, false);
    }

    public static TrimResult solveTrim(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees
    ) {
        return solveTrim(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, TrimConfig.DEFAULT, false);
    }

    public static TrimResult solveTrim(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final TrimConfig config
    ) {
        return solveTrim(level, center, vxLocal, 0.0, vzLocal, collectiveDegrees, config, false);
    }

    public static TrimResult solveTrim(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final TrimConfig config
    ) {
        return solveTrim(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, config, false);
    }

    /**
     * Trim starts from zero pitch and roll on each call. Each iteration measures at the current
     * trim, stops if the slope norm is within SOLVE_TOLERANCE, and otherwise estimates the
     * Jacobian, solves the step and applies it. A failed measurement, Jacobian or step returns a
     * failed result carrying the trim reached so far.
     */
    private static TrimResult solveTrim(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final TrimConfig config,
        final boolean verbose
    ) {
        final TrimConfig cfg = TrimConfig.sanitize(config);
        final List<String> samples = new ArrayList<>();
        double pitch = 0.0;
        double roll = 0.0;
        Measurement current = null;
        Measurement initial = null;
        Jacobian lastJacobian = null;
        // Counts applied steps: set to iteration when the check at the top converges, or to
        // iteration + 1 after a step, so three unconverged passes give 3.
        int completedIterations = 0;

        try {
            for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
                current = measure(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll, cfg);
                if (!current.successful()) {
                    return TrimResult.failed(vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll,
                        current.message(), samples);
                }
                // Keeps the first measurement, taken at zero trim, as the initial slope reported
                // in the result.
                if (initial == null) {
                    initial = current;
                }
                if (verbose) {
                    samples.add(formatIteration("iter", iteration, pitch, roll, current));
                }
                if (current.norm() <= SOLVE_TOLERANCE) {
                    completedIterations = iteration;
                    break;
                }

                final Jacobian jacobian = jacobian(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll, cfg);
                if (!jacobian.successful()) {
                    return TrimResult.failed(vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll,
                        jacobian.message(), samples);
                }
                lastJacobian = jacobian;
                if (verbose) {
                    samples.add("jacobian iter=%d matrix=[[% .6f,% .6f],[% .6f,% .6f]] det=% .6f cond=%.3f"
                        .formatted(iteration, jacobian.xx(), jacobian.xr(), jacobian.zx(), jacobian.zr(), jacobian.det(), jacobian.conditionNumber()));
                }

                final Step step = solve(jacobian, current);
                if (!step.successful()) {
                    return TrimResult.failed(vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll,
                        step.message(), samples);
                }
                if (verbose) {
                    samples.add("step iter=%d raw=(pitch=% .6f,roll=% .6f) limited=(pitch=% .6f,roll=% .6f)"
                        .formatted(iteration, step.rawPitch(), step.rawRoll(), step.pitch(), step.roll()));
                }
                // The limited step is applied, not the raw one; the raw values only appear in the
                // log.
                pitch += step.pitch();
                roll += step.roll();
                completedIterations = iteration + 1;
            }

            // Re-measures after the loop even when it converged, so the reported residual comes
            // from a fresh session at the final trim.
            final Measurement validation = measure(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll, cfg);
            if (!validation.successful()) {
                return TrimResult.failed(vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll,
                    validation.message(), samples);
            }
            if (verbose) {
                // NaN when the loop converged on its first measurement, since no Jacobian was
                // built.
                final double condition = lastJacobian == null ? Double.NaN : lastJacobian.conditionNumber();
                samples.add(formatIteration("validated", completedIterations, pitch, roll, validation));
                samples.add("trim result pitchTrimDeg=% .6f rollTrimDeg=% .6f pitchStick=% .6f rollStick=% .6f residualNorm=%.6f condition=%.3f rotorSpeed=%.3f"
                    .formatted(
                        pitch,
                        roll,
                        pitch / CYCLIC_GAIN_DEGREES_PER_STICK,
                        roll / CYCLIC_GAIN_DEGREES_PER_STICK,
                        validation.norm(),
                        condition,
                        validation.rotorSpeed()
                    ));
            }

            // Math.max(0.05, 0.01 * 5.0) is 0.05, so validation passes at a slope norm up to five
            // times the loop tolerance; a norm of 0.03 passes although the loop aimed for 0.01.
            final boolean successful = validation.norm() <= Math.max(0.05, SOLVE_TOLERANCE * 5.0);
            return TrimResult.of(
                vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll,
                initial == null ? Measurement.failed("no initial measurement") : initial,
                validation,
                lastJacobian,
                completedIterations,
                successful,
                successful ? "trim sample solved" : "trim sample residual remains high",
                samples
            );
        } catch (final RuntimeException exception) {
            // Runtime exceptions that escape to this handler are reported with the trim at that
            // moment; the iteration label -1 marks the last completed measurement.
            if (verbose) {
                samples.add(current == null ? "no measurement completed" : formatIteration("last", -1, pitch, roll, current));
            }
            return TrimResult.failed(
                vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll,
                exception.getClass().getSimpleName() + ": " + exception.getMessage(),
                samples
            );
        }
    }

    /**
     * Each probe runs a full fresh rig session, so this costs four measurements. Entries are xx =
     * dslopeX/dpitch, xr = dslopeX/droll, zx = dslopeZ/dpitch and zr = dslopeZ/droll, in slope
     * units per degree.
     */
    private static Jacobian jacobian(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final double pitch,
        final double roll,
        final TrimConfig config
    ) {
        final Measurement pitchPlus = measure(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch + JACOBIAN_EPS_DEGREES, roll, config);
        final Measurement pitchMinus = measure(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch - JACOBIAN_EPS_DEGREES, roll, config);
        final Measurement rollPlus = measure(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll + JACOBIAN_EPS_DEGREES, config);
        final Measurement rollMinus = measure(level, center, vxLocal, vyLocal, vzLocal, collectiveDegrees, pitch, roll - JACOBIAN_EPS_DEGREES, config);
        // All four probes must succeed; the failure message joins every probe's message, with
        // empty text for the probes that worked.
        if (!pitchPlus.successful() || !pitchMinus.successful() || !rollPlus.successful() || !rollMinus.successful()) {
            return Jacobian.failed("pitch+=" + pitchPlus.message()
                + " pitch-=" + pitchMinus.message()
                + " roll+=" + rollPlus.message()
                + " roll-=" + rollMinus.message());
        }
        // Central difference over a span of two epsilons
        final double scale = 1.0 / (2.0 * JACOBIAN_EPS_DEGREES);
        // Example: pitch probes giving slopeX 0.3 and -0.1 yield xx = (0.3 - (-0.1)) * 1.0 = 0.4.
        return Jacobian.of(
            (pitchPlus.slopeX() - pitchMinus.slopeX()) * scale,
            (rollPlus.slopeX() - rollMinus.slopeX()) * scale,
            (pitchPlus.slopeZ() - pitchMinus.slopeZ()) * scale,
            (rollPlus.slopeZ() - rollMinus.slopeZ()) * scale
        );
    }

    /**
     * Every call starts a new session from the smoke default spec, so nothing carries over between
     * measurements taken at different trims.
     */
    private static Measurement measure(
        final ServerLevel level,
        final Vec3 center,
        final double vxLocal,
        final double vyLocal,
        final double vzLocal,
        final double collectiveDegrees,
        final double pitchTrimDegrees,
        final double rollTrimDegrees,
        final TrimConfig config
    ) {
        final TrimConfig cfg = TrimConfig.sanitize(config);
        // The spec starts with aerodynamics disabled and is sized for warmup plus measure ticks;
        // cyclic aero is swapped in only after warmup.
        final RotorRigSpec spec = RotorRigSpec.smokeDefault()
            .withMotorOmegaP(cfg.motorOmegaP())
            .withTicks(WARMUP_TICKS + MEASURE_TICKS)
            .withAeroSpec(RotorAeroSpec.disabled());
        // try-with-resources closes the session on every return path, including the early
        // failures.
        try (RotorRigSession session = RotorRigSession.create(
            level,
            new Vector3d(center.x, center.y, center.z),
            spec
        )) {
            for (int tick = 0; tick < WARMUP_TICKS; tick++) {
                session.tick();
                // Invalid state is checked after every tick so the failure message names the phase
                // in which it happened.
                if (session.isInvalid()) {
                    return Measurement.failed("invalid during warmup: " + session.invalidReason());
                }
            }

            final List<OmegaSample> omegaSamples = new ArrayList<>();
            // Sample times are taken relative to the end of warmup, so the fit's time axis starts
            // near zero.
            final double startTime = session.physicsTime();
            // The sink records the x and z components of the fuselage local angular rate at each
            // traced substep; the y component is not used.
            session.setSubstepTraceSink((traceSession, timeStep) -> {
                final Vector3d omega = traceSession.fuselageOmegaLocal();
                omegaSamples.add(new OmegaSample(traceSession.physicsTime() - startTime, omega.x, omega.z));
            });
            // Velocity, collective, both trim angles, the phase and the sanitized lift, drag and
            // legacy flag all go into the cyclic spec set after warmup.
            session.setAeroSpec(RotorAeroSpec.cyclicLocal(
                new Vector3d(vxLocal, vyLocal, vzLocal),
                collectiveDegrees,
                pitchTrimDegrees,
                rollTrimDegrees,
                PHASE_DEGREES,
                cfg.lift(),
                cfg.drag(),
                cfg.legacyAerodynamics()
            ));
            for (int tick = 0; tick < MEASURE_TICKS; tick++) {
                session.tick();
                if (session.isInvalid()) {
                    return Measurement.failed("invalid during measure: " + session.invalidReason());
                }
            }
            // Detaches the sink so the list stops growing before it is read.
            session.setSubstepTraceSink(null);
            // A line fit needs at least two points; fewer leave the slope undefined.
            if (omegaSamples.size() < 2) {
                return Measurement.failed("not enough omega samples");
            }
            // Rotor speed and sample count are read after the last measure tick.
            return new Measurement(
                slopeX(omegaSamples),
                slopeZ(omegaSamples),
                session.rotorSpeed(),
                omegaSamples.size(),
                true,
                ""
            );
        } catch (final RuntimeException exception) {
            // Exceptions from creating or ticking the session become a failed measurement instead
            // of propagating.
            return Measurement.failed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    private static double slopeX(final List<OmegaSample> samples) {
        return slope(samples, true);
    }

    private static double slopeZ(final List<OmegaSample> samples) {
        return slope(samples, false);
    }

    // Least-squares slope of the angular rate over time
    private static double slope(final List<OmegaSample> samples, final boolean xAxis) {
        // Two passes: means first, then centered sums. Example: times 0, 0.05, 0.1 with rates 0,
        // 0.1, 0.2 give means 0.05 and 0.1, numerator 0.01, denominator 0.005, slope 2.
        double meanT = 0.0;
        double meanY = 0.0;
        for (final OmegaSample sample : samples) {
            meanT += sample.time();
            meanY += xAxis ? sample.omegaX() : sample.omegaZ();
        }
        meanT /= samples.size();
        meanY /= samples.size();

        double numerator = 0.0;
        double denominator = 0.0;
        for (final OmegaSample sample : samples) {
            final double dt = sample.time() - meanT;
            final double dy = (xAxis ? sample.omegaX() : sample.omegaZ()) - meanY;
            numerator += dt * dy;
            denominator += dt * dt;
        }
        // A near-zero time spread, such as all samples at one instant, returns slope 0 instead of
        // dividing by zero.
        if (denominator <= 1.0e-12) {
            return 0.0;
        }
        return numerator / denominator;
    }

    // Newton step: solves J * step = -slope, limited to MAX_STEP_DEGREES
    private static Step solve(final Jacobian jacobian, final Measurement measurement) {
        final double det = jacobian.det();
        // A NaN or infinite determinant, or one with magnitude up to 1e-9, fails the step instead
        // of dividing by it.
        if (!Double.isFinite(det) || Math.abs(det) <= 1.0e-9) {
            return Step.failed("singular jacobian det=" + det);
        }

        // Closed-form 2x2 inverse: the inverse of [[xx,xr],[zx,zr]] is [[zr,-xr],[-zx,xx]]/det,
        // applied to (-slopeX,-slopeZ). Example: J = [[2,0],[0,1]] and slope (4,-1) give det 2,
        // pitch -2, roll 1.
        final double rawPitch = (-jacobian.zr() * measurement.slopeX() + jacobian.xr() * measurement.slopeZ()) / det;
        final double rawRoll = (jacobian.zx() * measurement.slopeX() - jacobian.xx() * measurement.slopeZ()) / det;
        double pitch = rawPitch;
        double roll = rawRoll;
        // Scales both components by one factor so the direction is kept. Example: raw (12, 9) has
        // length 15, and scale 8/15 gives (6.4, 4.8).
        final double magnitude = Math.hypot(pitch, roll);
        if (magnitude > MAX_STEP_DEGREES) {
            final double scale = MAX_STEP_DEGREES / magnitude;
            pitch *= scale;
            roll *= scale;
        }
        return new Step(pitch, roll, rawPitch, rawRoll, true, "");
    }

    private static String formatIteration(
        final String label,
        final int iteration,
        final double pitch,
        final double roll,
        final Measurement measurement
    ) {
        return "%s iter=%d pitchTrim=% .6f rollTrim=% .6f slope=(x=% .6f,z=% .6f) norm=%.6f samples=%d rotorSpeed=%.3f"
            .formatted(label, iteration, pitch, roll, measurement.slopeX(), measurement.slopeZ(),
                measurement.norm(), measurement.samples(), measurement.rotorSpeed());
    }

    /**
     * Prints all nine elements in m00 through m22 accessor order, three per group.
     */
    private static String formatMatrix(final Matrix3dc matrix) {
        return "[(%.6f,%.6f,%.6f),(%.6f,%.6f,%.6f),(%.6f,%.6f,%.6f)]"
            .formatted(
                matrix.m00(), matrix.m01(), matrix.m02(),
                matrix.m10(), matrix.m11(), matrix.m12(),
                matrix.m20(), matrix.m21(), matrix.m22()
            );
    }

    /**
     * Solver tuning: a value passed to withMotorOmegaP on the rig spec, lift and drag passed to
     * the cyclic aero spec, and a legacy aerodynamics flag passed alongside them.
     */
    public record TrimConfig(
        double motorOmegaP,
        double lift,
        double drag,
        boolean legacyAerodynamics
    ) {
        /**
         * Used for null configs, and its fields replace any non-finite field.
         */
        public static final TrimConfig DEFAULT = new TrimConfig(30.0, 30.0, 0.0, false);

        /**
         * Example: lift NaN becomes 30, drag -2 becomes 0, and motorOmegaP -5 stays -5, since that
         * field only has non-finite values replaced. Applying it twice gives the same values, so
         * the repeat call in measure changes nothing.
         */
        public static TrimConfig sanitize(final TrimConfig config) {
            if (config == null) {
                return DEFAULT;
            }
            return new TrimConfig(
                finiteOr(config.motorOmegaP(), DEFAULT.motorOmegaP()),
                Math.max(0.0, finiteOr(config.lift(), DEFAULT.lift())),
                Math.max(0.0, finiteOr(config.drag(), DEFAULT.drag())),
                config.legacyAerodynamics()
            );
        }

        private static double finiteOr(final double value, final double fallback) {
            return Double.isFinite(value) ? value : fallback;
        }
    }

    /**
     * Full numeric outcome; stick values are the trim divided by CYCLIC_GAIN_DEGREES_PER_STICK,
     * and samplesLog is an unmodifiable copy.
     */
    public record TrimResult(
        double vxLocal,
        double vyLocal,
        double vzLocal,
        double collectiveDegrees,
        double pitchTrimDegrees,
        double rollTrimDegrees,
        double pitchStick,
        double rollStick,
        double initialSlopeX,
        double initialSlopeZ,
        double initialNorm,
        double residualSlopeX,
        double residualSlopeZ,
        double residualNorm,
        double rotorSpeed,
        int samples,
        int iterations,
        double jacobianXX,
        double jacobianXR,
        double jacobianZX,
        double jacobianZR,
        double jacobianDet,
        double conditionNumber,
        boolean successful,
        String message,
        List<String> samplesLog
    ) {
        /**
         * Jacobian fields fall back to NaN when the loop converged before building one.
         */
        private static TrimResult of(
            final double vxLocal,
            final double vyLocal,
            final double vzLocal,
            final double collectiveDegrees,
            final double pitch,
            final double roll,
            final Measurement initial,
            final Measurement validation,
            final Jacobian jacobian,
            final int iterations,
            final boolean successful,
            final String message,
            final List<String> samples
        ) {
            final double jxx = jacobian == null ? Double.NaN : jacobian.xx();
            final double jxr = jacobian == null ? Double.NaN : jacobian.xr();
            final double jzx = jacobian == null ? Double.NaN : jacobian.zx();
            final double jzr = jacobian == null ? Double.NaN : jacobian.zr();
            final double det = jacobian == null ? Double.NaN : jacobian.det();
            final double condition = jacobian == null ? Double.NaN : jacobian.conditionNumber();
            return new TrimResult(
                vxLocal, vyLocal, vzLocal, collectiveDegrees,
                pitch, roll,
                pitch / CYCLIC_GAIN_DEGREES_PER_STICK, roll / CYCLIC_GAIN_DEGREES_PER_STICK,
                initial.slopeX(), initial.slopeZ(), initial.norm(),
                validation.slopeX(), validation.slopeZ(), validation.norm(),
                validation.rotorSpeed(), validation.samples(), iterations,
                jxx, jxr, jzx, jzr, det, condition,
                successful, message, List.copyOf(samples)
            );
        }

        /**
         * Keeps the inputs and the trim reached, but every measured and Jacobian field is NaN and
         * samples and iterations are 0.
         */
        private static TrimResult failed(
            final double vxLocal,
            final double vyLocal,
            final double vzLocal,
            final double collectiveDegrees,
            final double pitch,
            final double roll,
            final String message,
            final List<String> samples
        ) {
            return new TrimResult(
                vxLocal, vyLocal, vzLocal, collectiveDegrees,
                pitch, roll, pitch / CYCLIC_GAIN_DEGREES_PER_STICK, roll / CYCLIC_GAIN_DEGREES_PER_STICK,
                Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, 0, 0,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                false, message, List.copyOf(samples)
            );
        }
    }

    /**
     * A failed measurement has slopes 0 and therefore norm 0, so callers check successful before
     * using norm.
     */
    private record Measurement(
        double slopeX,
        double slopeZ,
        double rotorSpeed,
        int samples,
        boolean successful,
        String message
    ) {
        static Measurement failed(final String message) {
            return new Measurement(0.0, 0.0, Double.NaN, 0, false, message);
        }

        double norm() {
            return Math.hypot(slopeX, slopeZ);
        }
    }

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
        static Jacobian of(final double xx, final double xr, final double zx, final double zr) {
            final double det = xx * zr - xr * zx;
            // Condition number is the Frobenius norm of J times that of its inverse. A 2x2 inverse
            // holds the same entries up to sign and position, divided by det, so the product is
            // frobenius squared over |det|. Example: [[2,0],[0,1]] gives 5/2 = 2.5.
            final double frobenius = Math.sqrt(xx * xx + xr * xr + zx * zx + zr * zr);
            // A determinant within 1e-12 of zero reports infinite condition; solve rejects such a
            // matrix as well, since its threshold is 1e-9.
            final double inverseFrobenius = Math.abs(det) <= 1.0e-12
                ? Double.POSITIVE_INFINITY
                : Math.sqrt(zr * zr + xr * xr + zx * zx + xx * xx) / Math.abs(det);
            return new Jacobian(xx, xr, zx, zr, det, frobenius * inverseFrobenius, true, "");
        }

        static Jacobian failed(final String message) {
            return new Jacobian(0.0, 0.0, 0.0, 0.0, 0.0, Double.NaN, false, message);
        }
    }

    /**
     * rawPitch and rawRoll keep the unlimited step for logging; pitch and roll are the applied,
     * possibly scaled values.
     */
    private record Step(double pitch, double roll, double rawPitch, double rawRoll, boolean successful, String message) {
        static Step failed(final String message) {
            return new Step(0.0, 0.0, 0.0, 0.0, false, message);
        }
    }

    /**
     * Time is measured from the end of warmup on the session's physics clock, paired with the
     * fuselage local x and z angular rates.
     */
    private record OmegaSample(double time, double omegaX, double omegaZ) {
    }
}
