// Stand-in for Create's ArmAngleTarget: the joint angles (degrees) a two-segment arm needs to put its claw on a point.
package com.simibubi.create.content.kinetics.mechanicalArm;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class ArmAngleTarget {
    /** Length of each arm segment in blocks; the shoulder sits 0.375 above (or below, on a ceiling) the block centre. */
    private static final double SEGMENT = 1.0;

    public final float baseAngle;
    public final float lowerArmAngle;
    public final float upperArmAngle;
    public final float headAngle;

    public ArmAngleTarget(BlockPos armPos, Vec3 pointTarget, Direction clawFacing, boolean ceiling) {
        Vec3 shoulder = VecHelper.getCenterOf(armPos).add(0.0, ceiling ? -0.375 : 0.375, 0.0);
        Vec3 target = pointTarget.add(Vec3.atLowerCornerOf(clawFacing.getOpposite().getNormal()).scale(0.5));
        Vec3 diff = target.subtract(shoulder);
        double horizontal = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        double reach = Math.min(diff.length(), 2 * SEGMENT);
        float elevation = (float) Math.toDegrees(Math.atan2(ceiling ? -diff.y : diff.y, horizontal));
        float bend = (float) Math.toDegrees(Math.acos(reach / (2 * SEGMENT)));
        baseAngle = (float) Math.toDegrees(Math.atan2(diff.x, diff.z));
        lowerArmAngle = elevation + bend;
        upperArmAngle = -2 * bend;
        headAngle = -(lowerArmAngle + upperArmAngle);
    }
}
