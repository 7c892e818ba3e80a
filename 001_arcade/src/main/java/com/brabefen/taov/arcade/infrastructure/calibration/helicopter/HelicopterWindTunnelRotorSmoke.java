/*
 * Runs a one-off rotor rig check on the server. It builds the default rig spec, opens a
 * RotorRigSession at the given centre and ticks it for the spec's tick count. Along the way it
 * logs the spec settings and periodic readings of rotor speed, body spin, positions and
 * per-station tip offsets. The run passes only when the session stays valid and the final rotor
 * speed reaches 80% of the target in the target's direction. Any RuntimeException, including one
 * thrown while closing the session, becomes a failed result.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class HelicopterWindTunnelRotorSmoke {
    private HelicopterWindTunnelRotorSmoke() {
    }

    public static WindTunnelSmokeResult run(ServerLevel level, Vec3 center) {
        RotorRigSpec spec = RotorRigSpec.smokeDefault();
        // Try-with-resources closes the session on every exit path. Because the catch clause
        // belongs to this same try, an exception from creating or closing the session is also
        // turned into a failed result.
        try (RotorRigSession session = RotorRigSession.create(level, new Vector3d(center.x, center.y, center.z), spec)) {
            List<String> samples = new ArrayList<>();
            samples.add("targetRotorSpeed=%.3f bladeCenterOfMassOffset=%s bladeFlapPlaneOffset=%s".formatted(
                spec.targetRotorSpeed(),
                formatVector(spec.bladeCenterOfMassOffset()),
                formatVector(spec.bladeFlapPlaneOffset())
            ));

            for (int tick = 0; tick < spec.ticks(); tick++) {
                session.tick();
                if (session.isInvalid()) {
                    // The reported tick is 1-based to match the sample lines, and the loop stops
                    // at the first invalid tick, so later ticks never run.
                    samples.add("invalidAtTick=%d reason=%s".formatted(tick + 1, session.invalidReason()));
                    break;
                }

                // Samples at 1-based ticks 1, 5, 10, 20, 40, 80 and 120; entries past spec.ticks()
                // are simply never reached. Poses are refreshed before the position and station
                // readbacks below.
                if (tick == 0 || tick == 4 || tick == 9 || tick == 19 || tick == 39 || tick == 79 || tick == 119) {
                    session.updatePoses();
                    Vector3d fuselageOmega = session.fuselageOmega();
                    Vector3d bladeOmega = session.bladeOmega();
                    Vector3d fuselagePosition = session.fuselagePosition();
                    Vector3d bladePosition = session.bladeBodyPosition();
                    double rotorSpeed = session.rotorSpeed();
                    samples.add("tick=%d substeps=%d simTime=%.3f rotorSpeed=%.3f bladeOmega=(%.3f,%.3f,%.3f) fuselageOmega=(%.3f,%.3f,%.3f) bladePos=(%.3f,%.3f,%.3f) fuselagePos=(%.3f,%.3f,%.3f)".formatted(
                        tick + 1,
                        session.physicsSubsteps(),
                        session.physicsTime(),
                        rotorSpeed,
                        bladeOmega.x,
                        bladeOmega.y,
                        bladeOmega.z,
                        fuselageOmega.x,
                        fuselageOmega.y,
                        fuselageOmega.z,
                        bladePosition.x,
                        bladePosition.y,
                        bladePosition.z,
                        fuselagePosition.x,
                        fuselagePosition.y,
                        fuselagePosition.z
                    ));
                    samples.add(formatStations(session.stationSnapshots()));
                }
            }

            // An invalid session yields NaN, and the check below also short-circuits on invalid,
            // so a broken rig cannot count as spun up.
            double finalRotorSpeed = session.isInvalid() ? Double.NaN : session.rotorSpeed();
            boolean reachedSpeed = !session.isInvalid() && reachedSignedSpeed(finalRotorSpeed, spec.targetRotorSpeed(), 0.80D);
            String message = reachedSpeed
                ? "single blade-body rotor rig smoke passed"
                : "single blade-body rotor rig did not spin up enough";
            return new WindTunnelSmokeResult(reachedSpeed, message, List.copyOf(samples));
        } catch (RuntimeException exception) {
            return WindTunnelSmokeResult.failed(exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Signed threshold check: with target -10 and fraction 0.8, speed -9 gives (-1)(-9) = 9 ≥ 8
     * and passes, while +9 gives -9 and fails. A non-finite input, or a target within 1e-12 of
     * zero, always fails because no direction can be taken from it.
     */
    private static boolean reachedSignedSpeed(double speed, double target, double fraction) {
        if (!Double.isFinite(speed) || !Double.isFinite(target) || Math.abs(target) <= 1.0E-12D) {
            return false;
        }
        return Math.signum(target) * speed >= Math.abs(target) * fraction;
    }

    private static String formatVector(Vector3dc value) {
        if (value == null) {
            return "(null)";
        }
        return "(%.6f,%.6f,%.6f)".formatted(value.x(), value.y(), value.z());
    }

    /**
     * Joins one a<index>Tip=(x,y,z) entry per station with single spaces. An empty list yields "no
     * stations" because reduce then returns an empty Optional.
     */
    private static String formatStations(List<RotorRigSession.RotorStationSnapshot> stations) {
        return stations.stream()
            .map(station -> "a%dTip=(%.3f,%.3f,%.3f)".formatted(
                station.index(),
                station.relativeTip().x,
                station.relativeTip().y,
                station.relativeTip().z
            ))
            .reduce((left, right) -> left + " " + right)
            .orElse("no stations");
    }
}
