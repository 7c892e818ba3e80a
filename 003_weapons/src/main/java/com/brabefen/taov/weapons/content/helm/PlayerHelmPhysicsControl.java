/*
 * Each physics step, turns the supplied helm config and the body's current motion into one
 * world-space control force and one control torque, then records forward speed, yaw rate and
 * coupled pivot in the telemetry. The torque sums three parts: a term scaled from inertia times
 * angular velocity, a yaw-rate drive toward the coupled pivot, and a stabiliser turning the body's
 * up axis toward a banked target. The force drives forward speed toward the lerped thrust and
 * damps velocity off the forward axis. Lerped values are read before the control context is
 * updated with this step's inputs.
 */
package com.brabefen.taov.weapons.content.helm;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import java.util.Objects;
import java.util.function.Supplier;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PlayerHelmPhysicsControl implements PhysicsControl {
    /**
     * Threshold for squared lengths treated as zero, and the floor for any computed axis inertia,
     * which keeps later scaling free of zero inertia.
     */
    private static final double EPSILON = 1.0E-12;

    /**
     * Read anew on every tick, so config changes apply from the next step; a null or inactive
     * config makes the tick do nothing.
     */
    private final Supplier<PlayerHelmPhysicsConfig> config;
    private final PlayerHelmControlContext controlContext;
    private final PlayerHelmTelemetry telemetry;

    public PlayerHelmPhysicsControl(
            Supplier<PlayerHelmPhysicsConfig> config,
            PlayerHelmControlContext controlContext,
            PlayerHelmTelemetry telemetry
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.controlContext = Objects.requireNonNull(controlContext, "controlContext");
        this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
    }

    @Override
    public void tick(PhysicsStepContext context) {
        PlayerHelmPhysicsConfig cfg = config.get();
        if (cfg == null || !cfg.active()) {
            return;
        }
        PhysicsBodyView body = context.self();
        if (body.isEmpty()) {
            return;
        }

        PlayerHelmControlProperty property = cfg.property();
        // A non-finite or negative mass becomes zero, which zeroes both force terms.
        double mass = Math.max(0.0d, finiteOr(body.mass(), 0.0d));
        Matrix3dc inertiaTensor = body.inertiaTensor();

        // A null or near-zero configured direction falls back to body +Z.
        Vector3d fwdLocal = normalizeOrDefault(cfg.directionLocal(), new Vector3d(0.0d, 0.0d, 1.0d));
        Vector3d fwdWorld = normalizeOrDefault(body.bodyToWorldDirection(fwdLocal, new Vector3d()), new Vector3d(0.0d, 0.0d, 1.0d));
        Vector3d upLocal = new Vector3d(0.0d, 1.0d, 0.0d);
        Vector3d upWorld = normalizeOrDefault(body.bodyToWorldDirection(upLocal, new Vector3d()), new Vector3d(0.0d, 1.0d, 0.0d));

        Vector3d omegaWorld = new Vector3d(body.omega());
        Vector3d omegaLocal = body.worldToBodyDirection(omegaWorld, new Vector3d());
        Vector3d velocityWorld = new Vector3d(body.velocity());
        Vector3d velocityLocal = body.worldToBodyDirection(velocityWorld, new Vector3d());
        double velFwd = velocityLocal.dot(fwdLocal);

        double drive = controlContext.lerpedThrust();
        controlContext.lerpedPivot();
        double coupledPivot = controlContext.lerpedCoupledPivot(property.fwdCoupleRatio);

        // The result is scaled by rotDamp, so the sign of that coefficient decides whether this
        // term opposes or adds to spin.
        Vector3d rotDampLocal = inertiaTimesLocal(inertiaTensor, omegaLocal)
                .mul(property.rotDamp);
        Vector3d rotDampWorld = body.bodyToWorldDirection(rotDampLocal, new Vector3d());

        double pivotInertia = axisInertiaLocal(inertiaTensor, upLocal);
        // Proportional yaw-rate control about local up: for rotPivotDrive 2, coupledPivot 1,
        // omega.y 0.5 and up-axis inertia 4, the torque is 2 × 0.5 × 4 = 4.
        Vector3d rotPivotLocal = upLocal
                .mul(property.rotPivotDrive * (coupledPivot - omegaLocal.y()) * pivotInertia, new Vector3d());

        // Torque that rotates the body's up axis towards the banked target up direction
        Vector3d targetUpWorld = targetUpWorld(velocityWorld, velFwd, coupledPivot);
        Vector3d stabAxisWorld = upWorld.cross(targetUpWorld, new Vector3d());
        // Stays zero when up and target are parallel, or exactly opposite, since then the cross
        // product vanishes and no axis exists.
        double stabErr = 0.0d;
        if (stabAxisWorld.lengthSquared() > EPSILON) {
            stabAxisWorld.normalize();
            stabErr = upWorld.angle(targetUpWorld);
        }
        // A zero axis yields EPSILON inertia here, but stabErr is then zero, so the torque stays
        // zero.
        double stabInertia = axisInertiaWorld(body, inertiaTensor, stabAxisWorld);
        Vector3d rotStabWorld = stabAxisWorld
                .mul(property.rotStabDrive * stabInertia * stabErr, new Vector3d());

        Vector3d fwdDriveLocal = fwdLocal
                .mul(property.fwdThrustDrive * (drive - velFwd) * mass, new Vector3d());
        Vector3d fwdDampWorld = tangent(velocityWorld, fwdWorld)
                .mul(property.fwdDamp * mass, new Vector3d());

        Vector3d controlTorque = new Vector3d()
                .add(rotDampWorld)
                .add(body.bodyToWorldDirection(rotPivotLocal, new Vector3d()))
                .add(rotStabWorld);
        Vector3d controlForce = new Vector3d()
                .add(body.bodyToWorldDirection(fwdDriveLocal, new Vector3d()))
                .add(fwdDampWorld);

        // Called after the forces are built, so this step's forces use lerped values from before
        // this update.
        controlContext.update(
                property.cruiseAccelerationRate,
                cfg.thrust(),
                property.cruiseMaxAcceleration,
                property.cruiseAngularAccelerationRate,
                cfg.pivot(),
                property.cruiseMaxAngularAcceleration,
                context.timeStep(),
                cfg.maxPivot(),
                cfg.maxThrust()
        );

        // Non-finite components are zeroed so one bad input cannot put NaN into the physics step.
        context.forces().applyWorldForce(sanitize(controlForce));
        context.forces().applyWorldTorque(sanitize(controlTorque));
        telemetry.update(velFwd, omegaLocal.y(), coupledPivot);
    }

    // Component of value perpendicular to reference (reference assumed normalized)
    private static Vector3d tangent(Vector3dc value, Vector3dc reference) {
        return value.sub(reference.mul(value.dot(reference), new Vector3d()), new Vector3d());
    }

    // World up tilted sideways in proportion to forward speed and turn rate; plain up when nearly still
    private static Vector3d targetUpWorld(Vector3dc velocityWorld, double velFwd, double coupledPivot) {
        Vector3d velocityHorizontal = new Vector3d(velocityWorld.x(), 0.0d, velocityWorld.z());
        // Below a horizontal speed of 0.1 (squared 0.01) there is no reliable heading, so no bank
        // is applied.
        if (velocityHorizontal.lengthSquared() <= 0.01d) {
            return new Vector3d(0.0d, 1.0d, 0.0d);
        }
        velocityHorizontal.normalize();
        // For horizontal velocity +Z this gives (-1,0,0); with velFwd 10 and coupledPivot 1 the
        // tilt is -0.2, so the target is (-0.2,1,0) normalised.
        Vector3d rightWorld = velocityHorizontal.cross(new Vector3d(0.0d, 1.0d, 0.0d), new Vector3d());
        double tiltMagnitude = velFwd * coupledPivot * (-0.02d);
        return new Vector3d(0.0d, 1.0d, 0.0d)
                .sub(rightWorld.mul(tiltMagnitude))
                .normalize();
    }

    /**
     * Maps the world axis into body space first, because the inertia tensor is expressed in body
     * coordinates.
     */
    private static double axisInertiaWorld(PhysicsBodyView body, Matrix3dc inertiaTensor, Vector3dc axisWorld) {
        Vector3d axisLocal = body.worldToBodyDirection(axisWorld, new Vector3d());
        return axisInertiaLocal(inertiaTensor, axisLocal);
    }

    private static double axisInertiaLocal(Matrix3dc inertiaTensor, Vector3dc axisLocal) {
        return axisInertiaLocal(inertiaTensor, axisLocal.x(), axisLocal.y(), axisLocal.z());
    }

    // Moment of inertia about the given axis (a^T I a), never below EPSILON
    private static double axisInertiaLocal(Matrix3dc inertiaTensor, double x, double y, double z) {
        double lengthSq = x * x + y * y + z * z;
        if (lengthSq < EPSILON) {
            return EPSILON;
        }
        // Normalising makes the result depend only on the axis direction, not its length.
        double invLength = 1.0d / Math.sqrt(lengthSq);
        x *= invLength;
        y *= invLength;
        z *= invLength;

        Vector3d inertiaAxis = inertiaTimesLocal(inertiaTensor, x, y, z);
        // The absolute value and EPSILON floor keep the inertia positive even for a degenerate
        // tensor.
        return Math.max(EPSILON, Math.abs(x * inertiaAxis.x() + y * inertiaAxis.y() + z * inertiaAxis.z()));
    }

    private static Vector3d inertiaTimesLocal(Matrix3dc inertiaTensor, Vector3dc vector) {
        return inertiaTimesLocal(inertiaTensor, vector.x(), vector.y(), vector.z());
    }

    /**
     * Plain matrix-times-vector: in JOML's mColumnRow naming, each output is one row of the tensor
     * dotted with (x,y,z).
     */
    private static Vector3d inertiaTimesLocal(Matrix3dc inertiaTensor, double x, double y, double z) {
        double ix = inertiaTensor.m00() * x + inertiaTensor.m10() * y + inertiaTensor.m20() * z;
        double iy = inertiaTensor.m01() * x + inertiaTensor.m11() * y + inertiaTensor.m21() * z;
        double iz = inertiaTensor.m02() * x + inertiaTensor.m12() * y + inertiaTensor.m22() * z;
        return new Vector3d(ix, iy, iz);
    }

    private static Vector3d normalizeOrDefault(Vector3dc value, Vector3d fallback) {
        // The fallback is copied rather than returned, so callers may mutate the result freely.
        Vector3d vector = value == null ? new Vector3d(fallback) : new Vector3d(value);
        if (vector.lengthSquared() < EPSILON) {
            vector.set(fallback);
        }
        return vector.normalize();
    }

    private static Vector3d sanitize(Vector3d value) {
        if (!Double.isFinite(value.x)) {
            value.x = 0.0d;
        }
        if (!Double.isFinite(value.y)) {
            value.y = 0.0d;
        }
        if (!Double.isFinite(value.z)) {
            value.z = 0.0d;
        }
        return value;
    }

    /**
     * Keeps body values such as mass from carrying NaN or infinity into the forces.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
