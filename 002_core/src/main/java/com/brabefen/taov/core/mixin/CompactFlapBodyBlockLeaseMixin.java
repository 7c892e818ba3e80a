/*
 * Adds a step to the end of the compact flap block entity's server tick. The step publishes a
 * compact-flap body block source lease, keyed by the block position, through
 * BodyBlockSourceLeasePublisher.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.synaxis.content.blocks.flap.CompactFlapBlockEntity;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeasePublisher;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeases;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CompactFlapBlockEntity.class)
abstract class CompactFlapBodyBlockLeaseMixin {

    /**
     * Skips levels that are not server levels. The owner is the flap's own physics body unless
     * that body is absent or is the ground. In that case ownerBody is asked instead, and if it
     * also finds none, null is still passed to publish.
     */
    @Inject(method = "serverTick", at = @At("TAIL"))
    private void taovCore$publishBodyBlockLease(CallbackInfo callback) {
        CompactFlapBlockEntity self = (CompactFlapBlockEntity) (Object) this;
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
            BodyBlockSourceLeases.COMPACT_FLAP_KIND,
            new BodyBlockSourceLeases.CompactFlap(self.getBlockPos())
        );
    }
}
