/*
 * Projects a dynamic deploy area attached to a physics body into world space. areaState maps the
 * corners of the area's model-space box through the body's current transform and builds an arena
 * area from their axis-aligned bounds, centre and level id. bodyOrientation returns the body's
 * current rotation. Both return empty when the state is null or the physics body is absent or
 * empty, so callers must handle a vanished body.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.state.ArenaAreaState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Optional;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class DynamicDeployAreaProjection {
    private DynamicDeployAreaProjection() {
    }

    static Optional<ArenaAreaState> areaState(DynamicDeployAreaState state) {
        if (state == null) {
            return Optional.empty();
        }
        PhysicsBodyView body = SynaxisPhysics.body(state.bodyId()).orElse(null);
        if (body == null || body.isEmpty()) {
            return Optional.empty();
        }
        BoxAreaGeometry worldBox = worldBox(body, state.modelBox()).orElse(null);
        if (worldBox == null) {
            return Optional.empty();
        }
        // The level id is the string form of the body's dimension location, and it is also passed
        // into the centre pose.
        String levelId = state.bodyId().dimension().location().toString();
        WorldPose center = worldBox.center(levelId);
        // The same centre pose fills both pose slots of the area state.
        return Optional.of(new ArenaAreaState(
                state.runtimeAreaId(),
                state.tags(),
                Optional.of(worldBox),
                Optional.of(center),
                Optional.of(center)
        ));
    }

    static Optional<Quaterniond> bodyOrientation(DynamicDeployAreaState state) {
        if (state == null) {
            return Optional.empty();
        }
        PhysicsBodyView body = SynaxisPhysics.body(state.bodyId()).orElse(null);
        if (body == null || body.isEmpty()) {
            return Optional.empty();
        }
        // The orientation goes into a new JOML quaternion, so the returned object is separate and
        // the caller may modify it.
        return Optional.of(new Quaterniond(body.orientation()));
    }

    // Axis-aligned world bounds of the eight model-space box corners.
    private static Optional<BoxAreaGeometry> worldBox(PhysicsBodyView body, BoxAreaGeometry modelBox) {
        // Bounds start at opposite infinities so that the first corner sets them. Under a pure 45
        // degree turn about the vertical axis, a 2 by 2 footprint grows to about 2.83 on each
        // horizontal axis.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        double[] xs = values(modelBox.minX(), modelBox.maxX());
        double[] ys = values(modelBox.minY(), modelBox.maxY());
        double[] zs = values(modelBox.minZ(), modelBox.maxZ());
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    Vector3d world = body.modelToWorldPosition(new Vector3d(x, y, z), new Vector3d());
                    // Any non-finite corner drops the whole area, so the result is never a box
                    // with infinite or NaN bounds.
                    if (!finite(world.x()) || !finite(world.y()) || !finite(world.z())) {
                        return Optional.empty();
                    }
                    minX = Math.min(minX, world.x());
                    minY = Math.min(minY, world.y());
                    minZ = Math.min(minZ, world.z());
                    maxX = Math.max(maxX, world.x());
                    maxY = Math.max(maxY, world.y());
                    maxZ = Math.max(maxZ, world.z());
                }
            }
        }
        if (!finite(minX) || !finite(minY) || !finite(minZ)
                || !finite(maxX) || !finite(maxY) || !finite(maxZ)) {
            return Optional.empty();
        }
        return Optional.of(new BoxAreaGeometry(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Orders each pair so that swapped model bounds still give both corner values, e.g. (3, -1)
     * becomes {-1, 3}.
     */
    private static double[] values(double first, double second) {
        return new double[]{Math.min(first, second), Math.max(first, second)};
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }
}
