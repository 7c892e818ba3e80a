/*
 * Wraps ArmInteractionPoint.getTargetAngles with a SableMechanicalArmSupport angle context. The
 * context is opened at the start with the arm position, the point position, its interaction
 * direction and the input flag, and closed at return. Begin and end must stay paired around each
 * call.
 */
package com.brabefen.taov.arcade.mixin;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmAngleTarget;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.brabefen.taov.arcade.infrastructure.sable.create.SableMechanicalArmSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ArmInteractionPoint.class, remap = false)
public abstract class ArmInteractionPointSablePoseMixin {
    @Shadow
    protected Level level;

    @Shadow
    @Final
    protected BlockPos pos;

    @Shadow
    protected ArmAngleTarget cachedAngles;

    @Shadow
    protected abstract Direction getInteractionDirection();

    @Inject(method = "getTargetAngles", at = @At("HEAD"))
    private void taov$beginSableMechanicalArmAngleContext(
            final BlockPos armPos,
            final boolean inputState,
            final CallbackInfoReturnable<ArmAngleTarget> callback
    ) {
        // When the Sable pose applies, any earlier cached angle target is discarded at the start
        // of the call.
        if (SableMechanicalArmSupport.usesSablePose(level, armPos, pos)) {
            cachedAngles = null;
        }
        // The context is opened whether or not the Sable pose applies.
        SableMechanicalArmSupport.beginAngleContext(level, armPos, pos, getInteractionDirection(), inputState);
    }

    @Inject(method = "getTargetAngles", at = @At("RETURN"))
    private void taov$endSableMechanicalArmAngleContext(
            final BlockPos armPos,
            final boolean inputState,
            final CallbackInfoReturnable<ArmAngleTarget> callback
    ) {
        // Runs at each normal return of getTargetAngles, but not when it exits with an exception.
        SableMechanicalArmSupport.endAngleContext();
    }
}
