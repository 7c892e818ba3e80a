// Stand-in for Sable's DimensionPhysicsData: per-dimension physics settings (gravity), kept in a map.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Dimensions without a setting have Earth gravity, 9.81 blocks/s^2 down. */
public final class DimensionPhysicsData {
    private static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0.0, -9.81, 0.0);
    private static final Map<ResourceKey<Level>, Vector3dc> GRAVITY = new ConcurrentHashMap<>();

    private DimensionPhysicsData() {
    }

    /** The same everywhere in a dimension. */
    public static Vector3d getGravity(Level level, Vector3dc position) {
        return new Vector3d(GRAVITY.getOrDefault(level.dimension(), DEFAULT_GRAVITY));
    }
}
