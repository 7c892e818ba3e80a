/*
 * Holds one sampled view of a target: its key, tick, world position, velocity and bounding box.
 * The constructor normalises every input: null keys become unknown, the tick is clamped at zero,
 * vectors pass through TaovVectors, and bounds become a zero box unless they are valid and finite.
 * Accessors return fresh copies, so callers cannot change the stored state.
 */
package com.brabefen.taov.core.ai.target;

import com.brabefen.taov.core.math.TaovVectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;

/**
 * Immutable physical summary shared with AI-style samplers.
 */
public record AiTargetSnapshot(AiTargetKey key, long sampledGameTick, Vector3d positionWorld, Vector3d velocityWorld, AABBdc boundsWorld) {
    public AiTargetSnapshot {
        key = key == null ? AiTargetKey.unknown() : key;
        sampledGameTick = Math.max(0L, sampledGameTick);
        positionWorld = TaovVectors.copyFiniteOrZero(positionWorld);
        velocityWorld = TaovVectors.copyFiniteOrZero(velocityWorld);
        boundsWorld = copyBounds(boundsWorld);
    }

    @NotNull
    public static AiTargetSnapshot empty() {
        return new AiTargetSnapshot(AiTargetKey.unknown(), 0L, new Vector3d(), new Vector3d(), emptyBounds());
    }

    /**
     * Emptiness depends only on the key: a snapshot with an unknown key counts as empty even if
     * its position is non-zero.
     */
    public boolean isEmpty() {
        return !key.known();
    }

    @Override
    @NotNull
    public Vector3d positionWorld() {
        // Return a copy so callers cannot change the record's stored vector.
        return new Vector3d(positionWorld);
    }

    @Override
    @NotNull
    public Vector3d velocityWorld() {
        return new Vector3d(velocityWorld);
    }

    @Override
    @NotNull
    public AABBdc boundsWorld() {
        return new AABBd(boundsWorld);
    }

    @NotNull
    private static AABBd copyBounds(@Nullable final AABBdc value) {
        // Bounds that are null, fail JOML's isValid, or have any NaN or infinite corner are
        // replaced by the zero box at the origin.
        if (!validBounds(value)) {
            return emptyBounds();
        }
        return new AABBd(value);
    }

    private static boolean validBounds(@Nullable final AABBdc value) {
        return value != null
            && value.isValid()
            && Double.isFinite(value.minX())
            && Double.isFinite(value.minY())
            && Double.isFinite(value.minZ())
            && Double.isFinite(value.maxX())
            && Double.isFinite(value.maxY())
            && Double.isFinite(value.maxZ());
    }

    @NotNull
    private static AABBd emptyBounds() {
        return new AABBd(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }
}
