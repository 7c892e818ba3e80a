// Stand-in for Sable's MassTracker: mass properties summed over a sub-level's blocks.
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Every non-air block is a solid unit cube of mass {@value #BLOCK_MASS}. Before the first
 * {@link #recompute} (or with no blocks) the mass is 0 and there is no centre of mass.
 */
public final class MassTracker implements MassData {
    public static final double BLOCK_MASS = 1.0;

    private double mass;
    private @Nullable Vector3d centerOfMass;
    private final Matrix3d inertia = new Matrix3d().zero();

    /** Sums the blocks of the level inside the box. */
    public void recompute(Level level, BoundingBox3ic bounds) {
        double total = 0.0;
        Vector3d weighted = new Vector3d();
        java.util.List<Vector3d> centers = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
                        Vector3d center = new Vector3d(x + 0.5, y + 0.5, z + 0.5);
                        centers.add(center);
                        weighted.fma(BLOCK_MASS, center);
                        total += BLOCK_MASS;
                    }
                }
            }
        }
        mass = total;
        inertia.zero();
        if (total <= 0.0) {
            centerOfMass = null;
            return;
        }
        centerOfMass = weighted.div(total);
        double cube = BLOCK_MASS / 6.0;
        for (Vector3d center : centers) {
            Vector3d r = center.sub(centerOfMass, new Vector3d());
            inertia.m00 += cube + BLOCK_MASS * (r.y * r.y + r.z * r.z);
            inertia.m11 += cube + BLOCK_MASS * (r.x * r.x + r.z * r.z);
            inertia.m22 += cube + BLOCK_MASS * (r.x * r.x + r.y * r.y);
            inertia.m01 -= BLOCK_MASS * r.x * r.y;
            inertia.m02 -= BLOCK_MASS * r.x * r.z;
            inertia.m12 -= BLOCK_MASS * r.y * r.z;
        }
        inertia.m10 = inertia.m01;
        inertia.m20 = inertia.m02;
        inertia.m21 = inertia.m12;
    }

    @Override
    public double getMass() {
        return mass;
    }

    @Override
    public double getInverseMass() {
        return mass > 0.0 ? 1.0 / mass : 0.0;
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return new Matrix3d(inertia);
    }

    @Override
    public Matrix3dc getInverseInertiaTensor() {
        return mass > 0.0 ? new Matrix3d(inertia).invert() : new Matrix3d().zero();
    }

    @Override
    public @Nullable Vector3dc getCenterOfMass() {
        return centerOfMass;
    }
}
