/*
 * Hooks the tick of every kinetic block entity but acts only for creative motors on a server
 * level. For those it publishes a creative-motor lease keyed by the block position each tick.
 */
package com.brabefen.taov.core.mixin;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeasePublisher;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeases;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applied to KineticBlockEntity, so the injected code runs in every kinetic block's tick; the
 * instanceof test limits the effect to creative motors.
 */
@Mixin(KineticBlockEntity.class)
abstract class CreativeMotorBodyBlockLeaseMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void taovCore$publishCreativeMotorBodyBlockLease(CallbackInfo callback) {
        if (!((Object) this instanceof CreativeMotorBlockEntity motor)
            || !(motor.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The owner comes only from ownerBody, unlike the flap, jet and dynamic motor hooks, which
        // try their own physics body first. A missing owner is passed to publish as null.
        BodyId owner = BodyBlockSourceLeasePublisher.ownerBody(motor, level).orElse(null);
        BodyBlockSourceLeasePublisher.publish(
            motor,
            owner,
            BodyBlockSourceLeases.CREATIVE_MOTOR_KIND,
            new BodyBlockSourceLeases.CreativeMotor(motor.getBlockPos())
        );
    }
}
