/*
 * Immutable record with the same fields and the same cleaning rules as SweptSphereSegment. It is
 * built from a segment through from, and its accessors return copies of the end points.
 */
package com.brabefen.taov.core.math.trajectory;

import com.brabefen.taov.core.math.TaovVectors;

import org.joml.Vector3d;

public record TrajectoryEnvelope(
                                 Vector3d start,
                                 Vector3d end,
                                 double radius,
                                 double startTimeSeconds,
                                 double endTimeSeconds
) {

    /**
     * Non-finite or negative radius and times become 0, and the end time is never left below the
     * start time.
     */
    public TrajectoryEnvelope {
        start = TaovVectors.copyFiniteOrZero(start);
        end = TaovVectors.copyFiniteOrZero(end);
        radius = finiteNonNegative(radius);
        startTimeSeconds = finiteNonNegative(startTimeSeconds);
        endTimeSeconds = Math.max(startTimeSeconds, finiteNonNegative(endTimeSeconds));
    }

    /**
     * A null segment gives an envelope at the origin with zero radius and zero times instead of
     * throwing. Otherwise the segment's values, whose end points are already copies, pass through
     * the compact constructor again.
     */
    public static TrajectoryEnvelope from(SweptSphereSegment segment) {
        if (segment == null)
        {
            return new TrajectoryEnvelope(null,null,0.0,0.0,0.0);
        }
        return new TrajectoryEnvelope(
            segment.start(),
            segment.end(),
            segment.radius(),
            segment.startTimeSeconds(),
            segment.endTimeSeconds()
        );
    }

    public Vector3d start() {
        return new Vector3d(start);
    }

    public Vector3d end() {
        return new Vector3d(end);
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
