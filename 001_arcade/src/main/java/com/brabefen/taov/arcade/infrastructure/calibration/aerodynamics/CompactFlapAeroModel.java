/*
 * Computes the aerodynamic force on one flat flap from its unit normal and the local air velocity
 * at the flap, both in the same frame. The velocity is split into its in-plane part and the full
 * vector, which give a signed attack angle. From that angle come a lift magnitude along either the
 * normal or the normal's part perpendicular to the velocity, and a drag magnitude opposite the
 * velocity. Null, non-finite or near-zero inputs short-circuit to the shared zero result, so no
 * NaN reaches callers. Each call is stateless and builds fresh vectors for its Result.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.aerodynamics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Compact single-flap aerodynamic model.
 */
public final class CompactFlapAeroModel {
    /**
     * Multiplies both the lift and the drag magnitude, so flap coefficients act in units 1000
     * times larger than the resulting force.
     */
    public static final double SABLE_FORCE_SCALE = 0.001;

    /**
     * Compared against squared lengths, so any vector shorter than about 1e-6 is treated as zero.
     */
    private static final double EPSILON = 1e-12;
    /**
     * Upper bound on each force magnitude, which keeps huge coefficients or speeds from reaching
     * Infinity.
     */
    private static final double MAX_FORCE_COMPONENT = 1.0e12;

    private CompactFlapAeroModel() {
    }

    /**
     * Evaluates lift and drag for one flap in compact single-flap mode.
     *
     * <p>The velocity is projected onto the flap plane (its component along the normal is
     * removed) and the attack angle is measured between the projected and the full velocity.
     * When the velocity is parallel to the normal the projection is zero and no force is emitted.
     */
    public static Result evaluate(
            Vector3dc bladeNormalLocal,
            Vector3dc velocityAtFlapLocal,
            double liftCoefficient,
            double dragCoefficient,
            boolean legacyAerodynamics) {
        // Both inputs are copied first, so the caller's vectors are never mutated by the in-place
        // JOML operations below.
        Vector3d normal = normalizedOrZero(bladeNormalLocal);
        Vector3d velocity = finiteOrZero(velocityAtFlapLocal);
        if (normal.lengthSquared() < EPSILON || velocity.lengthSquared() < EPSILON) {
            return Result.zero();
        }

        // Removes the normal component of the velocity: with normal (0,1,0) and velocity (0,-1,1)
        // the in-plane flow is (0,0,1).
        Vector3d projectedVelocity = new Vector3d(velocity)
                .sub(new Vector3d(normal).mul(normal.dot(velocity)));
        if (projectedVelocity.lengthSquared() < EPSILON) {
            return Result.zero();
        }

        Vector3d flowDirection = projectedVelocity.normalize(new Vector3d());
        // The angle between the in-plane flow and the full velocity lies in [0, π/2], and its sign
        // is opposite to normal·velocity. In the (0,-1,1) example the angle is 45°, and
        // normal·velocity = -1 makes it +π/4.
        double angleOfAttack = flowDirection.angle(velocity)
                * -Math.signum(normal.dot(velocity));
        // The non-legacy lift axis is the normal minus its projection onto the velocity. In the
        // example it is (0,0.5,0.5), which is perpendicular to the flow.
        Vector3d liftDirection = legacyAerodynamics
                ? new Vector3d(normal)
                : tangent(normal, velocity);
        if (liftDirection.lengthSquared() < EPSILON) {
            return Result.zero();
        }
        liftDirection.normalize();
        Vector3d dragDirection = new Vector3d(velocity).mul(-1.0).normalize();

        // A negative attack angle makes sin(2α) negative and flips the lift along its axis. With
        // lift 3600 and α = π/4 this is 3600 × 0.001 × 1 × 1 = 3.6.
        double liftMagnitude = clamp(
                nonNegativeFinite(liftCoefficient)
                        * SABLE_FORCE_SCALE
                        * Math.sin(2.0 * angleOfAttack)
                        * projectedVelocity.lengthSquared(),
                MAX_FORCE_COMPONENT);
        // Drag is never negative, because 1 − cos(2α) ≥ 0 and the coefficient is clamped to at
        // least zero. With drag 300 in the example this is 300 × 0.001 × 1 × |v|² 2 = 0.6.
        double dragMagnitude = clamp(
                nonNegativeFinite(dragCoefficient)
                        * SABLE_FORCE_SCALE
                        * (1.0 - Math.cos(2.0 * angleOfAttack))
                        * velocity.lengthSquared(),
                MAX_FORCE_COMPONENT);

        Vector3d liftForce = liftDirection.mul(liftMagnitude, new Vector3d());
        Vector3d dragForce = dragDirection.mul(dragMagnitude, new Vector3d());
        return new Result(
                new Vector3d(liftForce).add(dragForce),
                liftForce,
                dragForce,
                angleOfAttack,
                new Vector3d(projectedVelocity));
    }

    private static Vector3d normalizedOrZero(Vector3dc vector) {
        Vector3d finite = finiteOrZero(vector);
        // The zero() branch keeps a tiny vector from being normalised into noise or NaN.
        return finite.lengthSquared() < EPSILON ? finite.zero() : finite.normalize();
    }

    private static Vector3d finiteOrZero(Vector3dc vector) {
        if (vector == null || !Double.isFinite(vector.x())
                || !Double.isFinite(vector.y())
                || !Double.isFinite(vector.z())) {
            return new Vector3d();
        }
        return new Vector3d(vector);
    }

    /**
     * Returns the part of vector perpendicular to projectedOnto, or zero when projectedOnto is
     * shorter than about 1e-6.
     */
    private static Vector3d tangent(Vector3dc vector, Vector3dc projectedOnto) {
        double lengthSquared = projectedOnto.lengthSquared();
        if (lengthSquared < EPSILON) {
            return new Vector3d();
        }
        Vector3d projection = new Vector3d(projectedOnto)
                .mul(vector.dot(projectedOnto) / lengthSquared);
        return vector.sub(projection, new Vector3d());
    }

    private static double nonNegativeFinite(double value) {
        // Negative, NaN and infinite coefficients all count as 0, which switches that force
        // component off.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static double clamp(double value, double magnitude) {
        double limit = Math.abs(magnitude);
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * Aerodynamic force result for one compact flap.
     */
    public record Result(
            Vector3dc force,
            Vector3dc liftForce,
            Vector3dc dragForce,
            double attackAngleRadians,
            Vector3dc projectedVelocity) {
        private static final Result ZERO = new Result(
                new Vector3d(),
                new Vector3d(),
                new Vector3d(),
                0.0,
                new Vector3d());

        /**
         * Copies every vector argument, so a Result shares no mutable vector with the code that
         * built it.
         */
        public Result {
            force = new Vector3d(force);
            liftForce = new Vector3d(liftForce);
            dragForce = new Vector3d(dragForce);
            projectedVelocity = new Vector3d(projectedVelocity);
        }

        /**
         * Returns the same shared instance on every call; callers receive it through read-only
         * Vector3dc accessors.
         */
        public static Result zero() {
            return ZERO;
        }
    }
}
