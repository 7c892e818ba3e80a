/*
 * Makes Create's mechanical arm skip interaction points that SableMechanicalArmSupport says it
 * cannot reach. The check is added to every isValid() call in the five listed search, insert,
 * deposit and collect methods.
 */
package com.brabefen.taov.arcade.mixin;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmInteractionPoint;
import com.brabefen.taov.arcade.infrastructure.sable.create.SableMechanicalArmSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ArmBlockEntity.class, remap = false)
public abstract class ArmBlockEntityReachabilityMixin {
    @Redirect(
            method = {
                    "searchForItem",
                    "searchForDestination",
                    "simulateInsertion",
                    "depositItem",
                    "collectItem"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/simibubi/create/content/kinetics/mechanicalArm/ArmInteractionPoint;isValid()Z"
            )
    )
    private boolean taov$onlyUseReachableMechanicalArmPoints(ArmInteractionPoint point) {
        // Because of the short-circuit, reachability is checked only for points that are already
        // valid. The cast through Object is needed because the mixin class is not statically an
        // ArmBlockEntity.
        return point.isValid() && SableMechanicalArmSupport.isReachable(
                (ArmBlockEntity) (Object) this,
                point
        );
    }
}
