/*
 * Projects a sphere snapshot along a straight line over a time horizon, treating its velocity as
 * constant for that time.
 */
package com.brabefen.taov.core.math.trajectory;

import java.util.Objects;

import org.joml.Vector3d;

public final class LinearTrajectoryProjector {

    private LinearTrajectoryProjector() {
    }

    /**
     * The end point is position + velocity * horizon, and the segment runs from time 0 to the
     * horizon. A NaN, infinite or negative horizon becomes 0, which gives a zero-length segment at
     * the start. Example: position (1,0,0), velocity (2,0,0) and horizon 3 end at (7,0,0).
     */
    public static SweptSphereSegment project(KinematicSphereSnapshot body, double horizonSeconds) {
        Objects.requireNonNull(body, "body");
        double safeHorizon = Double.isFinite(horizonSeconds) ? Math.max(0.0, horizonSeconds) : 0.0;
        Vector3d start = body.position();
        Vector3d end = body.velocity()
            .mul(safeHorizon, new Vector3d())
            .add(start);
        return new SweptSphereSegment(start, end, body.radius(), 0.0, safeHorizon);
    }
}
