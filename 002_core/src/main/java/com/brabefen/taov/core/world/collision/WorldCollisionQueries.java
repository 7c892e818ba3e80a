/*
 * The public overload wraps a WorldAccess as a BlockCollisionProbe. The probe overload samples
 * points along the segment, floors each one to a block cell, and tests that cell, plus corner
 * cells when inflate is positive. The first non-air sample ends the sweep with a hit; otherwise
 * the result is a miss placed at the end point.
 */
package com.brabefen.taov.core.world.collision;

import com.brabefen.taov.core.math.TaovVectors;
import com.brabefen.taov.core.world.WorldAccess;

import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * 只读的世界方块扫掠。
 *
 * <p>沿线段以不超过 0.5 格的步长等距采样，起点和终点都参与检查，第一处阻断即停止。
 * 公开入口基于 {@link WorldAccess}；探针重载保持包级可见。
 */
public final class WorldCollisionQueries {
    private static final double STEP_LENGTH = 0.5d;
    private static final double EPSILON_SQUARED = 1.0e-12d;

    private WorldCollisionQueries() {
    }

    public static CollisionSweepResult sweepBlocks(WorldAccess world, Vector3dc from, Vector3dc to, int inflate) {
        Objects.requireNonNull(world, "world");
        // Builds a new BlockPos for every probed cell.
        return sweepBlocks((x, y, z) -> world.isAirBlock(new BlockPos(x, y, z)), from, to, inflate);
    }

    static CollisionSweepResult sweepBlocks(BlockCollisionProbe probe, Vector3dc from, Vector3dc to, int inflate) {
        Objects.requireNonNull(probe, "probe");
        Vector3d start = TaovVectors.copyFiniteOrZero(from);
        Vector3d end = TaovVectors.copyFiniteOrZero(to);
        Vector3d segment = end.sub(start, new Vector3d());
        double segmentLength = segment.length();
        // A squared threshold of 1e-12 means any segment shorter than 1e-6 returns zeroLength at
        // the start point without probing.
        if (segment.lengthSquared() < EPSILON_SQUARED) {
            return CollisionSweepResult.zeroLength(start);
        }

        Vector3d direction = segment.normalize(new Vector3d());
        // For a length of 1.2, ceil(2.4) gives 3 steps, so the loop samples at 0, 0.4, 0.8 and
        // 1.2. That is steps + 1 samples with a spacing of at most 0.5.
        int steps = Math.max(1, (int) Math.ceil(segmentLength / STEP_LENGTH));
        // A negative inflate is treated as 0, which checks only the center cell.
        int blockInflate = Math.max(0, inflate);

        for (int step = 0; step <= steps; step++) {
            // Each distance is computed from the step index instead of summing increments, so
            // rounding errors do not accumulate toward the end.
            double distance = segmentLength * step / steps;
            Vector3d point = start.fma(distance, direction, new Vector3d());
            if (!isAirAt(probe,
                    blockCoordinate(point.x),
                    blockCoordinate(point.y),
                    blockCoordinate(point.z),
                    blockInflate)) {
                /* 命中点记录的是世界坐标样本点，而非被阻断方块。 */
                return CollisionSweepResult.hit(distance, segmentLength, point);
            }
        }
        // The miss point is the exact end of the segment, not a rounded sample.
        return CollisionSweepResult.miss(segmentLength, end);
    }

    private static boolean isAirAt(BlockCollisionProbe probe, int x, int y, int z, int inflate) {
        // The center cell is checked first; if it is solid, the corners are never probed.
        if (!probe.isAirBlock(x, y, z)) {
            return false;
        }
        if (inflate == 0) {
            return true;
        }
        /* 除中心外只检查以 inflate 为半边长的立方体的 8 个角。 */
        int[] signs = {-1, 1};
        for (int dx : signs) {
            for (int dy : signs) {
                for (int dz : signs) {
                    // With inflate 1 at (0, 64, 0), this probes the cells (±1, 63 or 65, ±1).
                    // Cells between the corners, such as (1, 64, 0), are not checked.
                    if (!probe.isAirBlock(x + dx * inflate, y + dy * inflate, z + dz * inflate)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static int blockCoordinate(double value) {
        // Math.floor, rather than an int cast, maps -0.5 to cell -1 instead of 0.
        return (int) Math.floor(value);
    }
}
