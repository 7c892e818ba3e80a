/*
 * Turns operator controls into the aircraft's net aerodynamic force, torque and angular
 * acceleration in model-local coordinates. The mixer turns the control into one angle per flap.
 * For each flap, the velocity at its center and its resolved normal feed CompactFlapAeroModel, and
 * the flap force becomes a torque about the center of mass. The summed torque, minus the
 * gyroscopic term, goes through the inverse inertia to give angular acceleration. controlDelta
 * runs evaluate twice, to separate the command's effect from the response that the state alone
 * produces.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import com.brabefen.taov.arcade.infrastructure.calibration.aerodynamics.CompactFlapAeroModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Converts compact flap angles to aerodynamic forces, then to model-local
 * angular acceleration using the aircraft's center of mass and inertia tensor.
 */
public final class FixedWingAeroModel {
    private final FixedWingAircraftSpec spec;
    private final FixedWingMixer mixer;
    /**
     * Inverted once here. FixedWingAircraftSpec rejects tensors whose determinant is below 1e-12,
     * so the inverse exists.
     */
    private final Matrix3d inverseInertia;

    public FixedWingAeroModel(FixedWingAircraftSpec spec, FixedWingMixer mixer) {
        this.spec = spec;
        this.mixer = mixer;
        this.inverseInertia = new Matrix3d(spec.inertiaAboutCenterOfMassLocal()).invert();
    }

    public FixedWingAircraftSpec spec() {
        return spec;
    }

    public FixedWingMixer mixer() {
        return mixer;
    }

    public FixedWingResponse evaluate(FixedWingState state, FixedWingControl control) {
        // Validated before the loop, so angles.get below finds a non-null, finite value for every
        // flap name.
        Map<String, Double> angles = validateMixerOutput(mixer.mix(control));
        Vector3d totalForce = new Vector3d();
        Vector3d totalTorque = new Vector3d();
        List<FixedWingResponse.SurfaceResponse> surfaces = new ArrayList<>(spec.flaps().size());
        Vector3d baseVelocity = new Vector3d(state.velocityLocal());
        Vector3d angularVelocity = new Vector3d(state.angularVelocityLocal());

        for (FixedWingFlapSpec flap : spec.flaps()) {
            // Lever arm from the center of mass. For left_f of the measured fighter it is (6,0,-1)
            // − (0,0.931164,-2.333063) = (6,-0.931164,1.333063).
            Vector3d arm = new Vector3d(flap.centerLocal()).sub(spec.centerOfMassFromOrigin());
            // Rigid-body point velocity v + ω × r, so a rotating aircraft sees different airflow
            // at each flap.
            Vector3d pointVelocity = new Vector3d(angularVelocity).cross(arm).add(baseVelocity);
            double angleDegrees = angles.get(flap.name());
            Vector3d normal = CompactFlapNormalResolver.resolveLocal(flap, angleDegrees);
            CompactFlapAeroModel.Result aero = CompactFlapAeroModel.evaluate(
                    normal,
                    pointVelocity,
                    flap.lift(),
                    flap.drag(),
                    flap.legacyAerodynamics());
            Vector3d force = new Vector3d(aero.force());
            // Torque about the center of mass is r × F, with the arm first; reversing the cross
            // product would flip every torque's sign.
            Vector3d torque = new Vector3d(arm).cross(force);
            totalForce.add(force);
            totalTorque.add(torque);
            surfaces.add(new FixedWingResponse.SurfaceResponse(
                    flap.name(),
                    CompactFlapNormalResolver.currentAngleDegrees(flap, angleDegrees),
                    arm,
                    normal,
                    pointVelocity,
                    force,
                    torque,
                    aero.attackAngleRadians()));
        }

        // Euler's rotation equation: I⁻¹(τ − ω × Iω). The gyroscopic term ω × Iω is zero when ω is
        // zero or is an eigenvector of I.
        Vector3d angularMomentum = new Matrix3d(spec.inertiaAboutCenterOfMassLocal())
                .transform(angularVelocity, new Vector3d());
        Vector3d gyroscopicTorque = new Vector3d(angularVelocity).cross(angularMomentum);
        Vector3d angularAcceleration = inverseInertia
                .transform(new Vector3d(totalTorque).sub(gyroscopicTorque), new Vector3d());
        return new FixedWingResponse(totalForce, totalTorque, angularAcceleration, surfaces);
    }

    private Map<String, Double> validateMixerOutput(Map<String, Double> angles) {
        if (angles == null) {
            throw new IllegalStateException("fixed-wing mixer returned null");
        }
        Set<String> expected = new HashSet<>();
        for (FixedWingFlapSpec flap : spec.flaps()) {
            expected.add(flap.name());
        }
        // Set equality rejects both missing and unknown flap names, and the message lists each
        // group separately.
        if (!angles.keySet().equals(expected)) {
            Set<String> missing = new HashSet<>(expected);
            missing.removeAll(angles.keySet());
            Set<String> extra = new HashSet<>(angles.keySet());
            extra.removeAll(expected);
            throw new IllegalStateException("mixer flap outputs mismatch; missing=" + missing + ", unknown=" + extra);
        }
        for (Map.Entry<String, Double> entry : angles.entrySet()) {
            // The null check comes first, because Double.isFinite unboxes the value.
            if (entry.getValue() == null || !Double.isFinite(entry.getValue())) {
                throw new IllegalStateException("mixer returned non-finite angle for " + entry.getKey());
            }
        }
        return angles;
    }

    /**
     * Returns the change in angular acceleration caused by the operator command,
     * relative to the response with zero control.
     */
    public Vector3d controlDelta(
            FixedWingState state,
            FixedWingControl control,
            Vector3d destination) {
        // Subtracting the zero-control response removes everything the state alone causes,
        // including flap forces at neutral angles and the gyroscopic term. The difference is
        // written into destination and returned.
        Vector3d withControl = new Vector3d(evaluate(state, control).angularAccelerationLocal());
        Vector3d baseline = new Vector3d(evaluate(state, FixedWingControl.ZERO).angularAccelerationLocal());
        return withControl.sub(baseline, destination);
    }
}
