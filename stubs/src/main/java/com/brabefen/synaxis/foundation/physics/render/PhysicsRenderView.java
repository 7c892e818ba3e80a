// Stand-in for Synaxis' PhysicsRenderView: how a body is drawn on the client this frame (the ground has the identity pose).
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import dev.ryanhcode.sable.companion.math.Pose3d;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;

/** Unavailable views carry the ground's identity body view. */
public record PhysicsRenderView(boolean available, boolean ground, PhysicsBodyView body) {
    public BodyId bodyId() {
        return body.id();
    }

    public Pose3d pose() {
        return body.pose();
    }

    public Quaterniondc orientation() {
        return body.orientation();
    }

    public Vector3dc positionWorld() {
        return body.positionWorld();
    }

    public Vector3dc velocity() {
        return body.velocity();
    }

    public Vector3dc omega() {
        return body.omega();
    }

    public Matrix4dc modelToWorld() {
        return body.modelToWorld();
    }

    public Matrix4dc bodyToWorld() {
        return body.bodyToWorld();
    }

    public Vector3d modelToWorldPosition(Vector3dc modelPosition) {
        return body.modelToWorldPosition(modelPosition);
    }

    public Vector3d modelToWorldPosition(Vector3dc modelPosition, Vector3d dest) {
        return body.modelToWorldPosition(modelPosition, dest);
    }

    public @Nullable AABBic modelAABBic() {
        return body.modelAABBic();
    }

    public AABBdc worldAABBdc() {
        return body.worldAABBdc();
    }
}
