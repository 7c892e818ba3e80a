/*
 * Computes the rotor-averaged force, torque about the centre of mass and angular acceleration of a
 * helicopter body for one state and one control input. The constructor caches the inertia, its
 * inverse, and the rotor hub and tail force point as offsets from the centre of mass. evaluate
 * sweeps the rotor through evenly spaced azimuths, tilts a flap normal for each blade by
 * collective and cyclic, and sums the weighted flap forces from CompactFlapAeroModel together with
 * a tail force. The summed torque then goes through Euler's rigid-body equation to give the
 * angular acceleration.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import com.brabefen.taov.arcade.infrastructure.calibration.aerodynamics.CompactFlapAeroModel;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class HelicopterAveragedAeroModel {

    /**
     * The rotor spins about local +Y, so a blade point moves with rotorSpeed * (Y x r).
     */
    private static final Vector3d ROTOR_AXIS = new Vector3d(0.0, 1.0, 0.0);
    /**
     * Untilted flap normal; each sample tilts it about the blade's own radial.
     */
    private static final Vector3d FLAP_BASE_NORMAL = new Vector3d(0.0, 1.0, 0.0);

    private final HelicopterAveragedSpec spec;
    private final Matrix3d inertia;
    private final Matrix3d inverseInertia;
    private final Vector3d rotorCenterFromCenterOfMass;
    private final Vector3d tailPointFromCenterOfMass;

    public HelicopterAveragedAeroModel(final HelicopterAveragedSpec spec) {
        this.spec = spec;
        this.inertia = new Matrix3d(spec.fuselageInertiaAboutCenterOfMassLocal());
        // Inverted once here; the spec rejects determinants at or below 1e-12, so the inverse
        // exists.
        this.inverseInertia = new Matrix3d(inertia).invert();
        // Offsets are taken from the centre of mass so that r x F below gives torque about that
        // point.
        this.rotorCenterFromCenterOfMass = new Vector3d(spec.rotorCenterFromOrigin())
                .sub(spec.fuselageCenterOfMassFromOrigin());
        this.tailPointFromCenterOfMass = new Vector3d(spec.tailForcePointFromOrigin())
                .sub(spec.fuselageCenterOfMassFromOrigin());
    }

    public HelicopterAveragedSpec spec() {
        return spec;
    }

    public HelicopterAveragedResponse evaluate(
            final HelicopterAveragedState state,
            final HelicopterAveragedControl control
    ) {
        final Vector3d totalForce = new Vector3d();
        final Vector3d totalTorque = new Vector3d();
        final double phase = Math.toRadians(spec.cyclicPhaseDegrees());
        // Each azimuth sample weighs 1/N, so every blade contributes its average over one
        // revolution and the blades are summed; e.g. with 360 samples and 4 blades, each of the
        // 1440 flap forces is scaled by 1/360.
        final double sampleWeight = 1.0 / spec.azimuthSamples();

        for (int sample = 0; sample < spec.azimuthSamples(); sample++) {
            // Evenly spaced angles; with N = 4 these are 0, pi/2, pi and 3pi/2.
            final double rotorAngle = 2.0 * Math.PI * sample / spec.azimuthSamples();
            for (final Vector3dc radialAtZero : spec.bladeRadialsAtZeroAzimuth()) {
                final Vector3d radial = new Vector3d(radialAtZero).rotateY(rotorAngle);
                final Vector3d bladeRadius = new Vector3d(radial).mul(spec.rotorRadius());
                final Vector3d pointFromCenterOfMass =
                        new Vector3d(rotorCenterFromCenterOfMass).add(bladeRadius);

                // Azimuth is measured from +Z toward +X, so a radial of (0,0,1) gives 0 and
                // (1,0,0) gives pi/2.
                final double azimuth = Math.atan2(radial.x, radial.z);
                // Flap angle in degrees: collective minus the cyclic harmonics shifted by the
                // phase; where azimuth + phase is 0, only the pitch cyclic subtracts, and at pi/2
                // only the roll cyclic does.
                final double flapAngle = control.collectiveDegrees()
                        - control.pitchCyclicDegrees() * Math.cos(azimuth + phase)
                        - control.rollCyclicDegrees() * Math.sin(azimuth + phase);
                final Vector3d normal = new Vector3d(FLAP_BASE_NORMAL)
                        .rotateAxis(Math.toRadians(flapAngle), radial.x, radial.y, radial.z);

                // Flap velocity is body velocity plus omega x r about the centre of mass plus
                // rotor spin about the hub (Y * rotorSpeed crossed with the blade radius).
                final Vector3d velocityAtFlap = new Vector3d(state.velocityLocal())
                        .add(new Vector3d(state.angularVelocityLocal()).cross(pointFromCenterOfMass))
                        .add(new Vector3d(ROTOR_AXIS).mul(state.rotorSpeed()).cross(bladeRadius));
                final Vector3d force = new Vector3d(CompactFlapAeroModel.evaluate(
                        normal,
                        velocityAtFlap,
                        spec.lift(),
                        spec.drag(),
                        spec.legacyAerodynamics()
                ).force()).mul(sampleWeight);
                totalForce.add(force);
                // Torque about the centre of mass from r x F, using the already weighted force.
                totalTorque.add(new Vector3d(pointFromCenterOfMass).cross(force));
            }
        }

        // The direction is normalized by the spec, so control.tailForce is the force magnitude,
        // applied at the tail point.
        final Vector3d tailForce = new Vector3d(spec.tailForceDirectionLocal()).mul(control.tailForce());
        totalForce.add(tailForce);
        totalTorque.add(new Vector3d(tailPointFromCenterOfMass).cross(tailForce));

        // Euler's rigid-body equation: I * alpha = torque - omega x (I * omega)
        final Vector3d angularMomentum =
                inertia.transform(state.angularVelocityLocal(), new Vector3d());
        final Vector3d gyroscopicTorque =
                new Vector3d(state.angularVelocityLocal()).cross(angularMomentum);
        // alpha = I^-1 * (torque - omega x I*omega), with the gyroscopic term taken from the
        // current angular velocity.
        final Vector3d angularAcceleration = inverseInertia.transform(
                new Vector3d(totalTorque).sub(gyroscopicTorque),
                new Vector3d()
        );
        return new HelicopterAveragedResponse(totalForce, totalTorque, angularAcceleration);
    }
}
