// Stand-in for Synaxis' PhysicsSpatialQueries: transforms between world and body model space, box overlap and ray queries against live bodies.
package com.brabefen.synaxis.foundation.physics;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;

public final class PhysicsSpatialQueries {
    /** Ray queries sample the ray every this many blocks. */
    private static final double RAY_STEP = 0.05;

    PhysicsSpatialQueries() {
    }

    public Optional<Vector3d> localToWorld(Level level, BodyId bodyId, Vector3dc local, Vector3d dest) {
        return modelToWorld(level, bodyId, local, dest);
    }

    /** Velocity of the body's material at a world point, in blocks per second. */
    public Optional<Vector3d> velocityAt(Level level, BodyId bodyId, Vector3dc worldPoint, Vector3d dest) {
        return view(level, bodyId).map(view -> dest.set(worldPoint).sub(view.positionWorld())
            .set(new Vector3d(view.omega()).cross(dest)).add(view.velocity()));
    }

    public Optional<Vector3d> modelToWorld(Level level, BodyId bodyId, Vector3dc model, Vector3d dest) {
        return view(level, bodyId).map(view -> view.modelToWorldPosition(dest.set(model)));
    }

    public Optional<Vector3d> worldToModel(Level level, BodyId bodyId, Vector3dc world, Vector3d dest) {
        return view(level, bodyId).map(view -> view.worldToModelPosition(dest.set(world)));
    }

    /** A direction sampled at a point: turned by the sub-level holding the point, else unchanged. */
    public Vector3dc modelToWorld(Level level, Vector3dc samplePoint, Vector3dc direction) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, samplePoint);
        Vector3d result = new Vector3d(direction);
        return subLevel == null ? result : subLevel.logicalPose().transformNormal(result);
    }

    /** Live bodies of the level whose world box meets the box. */
    public Set<BodyId> bodiesIntersecting(Level level, AABB box) {
        AABBd query = new AABBd(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        Set<BodyId> found = new LinkedHashSet<>();
        for (BodyId bodyId : SynaxisPhysics.liveBodies(level)) {
            SynaxisPhysics.body(bodyId).filter(view -> !view.isEmpty())
                .filter(view -> view.worldAABBdc().intersectsAABB(query))
                .ifPresent(view -> found.add(bodyId));
        }
        return found;
    }

    /** The first solid block along the segment, of a body (other than the excluded one) or of the ground. */
    public Optional<PhysicsBodyHit> clipBody(Level level, Vector3dc from, Vector3dc to, @Nullable BodyId excluded) {
        double length = from.distance(to);
        Vector3d direction = new Vector3d(to).sub(from);
        if (length > 0.0) {
            direction.div(length);
        }
        Vector3d point = new Vector3d();
        for (double travelled = 0.0; travelled <= length; travelled += RAY_STEP) {
            point.set(from).fma(travelled, direction);
            for (BodyId bodyId : SynaxisPhysics.liveBodies(level)) {
                if (bodyId.equals(excluded)) {
                    continue;
                }
                Optional<PhysicsBodyView> view = SynaxisPhysics.body(bodyId).filter(found -> !found.isEmpty());
                if (view.isPresent() && view.get().worldAABBdc().containsPoint(point)) {
                    Vector3d local = view.get().worldToModelPosition(new Vector3d(point));
                    BlockPos block = BlockPos.containing(local.x, local.y, local.z);
                    if (!level.getBlockState(block).isAir()) {
                        return Optional.of(new PhysicsBodyHit(bodyId, new Vector3d(point), local, block));
                    }
                }
            }
            BodyId ground = BodyId.ground(level.dimension());
            BlockPos block = BlockPos.containing(point.x, point.y, point.z);
            if (!ground.equals(excluded) && !level.getBlockState(block).isAir()) {
                return Optional.of(new PhysicsBodyHit(ground, new Vector3d(point), new Vector3d(point), block));
            }
        }
        return Optional.empty();
    }

    /** The ground's view is the world frame, at rest. */
    private static Optional<PhysicsBodyView> view(Level level, BodyId bodyId) {
        if (!level.dimension().equals(bodyId.dimension())) {
            return Optional.empty();
        }
        return bodyId.isGround() ? Optional.of(PhysicsBodyView.ground(bodyId)) : SynaxisPhysics.body(bodyId);
    }
}
