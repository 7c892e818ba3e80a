/*
 * Adds a step to the end of the jet block entity's server tick. The step publishes a jet lease
 * keyed by the block position through BodyBlockSourceLeasePublisher.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeasePublisher;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeases;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(JetBlockEntity.class)
abstract class JetBodyBlockLeaseMixin {

    /**
     * Skips levels that are not server levels. The owner is the jet's own non-ground physics body,
     * otherwise the result of ownerBody, and a null owner is still published.
     */
    @Inject(method = "serverTick", at = @At("TAIL"))
    private void taovCore$publishBodyBlockLease(CallbackInfo callback) {
        JetBlockEntity self = (JetBlockEntity) (Object) this;
        if (!(self.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BodyId owner = self.physicsBodyId()
            .filter(bodyId -> !bodyId.isGround())
            .or(() -> BodyBlockSourceLeasePublisher.ownerBody(self, level))
            .orElse(null);
        BodyBlockSourceLeasePublisher.publish(
            self,
            owner,
            BodyBlockSourceLeases.JET_KIND,
            new BodyBlockSourceLeases.Jet(self.getBlockPos())
        );
    }
}
