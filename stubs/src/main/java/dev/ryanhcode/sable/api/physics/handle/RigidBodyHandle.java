// Stand-in for Sable's RigidBodyHandle: reads and changes a rigid body's velocities (a sub-level or a box).
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Impulses are given in the body frame and change the stored world velocities at once:
 * dv = R J / m, dw = R I^-1 L, with I the body-frame inertia tensor.
 */
public final class RigidBodyHandle {
    private final Pose3d pose;
    private final Vector3d linearVelocity;
    private final Vector3d angularVelocity;
    private final Supplier<MassData> massData;
    private final BooleanSupplier valid;

    private RigidBodyHandle(Pose3d pose, Vector3d linearVelocity, Vector3d angularVelocity, Supplier<MassData> massData, BooleanSupplier valid) {
        this.pose = pose;
        this.linearVelocity = linearVelocity;
        this.angularVelocity = angularVelocity;
        this.massData = massData;
        this.valid = valid;
    }

    public static @Nullable RigidBodyHandle of(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        var pipeline = SubLevelContainer.getContainer(subLevel.getLevel()).physicsPipeline();
        return new RigidBodyHandle(subLevel.logicalPose(), subLevel.linearVelocity(), subLevel.angularVelocity(),
            () -> pipeline.massData(subLevel), () -> !subLevel.isRemoved());
    }

    /** Null for a box not in a scene. */
    public static @Nullable RigidBodyHandle of(ServerLevel level, BoxPhysicsObject box) {
        if (box == null || !box.isActive()) {
            return null;
        }
        return new RigidBodyHandle(box.getPose(), box.linearVelocity(), box.angularVelocity(), box::getMassData, box::isActive);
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
        if (!isValid()) {
            return;
        }
        MassData mass = massData.get();
        linearVelocity.add(pose.orientation().transform(new Vector3d(linearImpulseLocal).mul(mass.getInverseMass())));
        applyTorqueImpulse(angularImpulseLocal);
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
        if (!isValid()) {
            return;
        }
        Vector3d local = new Matrix3d(massData.get().getInverseInertiaTensor()).transform(new Vector3d(angularImpulseLocal));
        angularVelocity.add(pose.orientation().transform(local));
    }

    /** World-space velocity changes. */
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        if (isValid()) {
            linearVelocity.add(linear);
            angularVelocity.add(angular);
        }
    }
}
