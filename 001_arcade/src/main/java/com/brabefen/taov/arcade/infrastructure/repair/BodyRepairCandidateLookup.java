/*
 * Finds physics bodies near a point for repair by building an axis-aligned cube around the point
 * and asking the shared Synaxis spatial query for every body whose bounds intersect it. Bad input
 * yields an empty list rather than an exception.
 */
package com.brabefen.taov.arcade.infrastructure.repair;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;

public final class BodyRepairCandidateLookup {

    private BodyRepairCandidateLookup() {
    }

    /**
     * The radius is a half-extent, not a sphere radius: the box is 2 × radius wide on each axis,
     * so a body near a corner can be up to radius × √3 from the center and still be returned.
     */
    public static List<BodyId> find(ServerLevel level, Vector3dc worldCenter, double radius) {
        // A null level or center, or a NaN, infinite, zero or negative radius, ends here with an
        // empty list, so callers never need to pre-check.
        if (level == null || worldCenter == null || !Double.isFinite(radius) || radius <= 0) {
            return List.of();
        }
        // Example: center (10, 64, -5) with radius 3 gives a box from (7, 61, -8) to (13, 67, -2).
        var searchBounds = new AABB(
                worldCenter.x() - radius,
                worldCenter.y() - radius,
                worldCenter.z() - radius,
                worldCenter.x() + radius,
                worldCenter.y() + radius,
                worldCenter.z() + radius
        );
        var queryResults = SynaxisPhysics.spatialQueries().bodiesIntersecting(level, searchBounds);
        // Stream.toList gives an unmodifiable list in the query's own order, so callers must copy
        // it before adding or removing entries.
        return queryResults.stream().toList();
    }

    private static boolean intersects(ServerLevel level, BodyId bodyId, AABBdc repairBounds) {
        Optional<PhysicsBodyView> view = SynaxisPhysics.bodyLookup().view(bodyId);
        if (view.isEmpty()) {
            return false;
        }
        AABBic modelBounds = view.get().modelAABBi();
        if (modelBounds == null || modelBounds.maxX() <= modelBounds.minX() || modelBounds.maxY() <= modelBounds.minY()
                || modelBounds.maxZ() <= modelBounds.minZ()) {
            return false;
        }
        AABBd world = new AABBd(
                modelBounds.minX(), modelBounds.minY(), modelBounds.minZ(),
                modelBounds.maxX(), modelBounds.maxY(), modelBounds.maxZ())
                .transform(view.get().modelToWorld(), new AABBd());
        return world.minX() <= repairBounds.maxX() && world.maxX() >= repairBounds.minX()
                && world.minY() <= repairBounds.maxY() && world.maxY() >= repairBounds.minY()
                && world.minZ() <= repairBounds.maxZ() && world.maxZ() >= repairBounds.minZ();
    }
}
