/*
 * Describes a rocket's exhaust as plumes in the rocket's local frame, computed from the animation
 * time. The renderer draws each plume, and the default smokeOrigin gives the client behaviour a
 * single point to emit trail smoke from. Two factories cover a fixed axial beam and a cross whose
 * roll advances with time.
 */
package com.brabefen.taov.weapons.munitions.client.rocket;

import java.util.List;

@FunctionalInterface
public interface RocketExhaustLayout {
    List<Plume> plumes(double animationTicks);

    default LocalPoint smokeOrigin(double animationTicks) {
        // The smoke origin is the mean of the plume origins; plumes at z = -0.5 and z = -0.7 give
        // z = -0.6, and an empty list gives the local origin.
        List<Plume> plumes = plumes(animationTicks);
        if (plumes.isEmpty()) {
            return LocalPoint.ZERO;
        }

        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Plume plume : plumes) {
            x += plume.originX();
            y += plume.originY();
            z += plume.originZ();
        }

        double inverseCount = 1.0 / plumes.size();
        return new LocalPoint(x * inverseCount, y * inverseCount, z * inverseCount);
    }

    static RocketExhaustLayout axial(double nozzleOffset) {
        // The single plume points straight back along local -Z with no roll, so the list is built
        // once and the same list is returned for every time value.
        List<Plume> plumes = List.of(new Plume(
                0.0, 0.0, -nozzleOffset,
                0.0, 0.0, -1.0,
                1.0, 1.0, 0.0,
                0.13, 0.65, Shape.BOXED_BEAM));

        return animationTicks -> plumes;
    }

    static RocketExhaustLayout rotatingCross(double nozzleOffset, double angularVelocityRadiansPerSecond) {
        // Roll is ticks times radians per second over 20 ticks per second; at π rad/s, 40 ticks
        // give a roll of 2π, one full turn.
        return animationTicks -> List.of(new Plume(
                0.0, 0.0, -nozzleOffset,
                0.0, 0.0, -1.0,
                1.0, 1.0,
                animationTicks * angularVelocityRadiansPerSecond / 20.0,
                0.28, 0.30, Shape.ROTATING_CROSS));
    }

    enum Shape {
        BOXED_BEAM,
        ROTATING_CROSS
    }

    /**
     * Origin and direction are in rocket-local space; the renderer normalizes the direction and
     * skips a zero one, and the two scales multiply the renderer's base lengths and widths.
     */
    record Plume(
            double originX,
            double originY,
            double originZ,
            double directionX,
            double directionY,
            double directionZ,
            double lengthScale,
            double widthScale,
            double rollRadians,
            double nozzleRadius,
            double transitionLength,
            Shape shape
    ) {
    }

    record LocalPoint(double x, double y, double z) {
        private static final LocalPoint ZERO = new LocalPoint(0.0, 0.0, 0.0);
    }
}
