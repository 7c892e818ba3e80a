/*
 * Immutable sample of a target's key, position, velocity, acceleration and bounding box at a game
 * tick. Null or blank inputs become defaults, vectors and bounds are stored as separate copies,
 * and empty() builds the placeholder that isEmpty recognises.
 */
package com.brabefen.taov.core.cannon.order;

import com.brabefen.taov.core.math.TaovVectors;

import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public record CannonTargetTrack(
        @NotNull String targetKey,
        long sampledGameTick,
        Vector3d position,
        Vector3d velocity,
        Vector3d acceleration,
        AABB bounds
) {
    public CannonTargetTrack {
        targetKey = targetKey == null || targetKey.isBlank() ? "unnamed_target" : targetKey;
        // Negative ticks clamp to 0, which isEmpty then reports as empty.
        sampledGameTick = Math.max(0L, sampledGameTick);
        position = TaovVectors.copyOrZero(position);
        velocity = TaovVectors.copyOrZero(velocity);
        acceleration = TaovVectors.copyOrZero(acceleration);
        // A null box becomes a zero-size box at the origin rather than staying null.
        bounds = copy(bounds);
    }

    @NotNull
    public static CannonTargetTrack empty() {
        return new CannonTargetTrack(
                "empty",
                0L,
                new Vector3d(),
                new Vector3d(),
                new Vector3d(),
                new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        );
    }

    public boolean isEmpty() {
        // True for the empty() placeholder and for any track sampled at tick 0 or earlier.
        return sampledGameTick <= 0L || "empty".equals(targetKey);
    }

    @NotNull
    private static AABB copy(@Nullable AABB value) {
        return value == null
                ? new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                : new AABB(value.minX, value.minY, value.minZ, value.maxX, value.maxY, value.maxZ);
    }
}
