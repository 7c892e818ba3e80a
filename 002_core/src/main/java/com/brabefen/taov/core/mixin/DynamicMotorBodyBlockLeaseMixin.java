/*
 * Adds a step to the end of the dynamic motor's companion server tick. The step publishes a
 * dynamic-motor lease that records the block position and the id of the companion body it
 * controls.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.synaxis.content.blocks.motor.AbstractDynamicMotorBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeasePublisher;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeases;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractDynamicMotorBlockEntity.class)
abstract class DynamicMotorBodyBlockLeaseMixin {

    /**
     * Runs only on server levels. The owner comes from the motor's own non-ground physics body,
     * with ownerBody as the fallback, and may end up null.
     */
    @Inject(method = "companionServerTick", at = @At("TAIL"))
    private void taovCore$publishBodyBlockLease(CallbackInfo callback) {
        AbstractDynamicMotorBlockEntity self = (AbstractDynamicMotorBlockEntity) (Object) this;
        if (!(self.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BodyId owner = self.physicsBodyId()
            .filter(bodyId -> !bodyId.isGround())
            .or(() -> BodyBlockSourceLeasePublisher.ownerBody(self, level))
            .orElse(null);
        // The controlled body is the companion body, excluding the ground. Without one, nothing is
        // published this tick, even if an owner exists.
        BodyId controlled = self.resolveCompanionBodyId()
            .filter(bodyId -> !bodyId.isGround())
            .orElse(null);
        if (controlled == null) {
            return;
        }
        BodyBlockSourceLeasePublisher.publish(
            self,
            owner,
            BodyBlockSourceLeases.DYNAMIC_MOTOR_KIND,
            new BodyBlockSourceLeases.DynamicMotor(self.getBlockPos(), controlled.id())
        );
    }
}
