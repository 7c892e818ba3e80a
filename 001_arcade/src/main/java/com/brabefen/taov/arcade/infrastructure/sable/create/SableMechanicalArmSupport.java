/*
 * Decides whether a Create mechanical arm can reach an interaction point, and corrects its aiming
 * geometry when either block lies inside a Sable sub-level. Reach first tries the plain block
 * distance and only then asks Sable for a sub-level-aware squared distance. For aiming,
 * beginAngleContext stores a per-thread context that the two adjust methods read and
 * endAngleContext clears. The adjustments therefore apply only between a begin and an end call on
 * the same thread; outside that window the adjust methods return plain positions.
 */
package com.brabefen.taov.arcade.infrastructure.sable.create;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class SableMechanicalArmSupport {
    private SableMechanicalArmSupport() {
    }

    public static boolean isReachable(ArmBlockEntity arm, ArmInteractionPoint point) {
        Level level = arm.getLevel();
        // A missing level or point counts as unreachable before any distance is computed.
        return level == null || point == null
                ? false
                : isReachable(level, arm.getBlockPos(), point.getPos(), ArmBlockEntity.getRange());
    }

    public static boolean isReachable(@Nullable Level level, BlockPos armPos, BlockPos pointPos, double range) {
        // closerThan is strict: with range 5, a point exactly 5 blocks away fails here. If Sable
        // then reports a squared distance of 25, the <= check below still accepts it.
        if (pointPos.closerThan(armPos, range)) {
            return true;
        }
        if (level == null) {
            return false;
        }

        Vec3 armCenter = Vec3.atCenterOf(armPos);
        Vec3 pointCenter = Vec3.atCenterOf(pointPos);
        double distanceSquared = Sable.HELPER.distanceSquaredWithSubLevels(level, toVector(armCenter), toVector(pointCenter));
        return distanceSquared <= range * range;
    }

    public static boolean usesSablePose(@Nullable Level level, BlockPos armPos, BlockPos pointPos) {
        if (level == null) {
            return false;
        }

        SubLevel armSubLevel = Sable.HELPER.getContaining(level, armPos);
        SubLevel pointSubLevel = Sable.HELPER.getContaining(level, pointPos);
        return armSubLevel != null || pointSubLevel != null;
    }

    public static void beginAngleContext(
        @Nullable Level level,
        BlockPos armPos,
        BlockPos pointPos,
        Direction clawFacing,
        boolean ceiling
    ) {
        // Clearing here means a context left by an earlier begin never applies to positions
        // outside any sub-level.
        if (!usesSablePose(level, armPos, pointPos)) {
            ANGLE_CONTEXT.remove();
            return;
        }

        ANGLE_CONTEXT.set(new AngleContext(level, ceiling, clawFacing));
    }

    public static void endAngleContext() {
        ANGLE_CONTEXT.remove();
    }

    public static Vec3 adjustAnglePointTarget(Vec3 pointTarget) {
        AngleContext context = ANGLE_CONTEXT.get();
        if (context == null || context.level() == null) {
            return pointTarget;
        }

        // Example: a claw facing DOWN gives offset (0, 0.5, 0). The target is shifted half a block
        // up, projected out of the sub-level, then shifted back by the same world-space offset.
        Vec3 clawOffset = Vec3.atLowerCornerOf(context.clawFacing().getOpposite().getNormal()).scale(0.5D);
        Vec3 projectedTargetWithClawOffset = projectOut(context.level(), pointTarget.add(clawOffset));
        return projectedTargetWithClawOffset.subtract(clawOffset);
    }

    public static Vec3 adjustAngleArmCenter(BlockPos armPos) {
        AngleContext context = ANGLE_CONTEXT.get();
        if (context == null || context.level() == null) {
            return Vec3.atCenterOf(armPos);
        }

        // The arm origin is taken 0.375 blocks above the block center, or below it for a ceiling
        // arm. That point is projected, then shifted back along world Y.
        double offset = context.ceiling() ? -ARM_VERTICAL_OFFSET : ARM_VERTICAL_OFFSET;
        Vec3 projectedOrigin = projectOut(context.level(), Vec3.atCenterOf(armPos).add(0.0D, offset, 0.0D));
        return projectedOrigin.subtract(0.0D, offset, 0.0D);
    }

    private static Vec3 projectOut(Level level, Vec3 pos) {
        Vector3d projected = Sable.HELPER.projectOutOfSubLevel(level, toVector(pos), new Vector3d());
        return new Vec3(projected.x, projected.y, projected.z);
    }

    private static Vector3d toVector(Vec3 pos) {
        return new Vector3d(pos.x, pos.y, pos.z);
    }

    private static final double ARM_VERTICAL_OFFSET = 0.375D;
    private static final ThreadLocal<AngleContext> ANGLE_CONTEXT = new ThreadLocal<>();

    private record AngleContext(@Nullable Level level, boolean ceiling, Direction clawFacing) {
    }
}
