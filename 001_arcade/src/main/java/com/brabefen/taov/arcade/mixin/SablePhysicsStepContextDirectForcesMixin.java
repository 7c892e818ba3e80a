/*
 * Gives the Sable physics step context a way to hand out a force sink that applies forces straight
 * to this sub-level's rigid-body handle, carrying the body view and the step's time step. When
 * there is nothing to push on, callers get the shared no-op sink instead, so they can apply forces
 * without checking first.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.sable.SablePhysicsStepContext;
import com.brabefen.taov.arcade.infrastructure.synaxis.DirectFlapForceAccess;
import com.brabefen.taov.arcade.infrastructure.synaxis.DirectHandleForceSink;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = SablePhysicsStepContext.class, remap = false)
public abstract class SablePhysicsStepContextDirectForcesMixin implements DirectFlapForceAccess {
    @Shadow
    @Final
    private SubLevelPhysicsSystem physicsSystem;

    @Shadow
    @Final
    private ServerSubLevel selfSubLevel;

    @Shadow
    @Final
    private PhysicsBodyView self;

    @Shadow
    @Final
    private double timeStep;

    @Override
    public PhysicsForceSink taov$directFlapForces() {
        RigidBodyHandle handle = physicsSystem.getPhysicsHandle(selfSubLevel);
        // A missing handle, a null body view or an empty one all yield PhysicsForceSink.NONE.
        if (handle == null || self == null || self.isEmpty()) {
            return PhysicsForceSink.NONE;
        }
        // A new sink is built on every call, bound to this step's handle, body and time step.
        return new DirectHandleForceSink(handle, self, timeStep);
    }
}
