/*
 * Runs taov_core's collision and impact event processing each time Sable's Rapier pipeline
 * finishes postPhysicsTicks, so the events see the results of the completed physics step.
 */
package com.brabefen.taov.core.mixin;

import com.brabefen.taov.core.foundation.runtime.collision.body.BodyCollisionEvents;
import com.brabefen.taov.core.foundation.runtime.collision.impact.ImpactEvents;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class RapierPhysicsPipelineImpactMixin {

    @Shadow @Final private ServerLevel level;

    @Shadow @Final private Int2ObjectMap<ServerSubLevel> activeSubLevels;

    /**
     * Injected at RETURN, so processing runs only after the original method completes normally.
     */
    @Inject(method = "postPhysicsTicks", at = @At("RETURN"))
    private void taovCore$processImpactEvents(CallbackInfo callback) {
        // Body collision events go first and receive activeSubLevels::get as a lookup from integer
        // id to the active ServerSubLevel; impact events follow.
        BodyCollisionEvents.process(level, activeSubLevels::get);
        ImpactEvents.process(level);
    }
}
