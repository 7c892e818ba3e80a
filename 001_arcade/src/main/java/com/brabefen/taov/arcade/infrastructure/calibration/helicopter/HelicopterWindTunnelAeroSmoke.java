/*
 * Runs two short simulated rotor rig cases, each with a fixed fake airflow velocity and flap
 * angle, and folds them into one pass/fail result with text samples. run builds the case list and
 * hands each case to runCase. runCase opens a RotorRigSession, ticks it up to 80 times, logs
 * snapshots at chosen ticks, then passes the case only if aero forces were applied and the rotor
 * reached three quarters of its target speed with the right sign. One failing case fails the whole
 * result, but every case still runs and logs.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class HelicopterWindTunnelAeroSmoke {
    private HelicopterWindTunnelAeroSmoke() {}

    public static WindTunnelSmokeResult run(ServerLevel level, Vec3 center) {
        List<CaseSpec> cases = List.of(
                new CaseSpec("hover_pitch3", new Vector3d(0.0, 0.0, 0.0), 3.0),
                new CaseSpec("forward_z20_pitch3", new Vector3d(0.0, 0.0, 20.0), 3.0)
        );
        List<String> samples = new ArrayList<>();
        boolean successful = true;
        for (CaseSpec caseSpec : cases) {
            CaseResult result = runCase(level, center, caseSpec);
            samples.addAll(result.samples());
            // Uses &= rather than a short-circuit so later cases still run and add their samples
            // after an earlier case fails.
            successful &= result.successful();
        }
        String message = successful ? "virtual compact flap aero smoke passed" : "virtual compact flap aero smoke failed";
        return new WindTunnelSmokeResult(successful, message, List.copyOf(samples));
    }

    private static CaseResult runCase(ServerLevel level, Vec3 center, CaseSpec caseSpec) {
        // 80 ticks makes the last snapshot index (79) the final tick of the run.
        RotorRigSpec spec = RotorRigSpec.smokeDefault()
                .withTicks(80)
                .withAeroSpec(RotorAeroSpec.smoke(caseSpec.fakeVelocityWorld(), caseSpec.flapAngleDegrees()));
        // try-with-resources closes the session on the normal return, on an early break and on an
        // exception.
        try (RotorRigSession session = RotorRigSession.create(level, new Vector3d(center.x, center.y, center.z), spec)) {
            List<String> samples = new ArrayList<>();
            // The header sample records the case inputs and the rig's aero settings, so each block
            // of samples can be read on its own.
            samples.add("case=%s fakeVelocity=(%.3f,%.3f,%.3f) targetRotorSpeed=%.3f flapAngle=%.3f lift=%.1f drag=%.1f legacy=%s"
                    .formatted(caseSpec.name(), caseSpec.fakeVelocityWorld().x(), caseSpec.fakeVelocityWorld().y(),
                            caseSpec.fakeVelocityWorld().z(), spec.targetRotorSpeed(), caseSpec.flapAngleDegrees(),
                            spec.aeroSpec().lift(), spec.aeroSpec().drag(), spec.aeroSpec().legacyAerodynamics()));
            for (int tick = 0; tick < spec.ticks(); tick++) {
                session.tick();
                // Validity is checked after every tick. The sample reports tick + 1 as a 1-based
                // tick count. The break skips the remaining ticks, but the summary below still
                // runs and the case then fails.
                if (session.isInvalid()) {
                    samples.add("case=%s invalidAtTick=%d reason=%s"
                            .formatted(caseSpec.name(), tick + 1, session.invalidReason()));
                    break;
                }
                // Snapshots fall on 1-based ticks 1, 5, 10, 20, 40 and 80. updatePoses is called
                // before the state reads, and only on these ticks.
                if (tick == 0 || tick == 4 || tick == 9 || tick == 19 || tick == 39 || tick == 79) {
                    session.updatePoses();
                    Vector3d bladeOmega = session.bladeOmega();
                    Vector3d fuselageOmega = session.fuselageOmega();
                    Vector3d fuselagePosition = session.fuselagePosition();
                    Vector3d force = session.lastAeroForceWorld();
                    Vector3d torque = session.lastAeroTorqueWorld();
                    Vector3d impulse = session.cumulativeAeroImpulseWorld();
                    Vector3d torqueImpulse = session.cumulativeAeroTorqueImpulseWorld();
                    samples.add("case=%s tick=%d substeps=%d simTime=%.3f rotorSpeed=%.3f aeroN=%d force=(%.3f,%.3f,%.3f) torque=(%.3f,%.3f,%.3f) cumImpulse=(%.3f,%.3f,%.3f) cumTorqueImpulse=(%.3f,%.3f,%.3f) bladeOmega=(%.3f,%.3f,%.3f) fuselageOmega=(%.3f,%.3f,%.3f) fuselagePos=(%.3f,%.3f,%.3f)"
                            .formatted(caseSpec.name(), tick + 1, session.physicsSubsteps(), session.physicsTime(),
                                    session.rotorSpeed(), session.lastAeroApplications(),
                                    force.x, force.y, force.z, torque.x, torque.y, torque.z,
                                    impulse.x, impulse.y, impulse.z,
                                    torqueImpulse.x, torqueImpulse.y, torqueImpulse.z,
                                    bladeOmega.x, bladeOmega.y, bladeOmega.z,
                                    fuselageOmega.x, fuselageOmega.y, fuselageOmega.z,
                                    fuselagePosition.x, fuselagePosition.y, fuselagePosition.z));
                }
            }
            boolean appliedAero = session.totalAeroApplications() > 0;
            // An invalid session reports NaN, so the summary shows no rotor speed instead of a
            // value from a broken session.
            double finalRotorSpeed = session.isInvalid() ? Double.NaN : session.rotorSpeed();
            boolean spunUp = !session.isInvalid()
                    && reachedSignedSpeed(finalRotorSpeed, spec.targetRotorSpeed(), 0.75);
            samples.add("case=%s appliedAero=%s totalAeroN=%d finalRotorSpeed=%.3f"
                    .formatted(caseSpec.name(), appliedAero, session.totalAeroApplications(), finalRotorSpeed));
            // Passing needs a valid session, at least one aero application in total, and a spun-up
            // rotor.
            return new CaseResult(!session.isInvalid() && appliedAero && spunUp, samples);
        } catch (RuntimeException exception) {
            return new CaseResult(false, List.of("case=%s failed=%s: %s"
                    .formatted(caseSpec.name(), exception.getClass().getSimpleName(), exception.getMessage())));
        }
    }

    /**
     * Sign-aware threshold: the speed must be on the target's side of zero and reach the given
     * fraction of its magnitude. Example: target -40 with fraction 0.75 needs -speed >= 30, so -35
     * passes and +35 fails. A target that is non-finite or within 1e-12 of zero always fails.
     */
    private static boolean reachedSignedSpeed(double speed, double target, double fraction) {
        if (!Double.isFinite(speed) || !Double.isFinite(target) || Math.abs(target) <= 1.0e-12) {
            return false;
        }
        return Math.signum(target) * speed >= Math.abs(target) * fraction;
    }

    private record CaseSpec(String name, Vector3d fakeVelocityWorld, double flapAngleDegrees) {}

    private record CaseResult(boolean successful, List<String> samples) {}
}
