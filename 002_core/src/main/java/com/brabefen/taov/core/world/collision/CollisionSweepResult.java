/*
 * Carries the outcome of one sweep and normalizes its fields in the compact constructor. Lengths
 * pass through TaovMath, the distance is clamped to the segment length, and a missing reason is
 * replaced. The three factories fix the reason tag: hit_block, clear or zero_length.
 */
package com.brabefen.taov.core.world.collision;

import com.brabefen.taov.core.math.TaovMath;
import com.brabefen.taov.core.math.TaovVectors;

import org.joml.Vector3d;

/** 方块扫掠结果；hit 时 point 为第一个被固体阻断的步进点。 */
public record CollisionSweepResult(
        boolean hit,
        double distance,
        double segmentLength,
        Vector3d point,
        String reason
) {
    /**
     * segmentLength is normalized first because the distance clamp on the next line reads it.
     */
    public CollisionSweepResult {
        segmentLength = TaovMath.finiteNonNegativeOrZero(segmentLength);
        // Math.min keeps distance at or below segmentLength, so a distance of 3.0 on a 2.0 segment
        // is stored as 2.0.
        distance = Math.min(segmentLength, TaovMath.finiteNonNegativeOrZero(distance));
        point = TaovVectors.copyFiniteOrZero(point);
        // A null or blank reason becomes "unknown".
        reason = reason == null || reason.isBlank() ? "unknown" : reason;
    }

    public static CollisionSweepResult hit(double distance, double segmentLength, Vector3d point) {
        return new CollisionSweepResult(true, distance, segmentLength, point, "hit_block");
    }

    public static CollisionSweepResult miss(double segmentLength, Vector3d point) {
        // A miss reports the full segment length as its distance.
        return new CollisionSweepResult(false, segmentLength, segmentLength, point, "clear");
    }

    public static CollisionSweepResult zeroLength(Vector3d point) {
        // 零长度扫掠没有可移动距离，不算命中。
        return new CollisionSweepResult(false, 0.0, 0.0, point, "zero_length");
    }

    @Override
    public Vector3d point() {
        // Returns a fresh Vector3d, so a caller that mutates the result cannot change the stored
        // point.
        return new Vector3d(point);
    }
}
