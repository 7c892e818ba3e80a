/*
 * Changes how Create's ArmAngleTarget is built. Both the point target and the arm origin are
 * passed through SableMechanicalArmSupport before the angle maths uses them.
 */
package com.brabefen.taov.arcade.mixin;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmAngleTarget;
import com.brabefen.taov.arcade.infrastructure.sable.create.SableMechanicalArmSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ArmAngleTarget.class, remap = false)
public abstract class ArmAngleTargetSablePoseMixin {
    /**
     * Swaps the first Vec3 argument of the (BlockPos, Vec3, Direction, boolean) constructor at its
     * start, so the whole constructor sees the adjusted target.
     */
    @ModifyVariable(
            method = "<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/core/Direction;Z)V",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private static Vec3 taov$sableAwareMechanicalArmPointTarget(Vec3 pointTarget) {
        return SableMechanicalArmSupport.adjustAnglePointTarget(pointTarget);
    }

    /**
     * Replaces the constructor's VecHelper.getCenterOf call, so the arm origin comes from the
     * support class instead.
     */
    @Redirect(
            method = "<init>(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/core/Direction;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/createmod/catnip/math/VecHelper;getCenterOf(Lnet/minecraft/core/Vec3i;)Lnet/minecraft/world/phys/Vec3;"
            )
    )
    private Vec3 taov$sableAwareMechanicalArmOrigin(Vec3i armPos) {
        // getCenterOf takes a Vec3i, but the support method wants a BlockPos, so a BlockPos is
        // rebuilt from the same coordinates.
        return SableMechanicalArmSupport.adjustAngleArmCenter(new BlockPos(armPos.getX(), armPos.getY(), armPos.getZ()));
    }
}
