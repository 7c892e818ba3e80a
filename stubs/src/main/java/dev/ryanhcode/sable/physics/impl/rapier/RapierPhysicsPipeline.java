// Stand-in for Sable's RapierPhysicsPipeline: one level's rigid bodies (sub-levels and boxes) by runtime id; a step applies the queued impulses, holds the rotary joints between boxes, moves each body by its velocities, reports the contacts of body blocks and steps the stand-in Rapier scene with the blocks standing in water (no gravity or collision response).
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.object.box.BoxHandle;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.physics.impl.rapier.collider.RapierVoxelColliderBakery;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RapierPhysicsPipeline {
    private static final double TICK_SECONDS = 1.0 / 20.0;
    private static final int JOINT_ITERATIONS = 4;

    private final ServerLevel level;
    private final Int2ObjectMap<ServerSubLevel> activeSubLevels = new Int2ObjectOpenHashMap<>();
    private final Int2ObjectMap<BoxPhysicsObject> boxes = new Int2ObjectOpenHashMap<>();
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();
    /** Runtime id to the world-frame {linear, angular} impulses waiting for the next step. */
    private final Int2ObjectMap<Vector3d[]> queuedImpulses = new Int2ObjectOpenHashMap<>();
    private final RapierVoxelColliderBakery colliderBakery = new RapierVoxelColliderBakery();
    private final long sceneHandle;
    private int nextRuntimeId;

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
        this.sceneHandle = Rapier3D.getSceneHandle(level);
    }

    protected long getSceneHandle() {
        return sceneHandle;
    }

    /** Sub-levels and boxes share one id space per scene. */
    public int nextRuntimeId() {
        return nextRuntimeId++;
    }

    public void add(ServerSubLevel subLevel) {
        activeSubLevels.put(subLevel.getRuntimeId(), subLevel);
        Rapier3D.addBody(sceneHandle, subLevel.getRuntimeId(), subLevel.logicalPose());
    }

    public void remove(ServerSubLevel subLevel) {
        activeSubLevels.remove(subLevel.getRuntimeId());
        queuedImpulses.remove(subLevel.getRuntimeId());
        Rapier3D.removeBody(sceneHandle, subLevel.getRuntimeId());
        constraints.removeIf(constraint -> constraint.bodyA() == subLevel || constraint.bodyB() == subLevel);
    }

    public BoxHandle addBox(BoxPhysicsObject box) {
        BoxHandle handle = new BoxHandle(nextRuntimeId());
        boxes.put(handle.getRuntimeId(), box);
        box.setHandle(handle);
        Rapier3D.addBody(sceneHandle, handle.getRuntimeId(), box.getPose());
        return handle;
    }

    public void removeBox(BoxPhysicsObject box) {
        BoxHandle handle = box.getHandle();
        if (handle == null) {
            return;
        }
        boxes.remove(handle.getRuntimeId());
        queuedImpulses.remove(handle.getRuntimeId());
        Rapier3D.removeBody(sceneHandle, handle.getRuntimeId());
        box.setHandle(null);
        constraints.removeIf(constraint -> constraint.bodyA() == box || constraint.bodyB() == box);
    }

    /** Null when either box is not in this scene. */
    public @Nullable PhysicsConstraintHandle addConstraint(BoxPhysicsObject first, BoxPhysicsObject second, RotaryConstraintConfiguration configuration) {
        if (!first.isActive() || !second.isActive()) {
            return null;
        }
        PhysicsConstraintHandle handle = new PhysicsConstraintHandle(first, second, configuration);
        constraints.add(handle);
        return handle;
    }

    public List<PhysicsConstraintHandle> constraints() {
        constraints.removeIf(constraint -> !constraint.isValid());
        return List.copyOf(constraints);
    }

    /**
     * Mass changed: the rotation point moves to the new centre of mass, and the position moves with
     * it so the blocks stay where they are in the world.
     */
    public void onStatsChanged(ServerSubLevel subLevel) {
        Vector3dc center = subLevel.getMassTracker().getCenterOfMass();
        if (center == null) {
            return;
        }
        Pose3d pose = subLevel.logicalPose();
        Vector3d shift = new Vector3d(center).sub(pose.rotationPoint()).mul(pose.scale());
        pose.position().add(pose.orientation().transform(shift));
        pose.rotationPoint().set(center);
    }

    /**
     * The sub-level's mass as the scene uses it: a mass override given to Rapier3D (through
     * setMassProperties) when there is one, else its blocks' mass. A box's step reads it the same way.
     */
    public MassData massData(ServerSubLevel subLevel) {
        return massData(subLevel.getRuntimeId(), subLevel.getMassTracker());
    }

    private MassData massData(int runtimeId, MassData own) {
        double[] values = Rapier3D.massProperties(sceneHandle, runtimeId);
        return values == null ? own : new OverriddenMass(values);
    }

    /** mass, centre of mass (3), inertia tensor (9: m00, m01, ... m22 as JOML names them), as Rapier3D stores them. */
    private record OverriddenMass(double[] values) implements MassData {
        @Override
        public double getMass() {
            return values[0];
        }

        @Override
        public double getInverseMass() {
            return values[0] > 0.0 ? 1.0 / values[0] : 0.0;
        }

        @Override
        public Matrix3dc getInertiaTensor() {
            return new Matrix3d(values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12]);
        }

        @Override
        public Matrix3dc getInverseInertiaTensor() {
            return new Matrix3d(getInertiaTensor()).invert();
        }

        @Override
        public Vector3dc getCenterOfMass() {
            return new Vector3d(values[1], values[2], values[3]);
        }
    }

    /** Places the sub-level's rotation point (its centre of mass) at the position, turned to the orientation. */
    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        subLevel.logicalPose().position().set(position);
        subLevel.logicalPose().orientation().set(orientation);
    }

    public void tick() {
        physicsTick(TICK_SECONDS);
        postPhysicsTicks();
    }

    /** Impulses wait for the next step, which applies them with the body's mass as that step counts it. */
    public void queueImpulse(int runtimeId, Vector3dc linearWorld, Vector3dc angularWorld) {
        Vector3d[] queued = queuedImpulses.computeIfAbsent(runtimeId, id -> new Vector3d[] {new Vector3d(), new Vector3d()});
        queued[0].add(linearWorld);
        queued[1].add(angularWorld);
    }

    /** Queued impulses, then the joints on the velocities, then the poses move and the joints are closed up again. */
    public void physicsTick(double seconds) {
        Map<Integer, Rapier3D.Immersion> immersions = new HashMap<>();
        for (ServerSubLevel subLevel : activeSubLevels.values()) {
            applyQueued(subLevel.getRuntimeId(), subLevel.logicalPose(), subLevel.linearVelocity(), subLevel.angularVelocity(), massData(subLevel));
        }
        for (BoxPhysicsObject box : boxes.values()) {
            int runtimeId = box.getHandle().getRuntimeId();
            applyQueued(runtimeId, box.getPose(), box.linearVelocity(), box.angularVelocity(), massData(runtimeId, box.getMassData()));
        }
        List<PhysicsConstraintHandle> joints = constraints();
        for (int iteration = 0; iteration < JOINT_ITERATIONS; iteration++) {
            joints.forEach(this::solveJointVelocity);
        }
        for (ServerSubLevel subLevel : activeSubLevels.values()) {
            integrate(subLevel.logicalPose(), subLevel.linearVelocity(), subLevel.angularVelocity(), seconds);
            immersions.put(subLevel.getRuntimeId(), immersion(subLevel));
        }
        for (BoxPhysicsObject box : boxes.values()) {
            integrate(box.getPose(), box.linearVelocity(), box.angularVelocity(), seconds);
        }
        joints.forEach(this::closeJoint);
        for (ServerSubLevel subLevel : List.copyOf(activeSubLevels.values())) {
            detectContacts(subLevel);
        }
        Rapier3D.step(sceneHandle, seconds, immersions);
    }

    /**
     * A contact for each of the body's blocks whose world cell holds a solid world block, and one
     * for each other body whose solid block fills that cell. Only reported: nothing pushes back.
     */
    private void detectContacts(ServerSubLevel body) {
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        if (box == BoundingBox3i.EMPTY) {
            return;
        }
        Pose3d pose = body.logicalPose();
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            if (!solid(pos)) {
                continue;
            }
            BlockPos own = pos.immutable();
            Vector3d center = pose.transformPosition(center(own));
            BlockPos cell = BlockPos.containing(center.x, center.y, center.z);
            if (solid(cell)) {
                contact(body, own, center, null, cell, center(cell));
            }
            for (ServerSubLevel other : activeSubLevels.values()) {
                Vector3d local = other.logicalPose().transformPositionInverse(new Vector3d(center));
                BlockPos otherBlock = BlockPos.containing(local.x, local.y, local.z);
                if (other != body && other.getPlot().contains(otherBlock) && solid(otherBlock)) {
                    contact(body, own, center, other, otherBlock, other.logicalPose().transformPosition(center(otherBlock)));
                }
            }
        }
    }

    private boolean solid(BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static Vector3d center(BlockPos pos) {
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * The point halfway between the two blocks' centres; the normal from the body's block toward
     * the other, or, where the centres meet, from the body's centre of mass (else straight down).
     */
    private void contact(ServerSubLevel body, BlockPos own, Vector3dc ownCenter, @Nullable ServerSubLevel other, BlockPos otherBlock, Vector3dc otherCenter) {
        Vector3d normal = new Vector3d(otherCenter).sub(ownCenter);
        if (normal.lengthSquared() < 1.0E-12) {
            normal.set(otherCenter).sub(body.logicalPose().position());
        }
        if (normal.lengthSquared() < 1.0E-12) {
            normal.set(0.0, -1.0, 0.0);
        }
        Vector3d point = new Vector3d(ownCenter).add(otherCenter).mul(0.5);
        reportContact(body, own, other, otherBlock, point, normal.normalize(), 0.0);
    }

    /** dv = J / m, dw = R I^-1 R^T L for the queued impulses. */
    private void applyQueued(int runtimeId, Pose3d pose, Vector3d linear, Vector3d angular, MassData mass) {
        Vector3d[] queued = queuedImpulses.remove(runtimeId);
        if (queued != null) {
            linear.fma(mass.getInverseMass(), queued[0]);
            angular.add(inverseInertiaWorld(pose, mass).transform(new Vector3d(queued[1])));
        }
    }

    private static Matrix3d inverseInertiaWorld(Pose3d pose, MassData mass) {
        Matrix3d rotation = new Matrix3d().rotation(pose.orientation());
        return rotation.mul(mass.getInverseInertiaTensor(), new Matrix3d()).mul(rotation.transpose(new Matrix3d()));
    }

    /** One side of a rotary joint in the step: a box with its world anchor and axis. */
    private record JointSide(BoxPhysicsObject box, MassData mass, Matrix3d inverseInertia, Vector3d anchor, Vector3d arm, Vector3d axis) {
        private Vector3d velocityAt() {
            return new Vector3d(box.angularVelocity()).cross(arm).add(box.linearVelocity());
        }

        /** The impulse (and its angular part) at the anchor. */
        private void push(Vector3dc impulse, Vector3dc angularImpulse) {
            box.linearVelocity().fma(mass.getInverseMass(), impulse);
            Vector3d torque = new Vector3d(arm).cross(impulse).add(angularImpulse);
            box.angularVelocity().add(inverseInertia.transform(torque));
        }
    }

    private @Nullable JointSide side(Object body, Vector3dc anchor, Vector3dc axis) {
        if (!(body instanceof BoxPhysicsObject box) || box.getHandle() == null || !boxes.containsKey(box.getHandle().getRuntimeId())) {
            return null;
        }
        Pose3d pose = box.getPose();
        MassData mass = massData(box.getHandle().getRuntimeId(), box.getMassData());
        Vector3d world = pose.transformPosition(new Vector3d(anchor));
        Vector3d centre = pose.transformPosition(new Vector3d(mass.getCenterOfMass()).add(pose.rotationPoint()));
        return new JointSide(box, mass, inverseInertiaWorld(pose, mass), world, world.sub(centre, new Vector3d()),
            pose.transformNormal(new Vector3d(axis)).normalize());
    }

    /**
     * Sequential impulses: the anchors' relative velocity goes to zero (a 3x3 solve), and the
     * relative spin keeps only its part along A's axis (a 2x2 solve across it).
     */
    private void solveJointVelocity(PhysicsConstraintHandle joint) {
        RotaryConstraintConfiguration configuration = joint.configuration();
        JointSide a = side(joint.bodyA(), configuration.anchorA(), configuration.axisA());
        JointSide b = side(joint.bodyB(), configuration.anchorB(), configuration.axisB());
        if (a == null || b == null || a.mass().getInverseMass() + b.mass().getInverseMass() <= 0.0) {
            return;
        }
        Matrix3d k = new Matrix3d().scaling(a.mass().getInverseMass() + b.mass().getInverseMass());
        k.sub(crossMatrix(a.arm()).mul(a.inverseInertia()).mul(crossMatrix(a.arm())));
        k.sub(crossMatrix(b.arm()).mul(b.inverseInertia()).mul(crossMatrix(b.arm())));
        Vector3d error = b.velocityAt().sub(a.velocityAt());
        if (Math.abs(k.determinant()) > 1.0E-12) {
            Vector3d impulse = k.invert().transform(error.negate());
            b.push(impulse, new Vector3d());
            a.push(new Vector3d(impulse).negate(), new Vector3d());
        }
        Vector3d t1 = new Vector3d(Math.abs(a.axis().x) < 0.9 ? 1.0 : 0.0, Math.abs(a.axis().x) < 0.9 ? 0.0 : 1.0, 0.0).cross(a.axis()).normalize();
        Vector3d t2 = new Vector3d(a.axis()).cross(t1);
        Matrix3d angular = new Matrix3d(a.inverseInertia()).add(b.inverseInertia());
        Vector3d spin = new Vector3d(b.box().angularVelocity()).sub(a.box().angularVelocity());
        double k11 = t1.dot(angular.transform(new Vector3d(t1)));
        double k12 = t1.dot(angular.transform(new Vector3d(t2)));
        double k22 = t2.dot(angular.transform(new Vector3d(t2)));
        double det = k11 * k22 - k12 * k12;
        if (Math.abs(det) > 1.0E-12) {
            double r1 = -t1.dot(spin);
            double r2 = -t2.dot(spin);
            Vector3d impulse = new Vector3d(t1).mul((k22 * r1 - k12 * r2) / det).fma((k11 * r2 - k12 * r1) / det, t2);
            b.push(new Vector3d(), impulse);
            a.push(new Vector3d(), new Vector3d(impulse).negate());
        }
    }

    private static Matrix3d crossMatrix(Vector3dc v) {
        return new Matrix3d(0.0, v.z(), -v.y(), -v.z(), 0.0, v.x(), v.y(), -v.x(), 0.0);
    }

    /**
     * What the velocities leave open after the move: B's axis is turned back onto A's and the
     * anchors are put together, each body taking its share by inverse mass.
     */
    private void closeJoint(PhysicsConstraintHandle joint) {
        RotaryConstraintConfiguration configuration = joint.configuration();
        JointSide a = side(joint.bodyA(), configuration.anchorA(), configuration.axisA());
        JointSide b = side(joint.bodyB(), configuration.anchorB(), configuration.axisB());
        double total = a == null || b == null ? 0.0 : a.mass().getInverseMass() + b.mass().getInverseMass();
        if (total <= 0.0) {
            return;
        }
        double shareA = a.mass().getInverseMass() / total;
        double shareB = b.mass().getInverseMass() / total;
        Quaterniond align = new Quaterniond().rotationTo(b.axis(), a.axis());
        turn(a.box().getPose(), new Quaterniond().nlerp(align, shareA).conjugate());
        turn(b.box().getPose(), new Quaterniond().nlerp(align, shareB));
        a = side(joint.bodyA(), configuration.anchorA(), configuration.axisA());
        b = side(joint.bodyB(), configuration.anchorB(), configuration.axisB());
        Vector3d gap = new Vector3d(b.anchor()).sub(a.anchor());
        a.box().getPose().position().fma(shareA, gap);
        b.box().getPose().position().fma(-shareB, gap);
    }

    private static void turn(Pose3d pose, Quaterniondc rotation) {
        Quaterniond orientation = pose.orientation();
        new Quaterniond(rotation).mul(orientation, orientation).normalize();
    }

    /** The world centres of the sub-level's blocks whose world cell holds water, with its centre of mass and motion. */
    private Rapier3D.Immersion immersion(ServerSubLevel subLevel) {
        Pose3d pose = subLevel.logicalPose();
        List<Vector3dc> wetCells = new ArrayList<>();
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box != BoundingBox3i.EMPTY) {
            for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
                Vector3d center = pose.transformPosition(new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
                if (!level.getBlockState(pos).isAir()
                    && level.getFluidState(BlockPos.containing(center.x, center.y, center.z)).is(FluidTags.WATER)) {
                    wetCells.add(center);
                }
            }
        }
        Vector3dc centerOfMass = subLevel.getMassTracker().getCenterOfMass();
        Vector3d centerWorld = centerOfMass == null ? new Vector3d(pose.position()) : pose.transformPosition(new Vector3d(centerOfMass));
        return new Rapier3D.Immersion(wetCells, centerWorld, subLevel.linearVelocity(), subLevel.angularVelocity(),
            DimensionPhysicsData.getGravity(level, centerWorld));
    }

    private static void integrate(Pose3d pose, Vector3dc linear, Vector3dc angular, double seconds) {
        pose.position().fma(seconds, linear);
        Vector3d turn = new Vector3d(angular).mul(seconds);
        if (turn.lengthSquared() > 0.0) {
            Quaterniond orientation = pose.orientation();
            new Quaterniond().rotationAxis(turn.length(), turn.x, turn.y, turn.z).mul(orientation, orientation).normalize();
        }
    }

    /** End of the tick's physics; the results (queued events, rows) stay in the scene for draining. */
    public void postPhysicsTicks() {
    }

    /**
     * Reports that a body's block touched another body's block, or a world block when other is
     * null. The normal points from the body toward the other side; the relative velocity comes from
     * both sides' velocities at the point.
     */
    public void reportContact(
        ServerSubLevel body,
        BlockPos bodyBlock,
        @Nullable ServerSubLevel other,
        BlockPos otherBlock,
        Vector3dc pointWorld,
        Vector3dc normalWorld,
        double normalImpulse
    ) {
        Vector3d relative = velocityAt(body, pointWorld);
        int colliderHandle = -1;
        if (other != null) {
            relative.sub(velocityAt(other, pointWorld));
        } else {
            colliderHandle = colliderBakery.buildPhysicsDataForBlock(level.getBlockState(otherBlock)).handle();
        }
        Rapier3D.reportContact(sceneHandle, new Rapier3D.Contact(
            body.getRuntimeId(), bodyBlock, other == null ? -1 : other.getRuntimeId(), otherBlock,
            colliderHandle, pointWorld, normalWorld, relative, normalImpulse
        ));
    }

    private static Vector3d velocityAt(ServerSubLevel subLevel, Vector3dc pointWorld) {
        Vector3d arm = new Vector3d(pointWorld).sub(subLevel.logicalPose().position());
        return new Vector3d(subLevel.angularVelocity()).cross(arm).add(subLevel.linearVelocity());
    }
}
