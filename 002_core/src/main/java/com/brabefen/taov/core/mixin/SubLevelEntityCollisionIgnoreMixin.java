/*
 * Lets SubLevelCollisionIgnoreService exempt chosen entities from Sable's entity-to-sub-level
 * collision.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.foundation.runtime.sublevel.SubLevelCollisionIgnoreService;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SubLevelEntityCollision.class, remap = false)
public abstract class SubLevelEntityCollisionIgnoreMixin {

    /**
     * Injected at HEAD and cancellable, so for an ignored entity the original collision resolution
     * never runs; other entities fall through to Sable's normal code.
     */
    @Inject(method = "collide", at = @At("HEAD"), cancellable = true)
    private static void taov$ignorePlayerSubLevelCollision(
        Entity entity,
        Vec3 collisionMotionMoj,
        Vec3 velocityMotionMoj,
        LevelReusedVectors sink,
        CallbackInfoReturnable<SubLevelEntityCollision.CollisionInfo> cir
    ) {
        if (SubLevelCollisionIgnoreService.isIgnored(entity)) {
            // The substitute result is built from the entity and the requested collision motion,
            // not from any collision Sable computed.
            cir.setReturnValue(SubLevelCollisionIgnoreService.ignoredCollisionInfo(entity, collisionMotionMoj));
        }
    }
}
