/*
 * Holds a body's level id, world position and model-to-world matrix. The canonical constructor
 * trims the level id and rejects a blank one. A null vector becomes the zero vector and a null
 * matrix becomes the identity; non-null ones are copied into new instances. pose() flattens the
 * position into a WorldPose, and modelToWorldPosition maps a model-space point through the matrix.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.Objects;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record BodyTransformSnapshot(
        String levelId,
        Vector3d positionWorld,
        Matrix4d modelToWorld
) {
    public BodyTransformSnapshot {
        levelId = Objects.requireNonNull(levelId, "levelId").trim();
        if (levelId.isEmpty()) {
            throw new IllegalArgumentException("levelId cannot be blank");
        }
        positionWorld = positionWorld == null ? new Vector3d() : new Vector3d(positionWorld);
        modelToWorld = modelToWorld == null ? new Matrix4d() : new Matrix4d(modelToWorld);
    }

    /**
     * Accepts JOML's read-only views and copies them into mutable types, then hands them to the
     * canonical constructor, which copies them again.
     */
    public BodyTransformSnapshot(String levelId, Vector3dc positionWorld, Matrix4dc modelToWorld) {
        this(
                levelId,
                positionWorld == null ? null : new Vector3d(positionWorld),
                modelToWorld == null ? null : new Matrix4d(modelToWorld)
        );
    }

    public WorldPose pose() {
        return new WorldPose(levelId, positionWorld.x(), positionWorld.y(), positionWorld.z());
    }

    /**
     * Writes into destination when one is given, otherwise into a new vector. transformPosition
     * applies translation, so a matrix translating by (10, 0, 0) maps (1, 2, 3) to (11, 2, 3).
     */
    public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d destination) {
        Vector3d target = destination == null ? new Vector3d() : destination;
        return modelToWorld.transformPosition(modelPosition, target);
    }
}
