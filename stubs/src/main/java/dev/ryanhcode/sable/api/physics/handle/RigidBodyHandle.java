// Stand-in for Sable's RigidBodyHandle: reads a rigid body's velocities (a sub-level or a box) and queues impulses for the physics step.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Impulses are given in the body frame and turned to the world frame at once; the pipeline's next
 * step applies them (dv = J / m, dw = R I^-1 R^T L), so a body's velocity changes when it is stepped.
 * Velocity changes given as such apply at once.
 */
public final class RigidBodyHandle {
    private final RapierPhysicsPipeline pipeline;
    private final int runtimeId;
    private final Pose3d pose;
    private final Vector3d linearVelocity;
    private final Vector3d angularVelocity;
    private final BooleanSupplier valid;

    private RigidBodyHandle(RapierPhysicsPipeline pipeline, int runtimeId, Pose3d pose, Vector3d linearVelocity, Vector3d angularVelocity, BooleanSupplier valid) {
        this.pipeline = pipeline;
        this.runtimeId = runtimeId;
        this.pose = pose;
        this.linearVelocity = linearVelocity;
        this.angularVelocity = angularVelocity;
        this.valid = valid;
    }

    public static @Nullable RigidBodyHandle of(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        return new RigidBodyHandle(SubLevelContainer.getContainer(subLevel.getLevel()).physicsPipeline(), subLevel.getRuntimeId(),
            subLevel.logicalPose(), subLevel.linearVelocity(), subLevel.angularVelocity(), () -> !subLevel.isRemoved());
    }

    /** Null for a box not in a scene. */
    public static @Nullable RigidBodyHandle of(ServerLevel level, BoxPhysicsObject box) {
        if (box == null || !box.isActive()) {
            return null;
        }
        return new RigidBodyHandle(SubLevelContainer.getContainer(level).physicsPipeline(), box.getHandle().getRuntimeId(),
            box.getPose(), box.linearVelocity(), box.angularVelocity(), box::isActive);
    }

    public boolean isValid() {
        return valid.getAsBoolean();
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    public void applyLinearAndAngularImpulse(Vector3dc linearImpulseLocal, Vector3dc angularImpulseLocal, boolean wakeUp) {
        if (isValid()) {
            pipeline.queueImpulse(runtimeId, pose.orientation().transform(new Vector3d(linearImpulseLocal)),
                pose.orientation().transform(new Vector3d(angularImpulseLocal)));
        }
    }

    public void applyLinearImpulse(Vector3dc linearImpulseLocal) {
        applyLinearAndAngularImpulse(linearImpulseLocal, new Vector3d(), true);
    }

    /** A body-frame impulse applied at a world point, which also turns the body about its centre of mass. */
    public void applyImpulseAtPoint(Vector3dc impulseLocal, Vector3dc pointWorld) {
        Vector3d armLocal = pose.orientation().transformInverse(new Vector3d(pointWorld).sub(pose.position()));
        applyLinearAndAngularImpulse(impulseLocal, armLocal.cross(impulseLocal), true);
    }

    public void applyTorqueImpulse(Vector3dc angularImpulseLocal) {
        applyLinearAndAngularImpulse(new Vector3d(), angularImpulseLocal, true);
    }

    /** World-space velocity changes. */
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        if (isValid()) {
            linearVelocity.add(linear);
            angularVelocity.add(angular);
        }
    }
}
