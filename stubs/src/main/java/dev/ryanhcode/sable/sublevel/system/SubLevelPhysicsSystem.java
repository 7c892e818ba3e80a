// Stand-in for Sable's SubLevelPhysicsSystem: one level's physics: its pipeline, rigid-body handles and the step with its listeners.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/** One physics step of {@value #TICK_SECONDS} s per server tick. */
public class SubLevelPhysicsSystem {
    public static final double TICK_SECONDS = 1.0 / 20.0;

    private final ServerSubLevelContainer container;
    private final RapierPhysicsPipeline pipeline;

    public SubLevelPhysicsSystem(ServerSubLevelContainer container, RapierPhysicsPipeline pipeline) {
        this.container = container;
        this.pipeline = pipeline;
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public ServerSubLevelContainer getContainer() {
        return container;
    }

    public RapierPhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** Null for a sub-level that is removed or belongs to another level. */
    public @Nullable RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return subLevel != null && container.getSubLevel(subLevel.getUniqueId()) == subLevel ? RigidBodyHandle.of(subLevel) : null;
    }

    public void addObject(BoxPhysicsObject object) {
        pipeline.addBox(object);
    }

    public void removeObject(BoxPhysicsObject object) {
        pipeline.removeBox(object);
    }

    /** Listeners, the step, post-step listeners. */
    public void tick() {
        SableEventPlatform.INSTANCE.firePhysicsTick(this, TICK_SECONDS);
        pipeline.physicsTick(TICK_SECONDS);
        SableEventPlatform.INSTANCE.firePostPhysicsTick(this, TICK_SECONDS);
        pipeline.postPhysicsTicks();
    }
}
