/*
 * Attaches an impact profile to each block's Rapier collider data as it is built.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactProfileRegistry;

import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderBakery;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderData;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RapierVoxelColliderBakery.class, remap = false)
public abstract class RapierVoxelColliderBakeryImpactMixin {

    /**
     * At RETURN, the bakery has already built the collider data, so its handle is available to
     * pair with the block state in ImpactProfileRegistry.
     */
    @Inject(method = "buildPhysicsDataForBlock", at = @At("RETURN"))
    private void taovCore$installImpactProfile(
        BlockState state,
        CallbackInfoReturnable<RapierVoxelColliderData> callback
    ) {
        ImpactProfileRegistry.install(state, callback.getReturnValue().handle());
    }
}
